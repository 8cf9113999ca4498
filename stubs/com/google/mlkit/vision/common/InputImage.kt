// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which needs Play services;
// here it holds the frame's luminance turned upright, for ZXing. Called members only.
package com.google.mlkit.vision.common

import android.media.Image

/** An upright greyscale frame: [luminance] is [width] x [height], row after row. */
class InputImage internal constructor(val width: Int, val height: Int, val luminance: ByteArray) {
    companion object {
        /**
         * Reads the Y plane of a YUV [image] and turns it clockwise by [rotationDegrees]
         * (0, 90, 180 or 270) so that it stands upright.
         */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val w = image.width
            val h = image.height
            val plane = image.planes[0]
            val buf = plane.buffer
            val row = plane.rowStride
            val px = plane.pixelStride
            val rot = (rotationDegrees % 360 + 360) % 360
            val ow = if (rot % 180 == 0) w else h
            val oh = if (rot % 180 == 0) h else w
            val out = ByteArray(ow * oh)
            for (y in 0 until oh) {
                for (x in 0 until ow) {
                    // The source pixel that lands on (x, y) after the clockwise turn.
                    val sx: Int
                    val sy: Int
                    when (rot) {
                        90 -> { sx = y; sy = h - 1 - x }
                        180 -> { sx = w - 1 - x; sy = h - 1 - y }
                        270 -> { sx = w - 1 - y; sy = x }
                        else -> { sx = x; sy = y }
                    }
                    out[y * ow + x] = buf.get(sy * row + sx * px)
                }
            }
            return InputImage(ow, oh, out)
        }
    }
}
