package com.lanlalio.poc

import android.content.Context
import android.graphics.Bitmap
import java.io.Closeable

// SKELETON
class DepthEstimator(context: Context) : Closeable {
    fun estimate(bitmap: Bitmap): DepthMap = error("skeleton")
    override fun close() { }
}
