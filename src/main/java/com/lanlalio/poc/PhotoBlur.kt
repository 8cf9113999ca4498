package com.lanlalio.poc

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.roundToInt

/** Depth-aware blur levels for photo mode. */
object PhotoBlur {
    /** Depth difference beyond which a neighbour is left out of a pixel's blur average. */
    private const val SAME_DEPTH = 0.08f

    /** Two levels: 512 px long side with a radius-5 blur, and 384 px long side with a radius-15 blur. */
    fun levels(photo: Bitmap, depth: DepthMap): List<Bitmap> = listOf(
        blur(photo, depth, longSide = 512, radius = 5),
        blur(photo, depth, longSide = 384, radius = 15),
    )

    /**
     * Scales so the long side equals longSide, upscaling small photos too. A 4000x3000 photo at
     * 512 gives 512x384. The larger radius runs on the smaller image, so it spreads further
     * relative to the photo.
     */
    private fun blur(photo: Bitmap, depth: DepthMap, longSide: Int, radius: Int): Bitmap {
        val scale = longSide.toFloat() / maxOf(photo.width, photo.height)
        // Each side stays at least 2 px, however thin the photo.
        val w = maxOf(2, (photo.width * scale).roundToInt())
        val h = maxOf(2, (photo.height * scale).roundToInt())
        val small = Bitmap.createScaledBitmap(photo, w, h, true)
        val pix = IntArray(w * h).also {
            small.getPixels(it, 0, w, 0, 0, w, h)
            // createScaledBitmap can hand back the input itself, and recycling it would destroy
            // the caller's photo.
            if (small !== photo) small.recycle()
        }
        // Depth is sampled at pixel centres as fractions of width and height, so pixel 0 of a
        // 512-wide row reads at 0.5/512.
        val d = FloatArray(w * h) { i -> depth.sample((i % w + 0.5f) / w, (i / w + 0.5f) / h) }
        // Depth-aware blur: separable box pass, averaging only neighbours whose depth matches the centre's.
        var rgb = Array(3) { c -> FloatArray(w * h) { i -> ((pix[i] shr (16 - c * 8)) and 0xFF).toFloat() } }
        // Horizontal then vertical, each along one axis, so the cost is 2*radius+1 taps per pixel
        // per pass rather than a square window.
        rgb = pass(rgb, d, w, h, radius, dx = 1, dy = 0)
        rgb = pass(rgb, d, w, h, radius, dx = 0, dy = 1)
        // Then a plain 3x3 box blur: on a flat depth field every neighbour counts.
        val flat = FloatArray(w * h)
        // On an all-zero depth field the depth test always passes, and radius 1 averages 3 taps
        // per pass.
        rgb = pass(rgb, flat, w, h, 1, dx = 1, dy = 0)
        rgb = pass(rgb, flat, w, h, 1, dx = 0, dy = 1)
        // Channels are truncated and clamped to 0..255, and alpha is always opaque.
        val out = IntArray(w * h) { i ->
            0xFF000000.toInt() or (rgb[0][i].toInt().coerceIn(0, 255) shl 16) or
                (rgb[1][i].toInt().coerceIn(0, 255) shl 8) or rgb[2][i].toInt().coerceIn(0, 255)
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    /** One separable box pass along (dx, dy), averaging the in-bounds neighbours within SAME_DEPTH of the centre. */
    private fun pass(src: Array<FloatArray>, d: FloatArray, w: Int, h: Int, radius: Int, dx: Int, dy: Int): Array<FloatArray> {
        val dst = Array(3) { FloatArray(w * h) }
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            var r = 0f; var g = 0f; var b = 0f; var n = 0
            for (k in -radius..radius) {
                val nx = x + k * dx; val ny = y + k * dy
                // Samples past the border are dropped rather than padded, so edge pixels average
                // fewer values.
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue
                val j = ny * w + nx
                // This keeps colour from bleeding across depth edges, such as a foreground outline
                // into the background.
                if (abs(d[j] - d[i]) > SAME_DEPTH) continue
                r += src[0][j]; g += src[1][j]; b += src[2][j]; n++
            }
            // n is never zero, because the centre pixel is in bounds and its depth difference is
            // 0.
            dst[0][i] = r / n; dst[1][i] = g / n; dst[2][i] = b / n
        }
        return dst
    }
}
