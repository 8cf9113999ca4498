package com.lanlalio.poc

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import android.graphics.Bitmap
import java.io.Closeable
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Monocular depth with a MiDaS v2.1 small model on ONNX Runtime. The model gives relative inverse
 * depth (higher = nearer), which is normalised to 0..1 with 1 the nearest.
 */
class DepthEstimator(context: Context) : Closeable {

    private companion object {
        const val MODEL = "midas_v21_small_256.onnx"

        // Longest side of the returned map: a 4:3 photo gives a 256x192 map.
        const val MAP_SIZE = 256

        // ImageNet normalisation, RGB.
        val MEAN = floatArrayOf(0.485f, 0.456f, 0.406f)
        val STD = floatArrayOf(0.229f, 0.224f, 0.225f)
    }

    private val env = OrtEnvironment.getEnvironment()

    // The session is opened once and serves every estimate until close.
    private val session: OrtSession = run {
        val opts = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            setIntraOpNumThreads(max(1, Runtime.getRuntime().availableProcessors() / 2))
        }
        val model = context.assets.open(MODEL).use { it.readBytes() }
        opts.use { env.createSession(model, it) }
    }

    private val inputName = session.inputNames.first()

    // Input shape [1, 3, h, w] as the model declares it.
    private val inputShape = (session.inputInfo.getValue(inputName).info as TensorInfo).shape
    private val inputH = inputShape[2].toInt()
    private val inputW = inputShape[3].toInt()

    /** Depth of [bitmap] at the photo's aspect, long side [MAP_SIZE], 1 = nearest. */
    fun estimate(bitmap: Bitmap): DepthMap {
        // The photo is stretched to the model's square input; the map below undoes the stretch.
        val scaled = Bitmap.createScaledBitmap(bitmap, inputW, inputH, true)
        val pixels = IntArray(inputW * inputH)
        scaled.getPixels(pixels, 0, inputW, 0, 0, inputW, inputH)
        if (scaled !== bitmap) scaled.recycle()

        // Planar RGB, normalised: all red values, then all green, then all blue.
        val input = FloatBuffer.allocate(3 * pixels.size)
        repeat(3) { c ->
            for (px in pixels) {
                input.put(((px shr (16 - c * 8) and 0xFF) / 255f - MEAN[c]) / STD[c])
            }
        }
        input.rewind()

        val raw = OnnxTensor.createTensor(env, input, inputShape).use { tensor ->
            session.run(mapOf(inputName to tensor)).use { result ->
                val out = (result[0] as OnnxTensor).floatBuffer
                FloatArray(out.remaining()).also { out.get(it) }
            }
        }
        // Min..max to 0..1; a flat output is all 0.
        val lo = raw.min()
        val range = raw.max() - lo
        for (i in raw.indices) raw[i] = if (range > 0f) (raw[i] - lo) / range else 0f
        val model = DepthMap(inputW, inputH, raw)

        // Back to the photo's aspect, sampled at pixel centres.
        val long = maxOf(bitmap.width, bitmap.height).toFloat()
        val w = maxOf(1, (bitmap.width * MAP_SIZE / long).roundToInt())
        val h = maxOf(1, (bitmap.height * MAP_SIZE / long).roundToInt())
        val values = FloatArray(w * h) { i ->
            model.sample((i % w + 0.5f) / w, (i / w + 0.5f) / h)
        }
        return DepthMap(w, h, values)
    }

    override fun close() {
        session.close()
    }
}
