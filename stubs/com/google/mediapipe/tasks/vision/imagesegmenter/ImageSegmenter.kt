// SKELETON
package com.google.mediapipe.tasks.vision.imagesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.util.Optional

class ImageSegmenter private constructor() : AutoCloseable {
    class ImageSegmenterOptions private constructor() {
        class Builder {
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setOutputConfidenceMasks(v: Boolean) = this
            fun setOutputCategoryMask(v: Boolean) = this
            fun build() = ImageSegmenterOptions()
        }
        companion object { @JvmStatic fun builder() = Builder() }
    }
    class ImageSegmenterResult(private val masks: List<MPImage>) {
        fun confidenceMasks(): Optional<List<MPImage>> = Optional.of(masks)
    }
    fun segment(image: MPImage): ImageSegmenterResult = error("skeleton")
    override fun close() {}
    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: ImageSegmenterOptions) = ImageSegmenter()
    }
}
