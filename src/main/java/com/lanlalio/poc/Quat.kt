package com.lanlalio.poc

/**
 * Rotates vectors by unit quaternions stored as [w, x, y, z].
 */
object Quat {

    fun identity(): FloatArray = floatArrayOf(1f, 0f, 0f, 0f)

    /**
     * Returns R(q) · v.
     */
    fun rotate(q: FloatArray, v: FloatArray): FloatArray =
        rotate(q[0], q[1], q[2], q[3], v)


    /**
     * Returns R(q)^-1 · v, rotating by the conjugate of q.
     */
    fun rotateInverse(q: FloatArray, v: FloatArray): FloatArray =
        rotate(q[0], -q[1], -q[2], -q[3], v)


    // v + 2w(u × v) + 2u × (u × v), with u = (x, y, z).
    private fun rotate(
        w: Float,
        x: Float,
        y: Float,
        z: Float,
        v: FloatArray,
    ): FloatArray {
        // (cx, cy, cz) = u × v.
        val cx = y * v[2] - z * v[1]
        val cy = z * v[0] - x * v[2]
        val cz = x * v[1] - y * v[0]
        // Example: q = (cos45°, 0, 0, sin45°) turns (1, 0, 0) into (0, 1, 0), a 90° turn about z.
        return floatArrayOf(
            v[0] + 2 * (w * cx + y * cz - z * cy),
            v[1] + 2 * (w * cy + z * cx - x * cz),
            v[2] + 2 * (w * cz + x * cy - y * cx),
        )
    }
}
