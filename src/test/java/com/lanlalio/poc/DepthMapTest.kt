package com.lanlalio.poc

import org.junit.Assert.assertEquals
import org.junit.Test

class DepthMapTest {
    // 2x2: top row 0, 1; bottom row 2, 3.
    private val map = DepthMap(2, 2, floatArrayOf(0f, 1f, 2f, 3f))

    @Test fun sampleIsExactAtCentresBilinearBetweenAndClampedOutside() {
        assertEquals(0f, map.sample(0.25f, 0.25f), 1e-6f)
        assertEquals(3f, map.sample(0.75f, 0.75f), 1e-6f)
        assertEquals(1.5f, map.sample(0.5f, 0.5f), 1e-6f)
        assertEquals(0.5f, map.sample(0.5f, 0.25f), 1e-6f)
        // Beyond the outer centres, and beyond 0..1, the edge pixels hold.
        assertEquals(0f, map.sample(0f, 0f), 1e-6f)
        assertEquals(3f, map.sample(1.5f, 1f), 1e-6f)
        assertEquals(2.5f, map.sample(0.5f, 1f), 1e-6f)
        assertEquals(2f, map.sample(-1f, 0.9f), 1e-6f)
    }
}
