package com.lanlalio.poc

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker

/**
 * Find the eyes in a photo and read their depth from the depth map, using MediaPipe FaceLandmarker.
 */
object PhotoEyes {
    /**
     * Two landmark index pairs, one pair of corners per eye.
     */
    private val EYE_CORNERS = listOf(33 to 133, 362 to 263)

    /** Most faces detected; the largest of them is used. */
    private const val MAX_FACES = 5
    private const val TAG = "PhotoEyes"

    /**
     * Returns null when detection throws or finds no face. Otherwise it returns the mean depth of
     * the two eye midpoints.
     */
    fun focusDepth(context: Context, photo: Bitmap, depth: DepthMap): Float? {
        val faces = try {
            val options = FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(BaseOptions.builder().setModelAssetPath("face_landmarker.task").build())
                .setRunningMode(RunningMode.IMAGE)
                .setNumFaces(MAX_FACES)
                .build()
            // A landmarker is built for each call and closed after one detection.
            FaceLandmarker.createFromOptions(context, options).use {
                it.detect(BitmapImageBuilder(photo).build()).faceLandmarks()
            }
        } catch (e: Exception) {
            // Any failure, including a missing model asset, is treated like finding no face.
            Log.w(TAG, "face detection failed", e); return null
        }
        // Largest face by landmark bounding box.
        val face = faces.maxByOrNull { area(it) } ?: return null
        // Average depth at the midpoints of both eyes' corners.
        return EYE_CORNERS.map { (a, b) ->
            depth.sample((face[a].x() + face[b].x()) / 2, (face[a].y() + face[b].y()) / 2)
        }.average().toFloat()
    }

    /**
     * The area is in normalized coordinates, so it measures a face's share of the image.
     */
    private fun area(f: List<NormalizedLandmark>): Float =
        (f.maxOf { it.x() } - f.minOf { it.x() }) * (f.maxOf { it.y() } - f.minOf { it.y() })
}
