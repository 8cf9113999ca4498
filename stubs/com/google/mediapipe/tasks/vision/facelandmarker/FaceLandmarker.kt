// Stand-in for MediaPipe's FaceLandmarker (com.google.mediapipe:tasks-vision), which no registry
// here serves, nor its face_landmarker.task model: this plain stand-in finds no face. Called
// members only.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.core.OutputHandler
import com.google.mediapipe.tasks.vision.core.RunningMode

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) : AutoCloseable {
    class FaceLandmarkerOptions private constructor(
        val numFaces: Int,
        val runningMode: RunningMode,
        val resultListener: OutputHandler.ResultListener<FaceLandmarkerResult, MPImage>?,
        val errorListener: ErrorListener?,
    ) {
        class Builder {
            private var numFaces = 1
            private var mode = RunningMode.IMAGE
            private var resultListener: OutputHandler.ResultListener<FaceLandmarkerResult, MPImage>? = null
            private var errorListener: ErrorListener? = null
            /**
             * Ignored here, so no model is loaded; MediaPipe's FaceLandmarker loads its model from
             * these options.
             */
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = apply { this.mode = mode }
            fun setNumFaces(n: Int) = apply { numFaces = n }
            /** LIVE_STREAM only: where detectAsync's results go. */
            fun setResultListener(l: OutputHandler.ResultListener<FaceLandmarkerResult, MPImage>) =
                apply { resultListener = l }
            fun setErrorListener(l: ErrorListener) = apply { errorListener = l }
            fun build() = FaceLandmarkerOptions(numFaces, mode, resultListener, errorListener)
        }
        companion object { @JvmStatic fun builder() = Builder() }
    }

    class FaceLandmarkerResult(
        private val faces: List<List<NormalizedLandmark>>,
        private val timestampMs: Long,
    ) {
        /** One list of landmarks per face found. */
        fun faceLandmarks(): List<List<NormalizedLandmark>> = faces
        fun timestampMs(): Long = timestampMs
    }

    /** IMAGE mode. */
    fun detect(image: MPImage): FaceLandmarkerResult {
        check(options.runningMode == RunningMode.IMAGE) { "detect needs IMAGE mode" }
        // Always empty here; the real detect returns landmarks for each face found.
        return FaceLandmarkerResult(emptyList(), 0L)
    }

    /** LIVE_STREAM mode: the result goes to the result listener (here at once). */
    fun detectAsync(image: MPImage, timestampMs: Long) {
        check(options.runningMode == RunningMode.LIVE_STREAM) { "detectAsync needs LIVE_STREAM mode" }
        // Called synchronously on the calling thread here; MediaPipe delivers live-stream results
        // asynchronously.
        options.resultListener?.run(FaceLandmarkerResult(emptyList(), timestampMs), image)
    }

    override fun close() {}

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)
    }
}
