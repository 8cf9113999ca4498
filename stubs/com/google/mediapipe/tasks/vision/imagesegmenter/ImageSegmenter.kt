// Stand-in for MediaPipe's ImageSegmenter (com.google.mediapipe:tasks-vision), which no registry
// here serves, and for its selfie model. Called members only. Its one confidence mask is a
// background confidence computed from the image itself: how close each pixel's colour is to the
// colour of the image's border, so a person on a plain background is found.
package com.google.mediapipe.tasks.vision.imagesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import kotlin.math.sqrt

class ImageSegmenter private constructor() : AutoCloseable {

    class ImageSegmenterOptions private constructor() {
        class Builder {
            fun setBaseOptions(options: BaseOptions) = this
            fun setRunningMode(mode: RunningMode) = this
            fun setOutputConfidenceMasks(v: Boolean) = this
            fun setOutputCategoryMask(v: Boolean) = this
            fun build() = ImageSegmenterOptions()
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    class ImageSegmenterResult(private val masks: List<MPImage>) {
        fun confidenceMasks(): Optional<List<MPImage>> = Optional.of(masks)
    }

    /** One float mask, the input's size: 1 where a pixel has the border's colour, 0 far from it. */
    fun segment(image: MPImage): ImageSegmenterResult {
        val bitmap = requireNotNull(image.bitmap) { "image holds no bitmap" }
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        // The border's colour: the median of each channel over the outermost pixels.
        val border = (0 until w * h).filter { i ->
            val x = i % w
            val y = i / w
            x == 0 || y == 0 || x == w - 1 || y == h - 1
        }
        val ref = IntArray(3) { c ->
            border.map { pixels[it] shr (16 - c * 8) and 0xFF }.sorted()[border.size / 2]
        }

        val mask = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
        for (px in pixels) {
            var d2 = 0f
            repeat(3) { c ->
                val d = (px shr (16 - c * 8) and 0xFF) - ref[c].toFloat()
                d2 += d * d
            }
            // Soft step: background up to NEAR colour distance, none beyond FAR.
            val t = ((sqrt(d2) - NEAR) / (FAR - NEAR)).coerceIn(0f, 1f)
            mask.putFloat(1f - t * t * (3f - 2f * t))
        }
        mask.rewind()
        return ImageSegmenterResult(listOf(MPImage(w, h, null, mask)))
    }

    override fun close() {}

    companion object {
        // Colour distances (0..441 over RGB) where the background confidence starts and ends.
        private const val NEAR = 24f
        private const val FAR = 64f

        @JvmStatic
        fun createFromOptions(context: Context, options: ImageSegmenterOptions) = ImageSegmenter()
    }
}
