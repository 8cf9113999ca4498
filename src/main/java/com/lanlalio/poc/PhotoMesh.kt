package com.lanlalio.poc

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.roundToInt

/**
 * The photo's plane, displaced: a mm-space quad (photo aspect, overscan),
 * vertices moved by depth relative to the key's focus; texture is the photo.
 */
class PhotoMesh(
    val key: Key,
    depth: DepthMap,
    /** Depth in mm subtracted from every vertex's z. */
    zOffsetMm: Float,
    /** Cells along the photo's long side. */
    grid: Int,
    /** 32-bit indices; without them the vertex count must fit 16-bit indices. */
    val wideIndices: Boolean,
) {
    /**
     * Being a data class, two Keys with equal fields compare equal.
     */
    data class Key(
        val photo: PhotoData,
        val screenW: Float, val screenH: Float,
        val strength: Float, val focus: Float,
        /** Cutout threshold — see [cutoutDepth]. */
        val cutout: Float? = null,
    )

    val positions: FloatBuffer
    val uvs: FloatBuffer
    val edges: FloatBuffer
    val indices: Buffer
    val indexCount: Int
    /** Quad width in mm, overscan included. */
    val widthMm: Float

    init {
        val bitmap = key.photo.bitmap
        val aspect = bitmap.width.toFloat() / bitmap.height
        // overscan so parallax never exposes the quad's edges
        var w = key.screenW * OVERSCAN
        var h = w / aspect
        // If width-fitting leaves the height short, height is fitted instead, so the quad exceeds
        // the screen by at least 15% on both axes.
        if (h < key.screenH * OVERSCAN) { h = key.screenH * OVERSCAN; w = h * aspect }
        widthMm = w
        val cols: Int
        val rows: Int
        // The short side gets at least 2 cells. For example, grid 100 at aspect 1.5 gives 100×67
        // cells.
        if (aspect >= 1f) { cols = grid; rows = maxOf(2, (grid / aspect).roundToInt()) }
        else { cols = maxOf(2, (grid * aspect).roundToInt()); rows = grid }
        // 16-bit indices reach 0..65535, so a 255×255 grid (65536 vertices) is the largest that
        // fits.
        if (!wideIndices && (cols + 1) * (rows + 1) > 65536) {
            // 16-bit indices cannot address more vertices
            error("too many vertices for 16-bit indices")
        }

        val depthAt = FloatArray((cols + 1) * (rows + 1))
        positions = floatBuffer(depthAt.size * 3)
        uvs = floatBuffer(depthAt.size * 2)
        for (row in 0..rows) {
            for (col in 0..cols) {
                val u = col.toFloat() / cols
                val v = row.toFloat() / rows
                val d = depth.sample(u, v)
                depthAt[row * (cols + 1) + col] = d
                val z = (d - key.focus) * key.strength - zOffsetMm
                // Seen from a point on the axis at z = REFERENCE_EYE_Z, each displaced vertex
                // lines up with its undisplaced spot, since x·350/(350−z) gives back (u−0.5)·w. z
                // must stay below 350, or s reaches zero and flips.
                val s = (REFERENCE_EYE_Z - z) / REFERENCE_EYE_Z // perspective scale about a fixed reference eye depth
                positions.put((u - 0.5f) * w * s)
                    .put((0.5f - v) * h * s)
                    .put(z)
                uvs.put(u).put(v)
            }
        }
        // The put calls advanced the buffers, so they are rewound for readers.
        positions.position(0); uvs.position(0)

        // edge field: each vertex's depth plus the min and max depth within
        // eR cells of it
        val eR = 3
        edges = floatBuffer(depthAt.size * 3)
        for (row in 0..rows) for (col in 0..cols) {
            var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
            for (rr in (row - eR).coerceAtLeast(0)..(row + eR).coerceAtMost(rows))
                for (cc in (col - eR).coerceAtLeast(0)..(col + eR).coerceAtMost(cols)) {
                    val dd = depthAt[rr * (cols + 1) + cc]
                    lo = minOf(lo, dd); hi = maxOf(hi, dd)
                }
            edges.put(depthAt[row * (cols + 1) + col]).put(lo).put(hi)
        }
        edges.position(0)

        // Each cell is two triangles sharing the a+1/b diagonal, both with the same winding.
        indexCount = cols * rows * 6
        val idx = IntArray(indexCount)
        var k = 0
        for (row in 0 until rows) for (col in 0 until cols) {
            val a = row * (cols + 1) + col
            val b = a + cols + 1
            idx[k++] = a; idx[k++] = b; idx[k++] = a + 1
            idx[k++] = a + 1; idx[k++] = b; idx[k++] = b + 1
        }
        // toShort wraps indices above 32767 to negative values, but the bits still read correctly
        // as unsigned 16-bit.
        indices = if (wideIndices) ByteBuffer.allocateDirect(idx.size * 4)
            .order(ByteOrder.nativeOrder()).asIntBuffer().put(idx).also { it.position(0) }
        else ByteBuffer.allocateDirect(idx.size * 2)
            .order(ByteOrder.nativeOrder()).asShortBuffer()
            .also { for (i in idx) it.put(i.toShort()); it.position(0) }
    }

    private fun floatBuffer(n: Int): FloatBuffer = ByteBuffer.allocateDirect(n * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()

    companion object {
        /**
         * Cutout depth: cells are kept where [person] is above 0.5 or, for a
         * [threshold] below 0.999, where depth is at least [threshold]. The
         * kept region is eroded, then grown back outward with each new cell
         * taking the mean depth of its kept neighbours, and the result is
         * box-blurred.
         */
        fun cutoutDepth(depth: DepthMap, person: DepthMap?, threshold: Float): DepthMap {
            val w = depth.width; val h = depth.height
            var d = depth.values.copyOf()
            val n = w * h
            // && binds tighter than ||. A threshold of 0.999 or above disables the depth test, and
            // a null person leaves only the depth test.
            val keep = BooleanArray(n) { person != null && person.values[it] > 0.5f || threshold < 0.999f && d[it] >= threshold }
            val tmp = BooleanArray(n)
            // erode: a kept cell with an unkept 4-neighbour is dropped
            repeat(CUTOUT_ERODE) {
                // Each pass reads the state from before the pass, so erosion moves one cell per
                // pass instead of cascading.
                keep.copyInto(tmp)
                for (y in 0 until h) for (x in 0 until w) {
                    val i = y * w + x
                    // The image border does not count as an unkept neighbour.
                    if (keep[i] && (x > 0 && !keep[i - 1] || x < w - 1 && !keep[i + 1] ||
                            y > 0 && !keep[i - w] || y < h - 1 && !keep[i + w])) tmp[i] = false
                }
                tmp.copyInto(keep)
            }
            // fill: an unkept cell next to kept ones (3x3) takes their mean depth
            repeat(CUTOUT_FILL) {
                keep.copyInto(tmp)
                for (y in 0 until h) for (x in 0 until w) {
                    val i = y * w + x
                    if (keep[i]) continue
                    var sum = 0f; var count = 0
                    for (yy in maxOf(0, y - 1)..minOf(h - 1, y + 1))
                        for (xx in maxOf(0, x - 1)..minOf(w - 1, x + 1)) {
                            val j = yy * w + xx
                            if (keep[j]) { sum += d[j]; count++ }
                        }
                    if (count > 0) { d[i] = sum / count; tmp[i] = true }
                }
                tmp.copyInto(keep)
            }
            // Two radius-2 passes instead of one wider pass.
            repeat(CUTOUT_SMOOTH_PASSES) { d = boxBlur(d, w, h, CUTOUT_SMOOTH) }
            return DepthMap(w, h, d)
        }

        /** Separable box blur of radius [r], the window clamped to the image. */
        private fun boxBlur(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
            val n = w * h
            val tmp = FloatArray(n)
            for (y in 0 until h) for (x in 0 until w) {
                val x0 = maxOf(0, x - r); val x1 = minOf(w - 1, x + r)
                var sum = 0f
                for (xx in x0..x1) sum += src[y * w + xx]
                // The divisor is the clipped window's width, so border cells are not darkened.
                tmp[y * w + x] = sum / (x1 - x0 + 1)
            }
            val out = FloatArray(n)
            for (y in 0 until h) for (x in 0 until w) {
                val y0 = maxOf(0, y - r); val y1 = minOf(h - 1, y + r)
                var sum = 0f
                for (yy in y0..y1) sum += tmp[yy * w + x]
                out[y * w + x] = sum / (y1 - y0 + 1)
            }
            return out
        }

        private const val CUTOUT_ERODE = 3
        private const val CUTOUT_FILL = 16
        private const val CUTOUT_SMOOTH = 2
        private const val CUTOUT_SMOOTH_PASSES = 2
        private const val REFERENCE_EYE_Z = 350f
        private const val OVERSCAN = 1.15f
    }
}
