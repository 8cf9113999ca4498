package com.lanlalio.poc

import android.os.SystemClock

/** Detections per second, measured over windows of at least 1 s (MarkerTracker, FaceTracker). */
class DetectRate {
    private var resultCount = 0
    private var fpsWindowStart = SystemClock.uptimeMillis()

    @Volatile var fps = 0f
        private set

    /** Counts one finished detection. */
    fun noteResult() {
        resultCount++
        val now = SystemClock.uptimeMillis()
        val dt = now - fpsWindowStart
        // Example: 12 results over 1200 ms gives 10 fps.
        if (dt >= 1000) {
            fps = resultCount * 1000f / dt
            resultCount = 0
            fpsWindowStart = now
        }
    }
}
