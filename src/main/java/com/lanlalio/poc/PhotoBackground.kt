package com.lanlalio.poc

import android.graphics.Bitmap
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Photo background: pixels standing clearly in front of the depth behind them form a hole,
 * the hole's depth is pushed back to that behind-surface, and the hole is filled from the
 * surrounding background (or by an external inpainter where its depth allows), after which
 * the seam between fill and photo is blended.
 */
object PhotoBackground {

    /** Version of the background algorithm. */
    const val ALGORITHM_VERSION = 8

    /** Filled background, its smoothed depth, and whether inpainting supplied it. */
    class Result(val bitmap: Bitmap, val depth: DepthMap, val inpainted: Boolean)

    private const val SIZE = 384

    /** Working radius as a fraction of the larger image side. */
    private const val RADIUS_RATIO = 0.025f

    /** The far-depth window for the inpaint latch is this many working radii wide. */
    private const val FAR_RADIUS_SCALE = 3

    /** Depth gradient above which a pixel counts as a transition and casts no vote. */
    private const val TRANSITION_SLOPE = 0.025f

    /** Depth similarity width used to weight neighbors in the layered fill. */
    private const val FILL_DEPTH_SIGMA = 0.05f

    /** A pixel is foreground when its depth exceeds the depth behind it by more than this. */
    private const val FOREGROUND_DIFF = 0.06f

    /** The behind-surface is the nearest depth bin behind a pixel with this much mass. */
    private const val BEHIND_MIN_AREA = 0.03f
    private const val BEHIND_BINS = 32

    /** Hollowing budget per unit of depth difference, and its cap. */
    private const val HOLLOW_PER_DEPTH = 100f
    private const val HOLLOW_MAX = 48f

    /** Hole mask growth passes after thresholding. */
    private const val MASK_GROW = 2

    fun build(photo: Bitmap, depth: DepthMap,
        cachedColor: Bitmap?, inpaint: Inpaint?): Result {
        // Downscale to the working resolution.
        val scale = SIZE / maxOf(photo.width, photo.height).toFloat()
        // Example: a 1920×1080 photo gives scale 0.2 and a 384×216 working image. Each side is at
        // least 2.
        val w = maxOf(2, (photo.width * scale).roundToInt())
        val h = maxOf(2, (photo.height * scale).roundToInt())
        val scaled = Bitmap.createScaledBitmap(photo, w, h, true)
        val pixels = IntArray(w * h)
        scaled.getPixels(pixels, 0, w, 0, 0, w, h)
        // createScaledBitmap can return the source itself when the size already matches, and
        // recycling it would destroy the caller's photo.
        if (scaled !== photo) scaled.recycle()
        // Depth is sampled at pixel centers in normalized coordinates.
        val map = FloatArray(w * h) { i ->
            depth.sample((i % w + 0.5f) / w, (i / w + 0.5f) / h)
        }

        // Foreground: depth clearly in front of the surface behind it.
        val diffRadius = maxOf(2, (max(w, h) * RADIUS_RATIO).roundToInt())
        // diffRadius is 2.5% of the larger side, at least 2: 10 pixels on a 384-wide image.
        val behind = nearestBehind(map, w, h, diffRadius)
        val modelEdge = BooleanArray(w * h) { i -> map[i] - behind[i] > FOREGROUND_DIFF }
        val hollowed = hollow(map, behind, modelEdge, w, h)
        // the hole is whatever still stands in front of the hollowed depth, grown a little
        var hole = BooleanArray(w * h) { i -> map[i] - hollowed[i] > FOREGROUND_DIFF }
        // Each grow is a one-pixel 4-neighbor dilation, so the hole widens by a 2-pixel diamond.
        repeat(MASK_GROW) { hole = grow(hole, w, h) }
        // grown-in hole pixels take the blurred hollowed depth, never nearer than their own
        val blurredDepth = boxBlur(hollowed, w, h, maxOf(1, diffRadius / 2))
        for (i in hollowed.indices) {
            // Only pixels added by growing qualify; pixels still standing in front keep their
            // hollowed depth.
            if (hole[i] && map[i] - hollowed[i] <= FOREGROUND_DIFF) {
                hollowed[i] = minOf(map[i], blurredDepth[i])
            }
        }
        val fillDepth = boxBlur(hollowed, w, h, maxOf(1, diffRadius / 2))
        // Depth is always rebuilt. A cached color is reused only at exactly the working size, and
        // it is reported as inpainted.
        if (cachedColor != null && cachedColor.width == w && cachedColor.height == h) {
            return Result(cachedColor, DepthMap(w, h, fillDepth), inpainted = true)
        }
        val fillRadius = maxOf(1, diffRadius / 2)
        // layered depth-aware fill, smoothed inside the hole
        var layered = layeredFill(pixels, hole, map, hollowed, w, h)
        layered = smoothMasked(layered, hole, w, h, fillRadius)
        // the inpainter's pixels are used where the hole's depth is close to the farthest
        // depth nearby; elsewhere the layered fill stays
        val farDepth = minFilter(map, w, h, diffRadius * FAR_RADIUS_SCALE)
        // The returned array is indexed like pixels, so it must hold at least w × h entries.
        val inpainted = inpaint?.run(pixels, hole, w, h)
        val fill = IntArray(pixels.size) { i ->
            when {
                !hole[i] -> pixels[i]
                inpainted != null && hollowed[i] - farDepth[i] <=
                    FOREGROUND_DIFF -> inpainted[i]
                else -> layered[i]
            }
        }
        val result = Bitmap.createBitmap(
            blendSeam(fill, hole, w, h, fillRadius), w, h, Bitmap.Config.ARGB_8888)
        // This reports inpainted whenever the inpainter returned pixels, even if none passed the
        // depth test.
        return Result(result, DepthMap(w, h, fillDepth), inpainted = inpainted != null)
    }

    /** Min-filter: a pixel's result is the smallest value within a square of radius r. */
    private fun minFilter(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val horizontal = FloatArray(src.size)
        for (y in 0 until h) for (x in 0 until w) {
            var m = Float.MAX_VALUE
            // A row minimum followed by a column minimum equals the minimum over the square.
            for (xx in maxOf(0, x - r)..minOf(w - 1, x + r)) m = minOf(m, src[y * w + xx])
            horizontal[y * w + x] = m
        }
        val out = FloatArray(src.size)
        for (y in 0 until h) for (x in 0 until w) {
            var m = Float.MAX_VALUE
            for (yy in maxOf(0, y - r)..minOf(h - 1, y + r)) m = minOf(m, horizontal[yy * w + x])
            out[y * w + x] = m
        }
        return out
    }

    /** Separable box blur over a square of radius r, clamped at the borders. */
    private fun boxBlur(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val horizontal = FloatArray(src.size)
        for (y in 0 until h) for (x in 0 until w) {
            var sum = 0f
            var n = 0
            for (xx in maxOf(0, x - r)..minOf(w - 1, x + r)) {
                sum += src[y * w + xx]
                n++
            }
            // n counts only in-range samples and is at least 1, so border pixels average fewer
            // samples instead of darkening.
            horizontal[y * w + x] = sum / n
        }
        val out = FloatArray(src.size)
        for (y in 0 until h) for (x in 0 until w) {
            var sum = 0f
            var n = 0
            for (yy in maxOf(0, y - r)..minOf(h - 1, y + r)) {
                sum += horizontal[yy * w + x]
                n++
            }
            out[y * w + x] = sum / n
        }
        return out
    }

    /** The behind-surface: nearest depth bin behind a pixel with [BEHIND_MIN_AREA] of its disc. */
    private fun nearestBehind(d: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val out = FloatArray(w * h)
        val r2 = r * r
        // pixels on a depth transition do not vote for the behind-surface
        val edge = BooleanArray(d.size) { i ->
            val x = i % w
            val y = i / w
            val gx = (d[y * w + min(w - 1, x + 1)] - d[y * w + max(0, x - 1)]) / 2f
            val gy = (d[min(h - 1, y + 1) * w + x] - d[max(0, y - 1) * w + x]) / 2f
            // Squared magnitude against squared slope avoids a square root.
            gx * gx + gy * gy > TRANSITION_SLOPE * TRANSITION_SLOPE
        }
        val hist = IntArray(BEHIND_BINS)
        val sum = FloatArray(BEHIND_BINS)
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            hist.fill(0)
            sum.fill(0f)
            var total = 0
            for (yy in maxOf(0, y - r)..minOf(h - 1, y + r)) for (xx in
                maxOf(0, x - r)..minOf(w - 1, x + r)) {
                if ((xx - x) * (xx - x) + (yy - y) * (yy - y) > r2) continue
                val s = yy * w + xx
                total++
                if (!edge[s]) {
                    val v = d[s]
                    // Depth is binned as if it lies in [0, 1], each bin 1/32 wide. Values outside
                    // that range clamp to the end bins.
                    val b = (v * BEHIND_BINS).toInt().coerceIn(0, BEHIND_BINS - 1)
                    hist[b]++
                    sum[b] += v
                }
            }
            // from the nearest bin back, take the first with enough mass whose mean lies
            // clearly behind the pixel; otherwise the pixel is its own behind-surface
            val center = d[i] - FOREGROUND_DIFF
            // total counts the whole disc, transitions included, so a surface must cover 3% of the
            // disc by itself. At r = 10 the disc holds 317 pixels and need is 9.
            val need = maxOf(1, (total * BEHIND_MIN_AREA).toInt())
            var behind = d[i]
            // Higher values are nearer, so scanning from the top bin finds the nearest qualifying
            // surface behind. A pixel with none keeps its own depth and can never be foreground.
            for (b in BEHIND_BINS - 1 downTo 0) {
                if (hist[b] >= need) {
                    val m = sum[b] / hist[b]
                    if (m < center) { behind = m; break }
                }
            }
            out[i] = behind
        }
        return out
    }

    private fun smoothMasked(pixels: IntArray, mask: BooleanArray, w: Int, h: Int,
        radius: Int): IntArray {
        // Channel 0 is red, 1 is green and 2 is blue. Alpha is dropped and written back as opaque.
        val ch = Array(3) { c -> FloatArray(pixels.size) { i -> ((pixels[i] shr (16 - c * 8)) and 0xFF).toFloat() } }
        // Two box blurs in a row give tent-shaped weights. Pixels outside the mask feed the blur
        // but keep their own color.
        val blurred = Array(3) { c -> boxBlur(boxBlur(ch[c], w, h, maxOf(1, radius)), w, h, maxOf(1, radius)) }
        return IntArray(pixels.size) { i ->
            if (!mask[i]) pixels[i]
            else (0xFF shl 24) or
                (blurred[0][i].toInt().coerceIn(0, 255) shl 16) or
                (blurred[1][i].toInt().coerceIn(0, 255) shl 8) or
                blurred[2][i].toInt().coerceIn(0, 255)
        }
    }

    /** Seam blend: smoothed colors across a ring around the mask border. */
    private fun blendSeam(pixels: IntArray, mask: BooleanArray, w: Int, h: Int,
        radius: Int): IntArray {
        // Only the right or lower pixel of a mask change is marked. Growing by radius then widens
        // the ring across both sides.
        var ring = BooleanArray(mask.size) { i ->
            val x = i % w
            val y = i / w
            (x > 0 && mask[i - 1] != mask[i]) || (y > 0 && mask[i - w] != mask[i])
        }
        repeat(radius) { ring = grow(ring, w, h) }
        return smoothMasked(pixels, ring, w, h, radius)
    }

    /**
     * Morph hollowing: edge pixels start with a budget from their depth difference. Each pass,
     * a non-edge pixel next to a neighbor with budget left takes that neighbor's depth when it
     * stands clearly in front of it, and carries the neighbor's budget minus one.
     */
    private fun hollow(d: FloatArray, behind: FloatArray, edge: BooleanArray, w: Int, h: Int): FloatArray {
        val out = FloatArray(d.size) { i -> if (edge[i]) behind[i] else d[i] }
        // Example: a pixel at 0.5 with a behind-surface at 0.3 gets a budget of min(48, 0.2 × 100)
        // = 20. Non-edge pixels start at -1, meaning not yet reached.
        var spend = FloatArray(d.size) { i ->
            if (edge[i]) minOf(HOLLOW_MAX, (d[i] - behind[i]) * HOLLOW_PER_DEPTH) else -1f
        }
        // Each pass reads the previous pass's budgets and writes into a copy, so hollowing
        // advances one pixel per pass and a budget of b reaches about b pixels. HOLLOW_MAX passes
        // cover the largest budget, and the loop ends early once nothing spreads.
        repeat(HOLLOW_MAX.toInt()) {
            val nextSpend = spend.copyOf()
            var any = false
            var index = 0
            while (index < out.size) {
                // spread from the neighbor with the largest remaining budget
                if (!(spend[index] >= 0f)) {
                    val x = index % w
                    val y = index / w
                    var source = -1
                    // Neighbors are tried left, right, up, down. A later neighbor wins only with a
                    // strictly larger budget, so ties go to the earlier one.
                    if (x > 0 && spend[index - 1] >= 1f) source = index - 1
                    if (x < w - 1 && spend[index + 1] >= 1f &&
                        (source < 0 || spend[index + 1] > spend[source])) source = index + 1
                    if (y > 0 && spend[index - w] >= 1f &&
                        (source < 0 || spend[index - w] > spend[source])) source = index - w
                    if (y < h - 1 && spend[index + w] >= 1f &&
                        (source < 0 || spend[index + w] > spend[source])) source = index + w
                    // Only pixels clearly in front of the carried depth take it, so hollowing
                    // stops where the surface is already at or behind that depth.
                    if (source >= 0 && !(d[index] - out[source] <= FOREGROUND_DIFF)) {
                        out[index] = out[source]
                        nextSpend[index] = spend[source] - 1f
                        any = true
                    }
                }
                index++
            }
            if (!any) return out
            spend = nextSpend
        }
        return out
    }

    /**
     * Layered depth-aware fill: known pixels are summed into ever coarser levels, then every
     * empty pixel takes a blend of its coarser neighbors, weighted toward those whose depth
     * matches the hole's target depth.
     */
    private fun layeredFill(pixels: IntArray, mask: BooleanArray, d: FloatArray,
        target: FloatArray, w: Int, h: Int): IntArray {
        class Level(fullW: Int, fullH: Int, val w: Int, val h: Int) {
            val r = FloatArray(fullW * fullH)
            val g = FloatArray(fullW * fullH)
            val b = FloatArray(fullW * fullH)
            val dep = FloatArray(fullW * fullH)
            val weight = FloatArray(fullW * fullH)   // known-color mass
            val tgt = FloatArray(fullW * fullH)      // target-depth mass of hole pixels
            val tgtCount = FloatArray(fullW * fullH)
        }

        val levels = mutableListOf<Level>()
        levels.add(Level(w, h, w, h))
        val seed = levels[0]
        // Hole pixels add only their target depth; known pixels add color, depth and unit weight.
        repeat(w * h) { i ->
            if (mask[i]) {
                seed.tgt[i] = target[i]
                seed.tgtCount[i] = 1f
            } else {
                seed.r[i] = ((pixels[i] shr 16) and 0xFF).toFloat()
                seed.g[i] = ((pixels[i] shr 8) and 0xFF).toFloat()
                seed.b[i] = (pixels[i] and 0xFF).toFloat()
                seed.dep[i] = d[i]
                seed.weight[i] = 1f
            }
        }
        while (levels.last().w > 1 || levels.last().h > 1) {
            val f = levels.last()
            // Each level halves its size, rounding up, and sums its 2×2 children, so the values
            // are masses and dividing by weight gives the mean. A 384×216 image yields ten levels
            // down to 1×1.
            val n = Level(w, h, (f.w + 1) / 2, (f.h + 1) / 2)
            for (y in 0 until f.h) for (x in 0 until f.w) {
                val i = y * f.w + x
                val j = (y / 2) * n.w + x / 2
                n.r[j] += f.r[i]; n.g[j] += f.g[i]
                n.b[j] += f.b[i]; n.dep[j] += f.dep[i]; n.weight[j] += f.weight[i]
                n.tgt[j] += f.tgt[i]; n.tgtCount[j] += f.tgtCount[i]
            }
            levels.add(n)
        }
        // This runs coarse to fine, filling each empty cell from the 3×3 coarse cells around its
        // parent. Filled cells get mean values and weight 1, so dividing by weight reads filled
        // and summed cells alike.
        for (li in levels.size - 2 downTo 0) {
            val n = levels[li]
            val coarse = levels[li + 1]
            for (y in 0 until n.h) for (x in 0 until n.w) {
                val i = y * n.w + x
                if (n.weight[i] > 0f) continue
                // NaN marks a cell with no hole pixels under it. Depth is then ignored and only
                // position weights the neighbors.
                val hd = if (n.tgtCount[i] > 0f) n.tgt[i] / n.tgtCount[i] else Float.NaN
                val cx = x / 2
                val cy = y / 2
                // k = 1/(2 × 0.05²) = 200. A neighbor 0.05 off the target weighs exp(-0.5) ≈ 0.61
                // of a matching one; at 0.15 off it weighs about 0.011.
                val k = 1f / (2f * FILL_DEPTH_SIGMA * FILL_DEPTH_SIGMA)
                var sr = 0f; var sg = 0f; var sb = 0f; var sd = 0f; var tw = 0f
                for (yy in maxOf(0, cy - 1)..minOf(coarse.h - 1, cy + 1)) for (xx in
                    maxOf(0, cx - 1)..minOf(coarse.w - 1, cx + 1)) {
                    val s = yy * coarse.w + xx
                    if (coarse.weight[s] <= 0f) continue
                    val depth = coarse.dep[s] / coarse.weight[s]
                    // the center neighbor counts most; depth-similar neighbors dominate, with
                    // a small floor so any valid neighbor can still contribute
                    val dst = if (xx == cx && yy == cy) 1f else 0.3f
                    val g = if (hd.isNaN()) 0f else depth - hd
                    val wgt = dst * (exp(-g * g * k) + 1e-4f)
                    val cl = coarse.weight[s]
                    sr += coarse.r[s] * wgt / cl
                    sg += coarse.g[s] * wgt / cl
                    sb += coarse.b[s] * wgt / cl
                    sd += wgt * depth
                    tw += wgt
                }
                if (tw <= 0f) continue   // no valid neighbor at this scale
                n.r[i] = sr / tw; n.g[i] = sg / tw
                n.b[i] = sb / tw; n.dep[i] = sd / tw; n.weight[i] = 1f
            }
        }
        val level0 = levels[0]
        return IntArray(pixels.size) { i ->
            if (!mask[i]) pixels[i]
            else {
                val tw = level0.weight[i]
                // A pixel stays empty only when no known pixel exists anywhere; such pixels become
                // mid-gray.
                if (tw <= 0f) 0xFF808080.toInt()
                else (0xFF shl 24) or
                    ((level0.r[i] / tw).toInt().coerceIn(0, 255) shl 16) or
                    ((level0.g[i] / tw).toInt().coerceIn(0, 255) shl 8) or
                    (level0.b[i] / tw).toInt().coerceIn(0, 255)
            }
        }
    }

    private fun grow(mask: BooleanArray, w: Int, h: Int): BooleanArray =
        BooleanArray(mask.size) { i ->
            val x = i % w
            val y = i / w
            mask[i] || (x > 0 && mask[i - 1]) || (x < w - 1 && mask[i + 1]) ||
                (y > 0 && mask[i - w]) || (y < h - 1 && mask[i + w])
        }

    /** External inpainting pass for the hole. */
    fun interface Inpaint {
        /** Returns ARGB pixels filling [hole], or null. */
        fun run(pixels: IntArray, hole: BooleanArray, w: Int, h: Int): IntArray?
    }
}
