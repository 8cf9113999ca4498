package com.lanlalio.poc

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.os.SystemClock
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker

/**
 * 顔ランドマーク追跡（MediaPipe FaceLandmarker、ライブストリーム、1顔・虹彩込み478点）。
 *
 * 前面カメラの YUV フレームを正立させた RGB 画像にして渡し、結果を onResult へ
 * 通知する（顔が無ければ null）。ランドマークは正立画像基準（0..1）。
 * 初期化（モデル読み込み）に失敗すると例外を投げる。
 */
class FaceTracker(
    context: Context,
    private val onResult: (List<NormalizedLandmark>?, frameTimestampNs: Long) -> Unit,
) {
    private val landmarker: FaceLandmarker = FaceLandmarker.createFromOptions(
        context,
        FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath(MODEL).build())
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setNumFaces(1)
            .setResultListener { result, _ ->
                finish(result.faceLandmarks().firstOrNull(), result.timestampMs(), true)
            }
            .setErrorListener { e ->
                Log.w(TAG, "face landmarker error", e)
                finish(null, pendingMs, false)
            }
            .build(),
    )

    private val rate = DetectRate()
    @Volatile private var busySince = 0L
    // The frame in flight: MediaPipe's millisecond timestamp and the full one in ns.
    @Volatile private var pendingMs = 0L
    @Volatile private var pendingNs = 0L

    // Reused frame buffers (only the analysis thread converts frames).
    private var pixels = IntArray(0)
    private var bitmap: Bitmap? = null

    val detectFps: Float get() = rate.fps

    /**
     * 1フレームを処理。フレームは変換後すぐ閉じる。検出中は新しいフレームを捨てるが、
     * 結果が 500ms 届かなければ次を受け付ける（MarkerTracker と同じ）。
     */
    fun process(image: Image, rotationDegrees: Int, timestampOffsetNs: Long) {
        val now = SystemClock.uptimeMillis()
        if (busySince != 0L && now - busySince < 500) {
            image.close()
            return
        }
        val tsNs = image.timestamp + timestampOffsetNs
        busySince = now
        try {
            val frame = try { toUprightBitmap(image, rotationDegrees) } finally { image.close() }
            pendingNs = tsNs
            pendingMs = tsNs / 1_000_000
            landmarker.detectAsync(BitmapImageBuilder(frame).build(), pendingMs)
        } catch (e: Exception) {
            // For example a timestamp that does not increase, which MediaPipe rejects.
            Log.w(TAG, "face detection failed", e)
            busySince = 0L
            onResult(null, tsNs)
        }
    }

    private fun finish(face: List<NormalizedLandmark>?, timestampMs: Long, success: Boolean) {
        // The in-flight frame's full timestamp, unless a late result belongs to an older frame.
        val tsNs = if (timestampMs == pendingMs) pendingNs else timestampMs * 1_000_000
        busySince = 0L
        // Only successful detections count toward detectFps, including frames with no face.
        if (success) rate.noteResult()
        onResult(face, tsNs)
    }

    /**
     * YUV_420_888 を RGB に変換しつつ時計回りに [rotationDegrees] 回して正立させる
     * （BT.601 フルレンジ）。
     */
    private fun toUprightBitmap(image: Image, rotationDegrees: Int): Bitmap {
        val w = image.width
        val h = image.height
        val rot = (rotationDegrees % 360 + 360) % 360
        val ow = if (rot % 180 == 0) w else h
        val oh = if (rot % 180 == 0) h else w
        // Output index = base + sx * stepX + sy * stepY for source pixel (sx, sy).
        val (base, stepX, stepY) = when (rot) {
            90 -> Triple(h - 1, ow, -1)
            180 -> Triple((h - 1) * w + w - 1, -1, -w)
            270 -> Triple((w - 1) * ow, -ow, 1)
            else -> Triple(0, 1, ow)
        }
        if (pixels.size != w * h) pixels = IntArray(w * h)
        val (yP, uP, vP) = image.planes
        val yBuf = yP.buffer; val uBuf = uP.buffer; val vBuf = vP.buffer
        val yRow = yP.rowStride; val yPx = yP.pixelStride
        val cRow = uP.rowStride; val cPx = uP.pixelStride
        for (sy in 0 until h) {
            for (sx in 0 until w) {
                val y = yBuf.get(sy * yRow + sx * yPx).toInt() and 0xff
                val ci = (sy / 2) * cRow + (sx / 2) * cPx
                val u = (uBuf.get(ci).toInt() and 0xff) - 128
                val v = (vBuf.get(ci).toInt() and 0xff) - 128
                val r = (y + ((91881 * v) shr 16)).coerceIn(0, 255)
                val g = (y - ((22554 * u + 46802 * v) shr 16)).coerceIn(0, 255)
                val b = (y + ((116130 * u) shr 16)).coerceIn(0, 255)
                pixels[base + sx * stepX + sy * stepY] =
                    (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val bmp = bitmap?.takeIf { it.width == ow && it.height == oh }
            ?: Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888).also { bitmap = it }
        bmp.setPixels(pixels, 0, ow, 0, 0, ow, oh)
        return bmp
    }

    fun close() = landmarker.close()

    private companion object {
        const val TAG = "FaceTracker"
        const val MODEL = "face_landmarker.task"
    }
}
