// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning), whose detector is native code
// with Play services; here QR codes are found by ZXing (BarcodeScanning.kt). Called members only.
package com.google.mlkit.vision.barcode.common

import android.graphics.Point
import android.graphics.Rect

/**
 * One code found in an upright [com.google.mlkit.vision.common.InputImage]: [cornerPoints] are the
 * code's own top-left, top-right, bottom-right and bottom-left corners in image pixels.
 */
class Barcode(val cornerPoints: Array<Point>?, val boundingBox: Rect?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
