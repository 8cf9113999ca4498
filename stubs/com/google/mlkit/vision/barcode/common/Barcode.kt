// SKELETON
package com.google.mlkit.vision.barcode.common

import android.graphics.Point
import android.graphics.Rect

class Barcode(val cornerPoints: Array<Point>?, val boundingBox: Rect?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
