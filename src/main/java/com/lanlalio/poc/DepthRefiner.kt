/*
 * Refines a coarse depth map so its values snap to the photo's edges and, when a mask is given, to
 * person boundaries. The photo is resampled to the depth grid and split into colour planes, and
 * the mask is sampled into integer percentages. Three lookup tables hold the spatial, colour and
 * mask weights. Each of two passes builds a weighted depth histogram per pixel over a clipped
 * window and writes the median to a fresh array, which the next pass reads.
 */
package com.lanlalio.poc

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shapes a coarse depth map to follow photo edges and person boundaries,
 * using a joint bilateral weighted median.
 *
 * Per pixel, weights over a (2·RADIUS+1)² window are:
 * spatial fall-off × photo-colour similarity × person-mask agreement.
 * A WEIGHTED MEDIAN of the coarse depth under those weights: colour/person
 * make the weights small across an edge, so the median can't pull depth from
 * one side of the edge onto the other (a mean filter would bleed there); being
 * sample-based it also keeps depth jumps instead of averaging them into slopes.
 */
object DepthRefiner {
    private const val RADIUS = 6
    private const val SIGMA_SPACE = 3.5f              // Gaussian under the 13×13 window.
    private const val SIGMA_COLOR = 20f               // photo similarity (0-255 per channel)
    private const val SIGMA_PERSON = 0.12f            // person-mask agreement
    private const val PASSES = 2                      // median iterations (iterative median filtering)
    private const val BINS = 64                       // depth histogram resolution for the median

    /** @param photo photo, scaled to the depth map's size; @param depth coarse map (any size);
     *  @param person optional mask, sampled in the depth map's normalized frame. */
    fun refine(photo: Bitmap, depth: DepthMap, person: DepthMap?): DepthMap {
        val w = depth.width
        val h = depth.height
        // createScaledBitmap may return the input bitmap itself when the sizes already match, so
        // the identity check below keeps the caller's bitmap from being recycled.
        val scaled = Bitmap.createScaledBitmap(photo, w, h, true)
        val pixels = IntArray(w * h)
        scaled.getPixels(pixels, 0, w, 0, 0, w, h)
        if (scaled !== photo) scaled.recycle()
        // Separate channel planes.
        val rP = IntArray(w * h) { (pixels[it] shr 16) and 0xFF }
        val gP = IntArray(w * h) { (pixels[it] shr 8) and 0xFF }
        val bP = IntArray(w * h) { pixels[it] and 0xFF }
        var personP: IntArray? = null
        if (person != null) {
            personP = IntArray(w * h) {
                // Pixel centres in normalized coordinates: with w = 4, column 0 samples at 0.125
                // and column 3 at 0.875.
                val px = (it % w + 0.5f) / w
                val py = (it / w + 0.5f) / h
                (person.sample(px, py) * 100).roundToInt()
            }
        }

        // Spatial weights are indexed by (dy + RADIUS)·13 + (dx + RADIUS); the centre gets 1 and a
        // corner (dx = dy = 6) gets exp(-72/24.5) ≈ 0.053.
        val spaceW = FloatArray((2 * RADIUS + 1) * (2 * RADIUS + 1)) { i ->
            val dx = i % (2 * RADIUS + 1) - RADIUS
            val dy = i / (2 * RADIUS + 1) - RADIUS
            exp(-(dx * dx + dy * dy) / (2f * SIGMA_SPACE * SIGMA_SPACE))
        }
        // Colour-similarity WEIGHTS per quantized squared channel-difference
        // sum, precomputed once per refine() instead of calling exp() per
        // pixel pair.
        val colorW = FloatArray(255 * 255 * 3 / 16 + 1) { i ->
            exp(-(i.toFloat() * 16f) / 3f / (2f * SIGMA_COLOR * SIGMA_COLOR))
        }
        // Mask values are whole percentages, so their absolute difference indexes this 101-entry
        // table directly; a 0.12 difference weighs exp(-0.5) ≈ 0.61, and a 0.5 difference about
        // 0.0002.
        val personW = FloatArray(101) { i ->
            val d = i / 100f
            exp(-(d * d) / (2f * SIGMA_PERSON * SIGMA_PERSON))
        }

        // Each pass reads only cur and writes a new array, so every pixel in a pass sees its
        // neighbours' values from the previous pass, and the input map's array is never written.
        var cur = depth.values
        val hist = FloatArray(BINS)
        val histSum = FloatArray(BINS)
        repeat(PASSES) {
            val next = FloatArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val idx = y * w + x
                    hist.fill(0f); histSum.fill(0f)
                    var wsum = 0f
                    // The window is clipped at the borders, so edge pixels vote with fewer samples
                    // rather than with padded ones.
                    for (ny in max(0, y - RADIUS)..min(h - 1, y + RADIUS)) {
                        for (nx in max(0, x - RADIUS)..min(w - 1, x + RADIUS)) {
                            val nIdx = ny * w + nx
                            val dr = rP[idx] - rP[nIdx]; val dg = gP[idx] - gP[nIdx]; val db = bP[idx] - bP[nIdx]
                            var wgt = spaceW[(ny - y + RADIUS) * (2 * RADIUS + 1) + (nx - x + RADIUS)] *
                                colorW[(dr * dr + dg * dg + db * db) / 16]
                            if (personP != null) {
                                wgt *= personW[abs(personP[idx] - personP[nIdx])]
                            }
                            val v = cur[nIdx]
                            // Depth is binned assuming the [0, 1] range; v = 0.5 falls in bin 32,
                            // and values outside that range are clamped into the end bins.
                            val b = (v * BINS).toInt().coerceIn(0, BINS - 1)
                            hist[b] += wgt; histSum[b] += v * wgt; wsum += wgt
                        }
                    }
                    // Weighted median, returned as the weighted AVERAGE of
                    // the median bin and its two neighbours, so the output is
                    // not quantized onto BINS levels.
                    var acc = 0f; var bin = 0
                    // Walks the bins until the cumulative weight reaches half of wsum; the centre
                    // pixel always contributes weight 1, so wsum is never zero.
                    while (bin < BINS - 1 && acc + hist[bin] < wsum / 2f) acc += hist[bin++]
                    val lo = max(0, bin - 1); val hi = min(BINS - 1, bin + 1)
                    var hw = 0f; var hs = 0f
                    for (b in lo..hi) { hw += hist[b]; hs += histSum[b] }
                    // If the median bin and its neighbours hold no weight, the pixel keeps its
                    // previous value.
                    next[idx] = if (hw > 0f) hs / hw else cur[idx]
                }
            }
            cur = next
        }
        return DepthMap(w, h, cur)
    }
}
