package com.lanlalio.poc

import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Guided filter with the photo as guide: snaps a coarse person map's edges to
 * the photo's. Within each window the output is modeled as
 * a·R + b·G + c·B + offset (local linear model), with a, b, c solved from
 * windowed means/covariances and the offset from the windowed means. Box means
 * are summed-area tables.
 */
object PhotoMatte {
    /**
     * Window radius in pixels, so each box mean covers up to 17×17 pixels.
     */
    private const val RADIUS = 8
    /**
     * Added to the colour variances so the 3x3 system stays invertible in flat windows: with zero
     * covariance the determinant becomes EPS³ instead of 0. A larger value gives a smoother
     * output.
     */
    private const val EPS = 1e-3f
    private const val SIZE = 1024

    /**
     * Refines [person] against [photo], working at no more than [SIZE] px on
     * the photo's long side; the result has that working resolution.
     */
    fun refine(photo: Bitmap, person: DepthMap): DepthMap {
        // Never upscales: s is capped at 1. For example, a 4000×3000 photo gives s = 0.256, so the
        // working size is 1024×768.
        val s = minOf(1f, SIZE.toFloat() / max(photo.width, photo.height))
        val w = maxOf(1, (photo.width * s).roundToInt())
        val h = maxOf(1, (photo.height * s).roundToInt())
        val src = if (w == photo.width && h == photo.height) photo
                  else Bitmap.createScaledBitmap(photo, w, h, true)
        val n = w * h
        val rgb = IntArray(n).also { src.getPixels(it, 0, w, 0, 0, w, h) }
        // Only the scaled copy is recycled, never the caller's photo, and only after its pixels
        // are copied into rgb.
        if (src !== photo) src.recycle()
        val r = FloatArray(n) { ((rgb[it] shr 16) and 0xff) / 255f }
        val g = FloatArray(n) { ((rgb[it] shr 8) and 0xff) / 255f }
        val b = FloatArray(n) { (rgb[it] and 0xff) / 255f }
        // person map resampled at the working resolution
        val p = FloatArray(n) { i ->
            person.sample((i % w + 0.5f) / w, (i / w + 0.5f) / h)
        }

        val mr = boxMean(r, w, h, RADIUS)
        val mg = boxMean(g, w, h, RADIUS)
        val mb = boxMean(b, w, h, RADIUS)
        val mp = boxMean(p, w, h, RADIUS)
        val mrp = boxMean(mul(n, r, p), w, h, RADIUS)
        val mgp = boxMean(mul(n, g, p), w, h, RADIUS)
        val mbp = boxMean(mul(n, b, p), w, h, RADIUS)
        val mrr = boxMean(mul(n, r, r), w, h, RADIUS)
        val mrg = boxMean(mul(n, r, g), w, h, RADIUS)
        val mrb = boxMean(mul(n, r, b), w, h, RADIUS)
        val mgg = boxMean(mul(n, g, g), w, h, RADIUS)
        val mgb = boxMean(mul(n, g, b), w, h, RADIUS)
        val mbb = boxMean(mul(n, b, b), w, h, RADIUS)

        // per-pixel 3x3 solve: [a b c] = Σ⁻¹·cov_gp for each window
        val a = FloatArray(n)
        val bb = FloatArray(n)
        val c = FloatArray(n)
        val off = FloatArray(n)
        for (i in 0 until n) {
            val vRR = mrr[i] - mr[i] * mr[i] + EPS
            val vRG = mrg[i] - mr[i] * mg[i]
            val vRB = mrb[i] - mr[i] * mb[i]
            val vGG = mgg[i] - mg[i] * mg[i] + EPS
            val vGB = mgb[i] - mg[i] * mb[i]
            val vBB = mbb[i] - mb[i] * mb[i] + EPS
            val cRP = mrp[i] - mr[i] * mp[i]
            val cGP = mgp[i] - mg[i] * mp[i]
            val cBP = mbp[i] - mb[i] * mp[i]
            // inverse of the symmetric 3x3 (cofactors)
            val i00 = vGG * vBB - vGB * vGB
            val i01 = vRB * vGB - vRG * vBB
            val i02 = vRG * vGB - vRB * vGG
            val i11 = vRR * vBB - vRB * vRB
            val i12 = vRB * vRG - vRR * vGB
            val i22 = vRR * vGG - vRG * vRG
            val det = vRR * i00 + vRG * i01 + vRB * i02
            // The inverse is symmetric, so i01, i02 and i12 also serve as i10, i20 and i21.
            a[i] = (i00 * cRP + i01 * cGP + i02 * cBP) / det
            bb[i] = (i01 * cRP + i11 * cGP + i12 * cBP) / det
            c[i] = (i02 * cRP + i12 * cGP + i22 * cBP) / det
            off[i] = mp[i] - a[i] * mr[i] - bb[i] * mg[i] - c[i] * mb[i]
        }
        // Each pixel lies in many windows, so it takes the mean of every window's coefficients
        // rather than a single window's.
        val ma = boxMean(a, w, h, RADIUS)
        val mbb2 = boxMean(bb, w, h, RADIUS)
        val mc = boxMean(c, w, h, RADIUS)
        val mo = boxMean(off, w, h, RADIUS)
        val out = FloatArray(n) { i ->
            (ma[i] * r[i] + mbb2[i] * g[i] + mc[i] * b[i] + mo[i]).coerceIn(0f, 1f)
        }
        return DepthMap(w, h, out)
    }

    private fun mul(n: Int, x: FloatArray, y: FloatArray) =
        FloatArray(n) { x[it] * y[it] }

    private fun boxMean(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        // summed-area table in doubles
        val sat = DoubleArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            var row = 0.0
            for (x in 0 until w) {
                row += src[y * w + x]
                sat[(y + 1) * (w + 1) + (x + 1)] = sat[y * (w + 1) + (x + 1)] + row
            }
        }
        val out = FloatArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val x0 = max(0, x - r); val x1 = min(w, x + r + 1)
            val y0 = max(0, y - r); val y1 = min(h, y + r + 1)
            val sum = sat[y1 * (w + 1) + x1] - sat[y0 * (w + 1) + x1] -
                      sat[y1 * (w + 1) + x0] + sat[y0 * (w + 1) + x0]
            // Windows are clipped at the border and divided by their true area, so a corner pixel
            // averages 9×9 = 81 cells rather than 289.
            out[y * w + x] = (sum / ((x1 - x0) * (y1 - y0))).toFloat()
        }
        return out
    }
}
