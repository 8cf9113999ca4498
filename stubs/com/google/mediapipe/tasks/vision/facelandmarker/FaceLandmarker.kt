// SKELETON
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) : AutoCloseable {
    class FaceLandmarkerOptions private constructor(val numFaces: Int) {
        class Builder {
            private var numFaces = 1
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setNumFaces(n: Int) = apply { numFaces = n }
            fun build() = FaceLandmarkerOptions(numFaces)
        }
        companion object { @JvmStatic fun builder() = Builder() }
    }
    class FaceLandmarkerResult(private val faces: List<List<NormalizedLandmark>>) {
        fun faceLandmarks(): List<List<NormalizedLandmark>> = faces
    }
    fun detect(image: MPImage): FaceLandmarkerResult = FaceLandmarkerResult(emptyList())
    override fun close() {}
    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
    }
}
