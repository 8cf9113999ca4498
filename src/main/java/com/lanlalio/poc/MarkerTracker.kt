/*
 * Turns camera frames into the four corners of the largest detected QR code, scaled to 0..1, and
 * hands them with a timestamp to onResult. process() skips frames while a scan started less than
 * 500 ms ago is still pending. Otherwise it starts an ML Kit scan, and the completion listener
 * closes the image, clears busySince and reports the result. error and detectFps can be read from
 * other threads, and close() releases the scanner.
 */
package com.lanlalio.poc

import android.graphics.PointF
import android.media.Image
import android.os.SystemClock
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executor

/**
 * QR マーカー追跡（Google ML Kit バーコード検出）。
 *
 * カメラフレームからマーカーの四隅を抽出する。
 *
 * 注意: QR 検出（ML Kit）は Google Play 開発者サービスに依存する。使えない場合は
 * error にメッセージを設定し、corners = null を通知する。
 */
class MarkerTracker(
    private val onResult: (corners: List<PointF>?, frameTimestamp: Long) -> Unit
) {
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
    )
    /**
     * Runs the completion listener on the thread that finishes the task, so onResult is called
     * there too.
     */
    private val directExecutor = Executor { it.run() }

    private val rate = DetectRate()
    @Volatile private var busySince = 0L

    val detectFps: Float get() = rate.fps
    @Volatile var error: String? = null
        private set

    /**
     * 1フレームを処理。コールバックは検出完了時のスレッドで直接
     * 呼ばれる（マーカー無しのときは corners = null）。
     *
     * 検出中を示す busy フラグは検出完了コールバックで解除されるが、
     * コールバックが届かない場合に検出が永久停止するのを
     * 防ぐため、500msを超えたら強制的に次フレームを受け付ける。
     */
    fun process(image: Image, rotationDegrees: Int, timestampOffsetNs: Long) {
        val now = SystemClock.uptimeMillis()
        // A busySince of 0 means idle, and each skipped frame must still be closed to free the
        // camera buffer.
        if (busySince != 0L && now - busySince < 500) {
            image.close()
            return
        }
        val tsNs = image.timestamp + timestampOffsetNs
        // At 90 or 270 degrees the axes swap, so a 640x480 frame gives imgW 480 and imgH 640,
        // which matches the rotated corner coordinates.
        val swapped = rotationDegrees % 180 != 0
        val imgW = (if (swapped) image.height else image.width).toFloat()
        val imgH = (if (swapped) image.width else image.height).toFloat()
        busySince = now
        val task = try {
            scanner.process(InputImage.fromMediaImage(image, rotationDegrees))
        } catch (e: Exception) {
            image.close()
            // Clearing busySince here lets the next frame start at once instead of waiting out the
            // 500 ms.
            busySince = 0L
            error = "QR 検出を開始できません: ${e.message}"
            return
        }
        task.addOnCompleteListener(directExecutor) { t ->
            image.close()
            busySince = 0L
            if (!t.isSuccessful) {
                error = "QR 検出を利用できません（Google Play 開発者サービスと検出モデルが必要です）: " +
                    t.exception?.message
                onResult(null, tsNs)
                return@addOnCompleteListener
            }
            error = null
            rate.noteResult()
            val code = t.result
                ?.filter { it.cornerPoints?.size == 4 }
                ?.maxByOrNull { it.boundingBox?.let { r -> r.width() * r.height() } ?: 0 }
            val corners = code?.cornerPoints?.map { p ->
                PointF(p.x / imgW, p.y / imgH)  // 画像ピクセル → 画像基準（0..1）
            }
            onResult(corners, tsNs)
        }
    }

    fun close() = scanner.close()
}
