package com.lanlalio.poc

import android.content.Context

// SKELETON
class GyroTracker(context: Context) {
    val available: Boolean = false
    fun setDisplayRotation(degrees: Int) { }
    fun start() { }
    fun stop() { }
    fun orientationAt(timeNs: Long): FloatArray = Quat.identity()
}
