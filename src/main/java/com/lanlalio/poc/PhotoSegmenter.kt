/*
 * Runs a MediaPipe segmenter on a copy of the photo shrunk to at most 512 pixels on its longest
 * side, turns the first confidence mask into person confidence, and resamples it onto the caller's
 * width × height grid. The segmenter is built and closed within each call. The result is null if
 * segmentation throws or if too few mask pixels are confidently person.
 */
package com.lanlalio.poc

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * Segments the person in the photo with MediaPipe's selfie_multiclass model.
 * Returns null when the detected person area is too small.
 */
object PhotoSegmenter {

    private const val TAG = "PhotoSegmenter"

    private const val MODEL = "selfie_multiclass_256x256.tflite"

    // Longest side of the image passed to the segmenter.
    private const val INPUT_SIZE = 512

    /**
     * Minimum fraction of mask values above 0.5, so 0.005 means 0.5% of pixels.
     */
    private const val MIN_AREA = 0.005f

    fun personMask(
        context: Context,
        photo: Bitmap,
        width: Int,
        height: Int,
    ): DepthMap? {
        // A 4000×3000 photo gives scale 0.128 and a 512×384 input; photos already within 512 are
        // passed unscaled, never enlarged.
        val scale = INPUT_SIZE.toFloat() / maxOf(photo.width, photo.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                photo,
                maxOf(1, (photo.width * scale).roundToInt()),
                maxOf(1, (photo.height * scale).roundToInt()),
                true,
            )
        } else {
            photo
        }

        val person = try {
            ImageSegmenter.createFromOptions(
                context,
                ImageSegmenter.ImageSegmenterOptions.builder()
                    .setBaseOptions(
                        BaseOptions.builder().setModelAssetPath(MODEL).build(),
                    ).setRunningMode(RunningMode.IMAGE)
                    .setOutputConfidenceMasks(true)
                    .setOutputCategoryMask(false)
                    .build(),
            ).use { segmenter ->
                val masks = segmenter.segment(BitmapImageBuilder(scaled).build())
                    .confidenceMasks().get()
                val mask = masks[0]
                val buffer = ByteBufferExtractor.extract(mask)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer()
                // Person confidence is the complement of the first mask.
                val values = FloatArray(mask.width * mask.height) { i ->
                    (1f - buffer.get(i)).coerceIn(0f, 1f)
                }
                // The values have already been copied into the array, so the native masks can be
                // released here.
                for (image in masks) {
                    image.close()
                }
                DepthMap(mask.width, mask.height, values)
            }
        } catch (e: Exception) {
            Log.w(TAG, "segmentation failed", e)
            return null
        } finally {
            // Only a bitmap made by this method is recycled, leaving the caller's photo usable;
            // this runs on both success and failure.
            if (scaled !== photo) {
                scaled.recycle()
            }
        }

        // For a 256×256 mask (65536 values), at least 328 values must exceed 0.5 to pass MIN_AREA.
        val area = person.values.count { it > 0.5f }.toFloat() / person.values.size
        Log.i(TAG, "person area ${"%.3f".format(area)}")
        if (area < MIN_AREA) {
            return null
        }
        // Each output pixel samples at its center in normalized coordinates, e.g. x = 0 with width
        // 4 gives u = 0.125.
        val values = FloatArray(width * height) { i ->
            val u = (i % width + 0.5f) / width
            val v = (i / width + 0.5f) / height
            person.sample(u, v)
        }
        return DepthMap(width, height, values)
    }
}
