package com.lanlalio.poc

import android.content.Context
import android.media.Image
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

// SKELETON
class FaceTracker(
    context: Context,
    private val onResult: (List<NormalizedLandmark>?, frameTimestampNs: Long) -> Unit,
) {
    @Volatile var detectFps = 0f
        private set
    fun process(image: Image, rotationDegrees: Int, timestampOffsetNs: Long) { }
    fun close() { }
}
