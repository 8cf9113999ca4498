package com.lanlalio.poc

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import kotlin.math.max

/** Inpainting with the MI-GAN pipeline model on ONNX Runtime. */
object PhotoInpainter {
    private const val MODEL = "migan_pipeline_v2.onnx"
    private const val TAG = "PhotoInpainter"

    /** pixels: w*h ARGB pixels, row by row. hole: the pixels to fill in.
     *  @return the model's output as opaque ARGB pixels, or null if inpainting failed. */
    fun inpaint(context: Context, pixels: IntArray, hole: BooleanArray, w: Int, h: Int): IntArray? {
        // Any exception here, including one from mismatched array sizes, results in null.
        return try {
            val env = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                // Uses half the cores, at least 1: 8 cores gives 4 threads.
                setIntraOpNumThreads(max(1, Runtime.getRuntime().availableProcessors() / 2))
            }
            // The model is read from assets and a session is opened on every call. use closes the
            // options once the session exists, and the session afterwards.
            val model = context.assets.open(MODEL).use { it.readBytes() }
            opts.use { env.createSession(model, it) }.use { session ->
                // Planar RGB bytes: all red values, then all green, then all blue.
                val image = ByteBuffer.allocateDirect(w * 3 * h)
                // Channel 0 shifts by 16 (red), 1 by 8 (green), 2 by 0 (blue). Alpha is dropped.
                // pixels must hold exactly w*h entries, or put overflows the buffer.
                repeat(3) { channel ->
                    for (px in pixels) image.put((px shr (16 - channel * 8) and 0xFF).toByte())
                }
                // Rewinding lets the tensor read from position 0 after the puts.
                image.rewind()
                // 0 marks a hole pixel, 255 a kept one.
                val mask = ByteBuffer.allocateDirect(w * h)
                // hole must also have exactly w*h entries.
                for (pixelIsHole in hole) mask.put((if (pixelIsHole) 0 else 255).toByte())
                mask.rewind()
                // Shape is [1, 3, h, w]: batch, channel, row, column, as unsigned bytes.
                OnnxTensor.createTensor(env, image, longArrayOf(1, 3, h.toLong(), w.toLong()), OnnxJavaType.UINT8).use { imageT ->
                    OnnxTensor.createTensor(env, mask, longArrayOf(1, 1, h.toLong(), w.toLong()), OnnxJavaType.UINT8).use { maskT ->
                        session.run(mapOf("image" to imageT, "mask" to maskT)).use { result ->
                            val out = (result[0] as OnnxTensor).byteBuffer
                            // The output is planar too. For w=4, h=2, pixel 0's green is at byte 8
                            // and its blue at byte 16.
                            val inpainted = IntArray(w * h)
                            for (i in inpainted.indices)
                                // and 0xFF undoes the sign extension of bytes above 127. Alpha is
                                // forced opaque.
                                inpainted[i] = 0xFF000000.toInt() or
                                        (out[i].toInt() and 0xFF shl 16) or
                                        (out[w * h + i].toInt() and 0xFF shl 8) or
                                        (out[w * 2 * h + i].toInt() and 0xFF)
                            inpainted
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "inpainting failed", e); null
        }
    }
}
