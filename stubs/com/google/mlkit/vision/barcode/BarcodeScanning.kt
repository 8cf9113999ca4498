// Stand-in for ML Kit barcode scanning (com.google.mlkit:barcode-scanning), whose detector is native
// code with Play services; here QR codes are found and decoded by ZXing (com.google.zxing:core).
// Called members only.
package com.google.mlkit.vision.barcode

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.DetectorResult
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.common.PerspectiveTransform
import com.google.zxing.multi.qrcode.detector.MultiDetector
import com.google.zxing.qrcode.decoder.Decoder
import kotlin.math.roundToInt

interface BarcodeScanner : AutoCloseable {
    /** Finds the QR codes in [image]; the task is finished, with an empty list when there is none. */
    fun process(image: InputImage): Task<List<Barcode>>
    override fun close()
}

class BarcodeScannerOptions private constructor(val formats: Int) {
    class Builder {
        private var formats = 0
        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = more.fold(format) { a, b -> a or b } }
        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = QrScanner()
}

/** QR codes only, which is all the app asks for. */
private class QrScanner : BarcodeScanner {
    private val decoder = Decoder()

    override fun process(image: InputImage): Task<List<Barcode>> = try {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)
        val bits = BinaryBitmap(HybridBinarizer(source)).blackMatrix
        val found = try {
            MultiDetector(bits).detectMulti(null)
        } catch (_: NotFoundException) {
            emptyArray()
        }
        // Like ML Kit, only codes that decode are reported; the decoded grid also proves the
        // detector's corners.
        val codes = found.filter { runCatching { decoder.decode(it.bits) }.isSuccess }.map(::toBarcode)
        Task(codes, null)
    } catch (e: Exception) {
        Task(null, e)
    }

    /**
     * The detector samples the code through a perspective transform from module coordinates
     * (0..dimension on each side) to the image: finder centres at 3.5 modules from the corners, the
     * bottom-right alignment pattern's centre at 6.5 modules from the far corner. The same transform
     * rebuilt from its points carries the code's outer corners into the image.
     */
    private fun toBarcode(r: DetectorResult): Barcode {
        val dim = r.bits.width.toFloat()
        // Points: bottom-left, top-left and top-right finder centres, then the alignment pattern if
        // one was found.
        val p = r.points
        val bl = p[0]; val tl = p[1]; val tr = p[2]
        val far = dim - 3.5f
        val (srcBrX, srcBrY, brX, brY) = if (p.size > 3) {
            listOf(dim - 6.5f, dim - 6.5f, p[3].x, p[3].y)
        } else {
            // Without an alignment pattern the fourth finder-like point is completed as a
            // parallelogram.
            listOf(far, far, tr.x - tl.x + bl.x, tr.y - tl.y + bl.y)
        }
        val t = PerspectiveTransform.quadrilateralToQuadrilateral(
            3.5f, 3.5f, far, 3.5f, srcBrX, srcBrY, 3.5f, far,
            tl.x, tl.y, tr.x, tr.y, brX, brY, bl.x, bl.y)
        val c = floatArrayOf(0f, 0f, dim, 0f, dim, dim, 0f, dim)
        t.transformPoints(c)
        val corners = Array(4) { Point(c[2 * it].roundToInt(), c[2 * it + 1].roundToInt()) }
        val box = Rect(
            corners.minOf { it.x }, corners.minOf { it.y },
            corners.maxOf { it.x }, corners.maxOf { it.y })
        return Barcode(corners, box)
    }

    override fun close() {}
}
