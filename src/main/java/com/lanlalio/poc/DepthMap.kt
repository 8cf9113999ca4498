package com.lanlalio.poc

import kotlin.math.floor

/** A row-major float map (depth 0..1 with 1 nearest, or a mask) of [width] x [height]. */
class DepthMap(val width: Int, val height: Int, val values: FloatArray) {

    /**
     * Bilinear sample at normalised (u, v). Pixel i's centre lies at (i + 0.5) / size; outside
     * the outermost centres the edge pixels hold.
     */
    fun sample(u: Float, v: Float): Float {
        val x = (u * width - 0.5f).coerceIn(0f, (width - 1).toFloat())
        val y = (v * height - 0.5f).coerceIn(0f, (height - 1).toFloat())
        val x0 = floor(x).toInt()
        val y0 = floor(y).toInt()
        val x1 = minOf(x0 + 1, width - 1)
        val y1 = minOf(y0 + 1, height - 1)
        val fx = x - x0
        val fy = y - y0
        val top = values[y0 * width + x0] * (1 - fx) + values[y0 * width + x1] * fx
        val bottom = values[y1 * width + x0] * (1 - fx) + values[y1 * width + x1] * fx
        return top * (1 - fy) + bottom * fy
    }
}
