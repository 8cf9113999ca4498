/*
 * Estimates a metric eye position from face landmarks with a pinhole model. The irises' angular
 * separation, set against a known interpupillary distance, gives depth, and each iris is then
 * back-projected at that depth into the camera-relative millimetre frame.
 */
package com.lanlalio.poc

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Turns MediaPipe FaceLandmarker output into a metric 3D eye position in
 * front-camera millimeters: the angular separation of the two irises, set
 * against the inter-pupillary distance (corrected for head yaw), gives the
 * depth, and the iris positions at that depth give x/y.
 */
object EyeEstimator {
    // Face Mesh indices (478-point model with iris landmarks).
    private const val IRIS_A = 468            // first eye's iris
    private const val IRIS_B = 473            // second eye's iris
    private const val EYE_CORNER_A = 33       // first eye's outer corner
    private const val EYE_CORNER_B = 263      // second eye's outer corner

    /**
     * @param landmarks Face Mesh landmarks, normalized over the processed frame
     * @param fx horizontal focal length, in the landmarks' normalized units
     * @param fy vertical focal length, in the landmarks' normalized units
     * @param frontCam front camera position (x, y) in millimeters
     * @param ipdMm inter-pupillary distance in millimeters
     * @param mode 1 = eye with the larger x, 2 = eye with the smaller x, otherwise the midpoint
     * @return [x, y, z] in millimeters, or null if the landmark set is incomplete
     *   or the irises coincide
     */
    fun estimate(
        landmarks: List<NormalizedLandmark>,
        fx: Float, fy: Float, frontCam: Pair<Float, Float>,
        ipdMm: Float, mode: Int,
    ): FloatArray? {
        // The iris indices require the full 478-point landmark set.
        if (landmarks.size < 478) return null
        // Angular separation of the two irises.
        val ia = landmarks[IRIS_A]
        val ib = landmarks[IRIS_B]
        // Dividing normalized offsets by the focal lengths gives the separation at unit distance;
        // a separation of 0.1 with ipdMm = 63 and no yaw gives a depth of 630 mm.
        val irisSeparation = hypot((ia.x() - ib.x()) / fx, (ia.y() - ib.y()) / fy)
        if (irisSeparation <= 1e-4f) return null
        val c1 = landmarks[EYE_CORNER_A]
        val c2 = landmarks[EYE_CORNER_B]
        val dx = c2.x() - c1.x()
        // Yaw narrows the eye-corner span by cos(yaw); clamped to [0.5, 1].
        val cosYaw = (abs(dx) / hypot(dx, c2.z() - c1.z())).coerceIn(0.5f, 1f)
        // Yaw shortens the projected iris span, so the true distance is scaled by cosYaw; this
        // keeps depth from being overestimated when the head turns.
        val depth = ipdMm * cosYaw / irisSeparation
        // Offsets from the frame centre (0.5) are scaled by depth over focal length and subtracted
        // from the camera position, so the image axes point opposite to the output axes.
        val eyes = listOf(ia, ib).map { lm ->
            floatArrayOf(
                frontCam.first - (lm.x() - 0.5f) / fx * depth,
                frontCam.second - (lm.y() - 0.5f) / fy * depth,
                depth,
            )
        }
        // Modes 1 and 2 pick by output x, which is mirrored relative to image x.
        return when (mode) {
            1 -> eyes.maxBy { it[0] }
            2 -> eyes.minBy { it[0] }
            else -> floatArrayOf(
                (eyes[0][0] + eyes[1][0]) / 2f, // midpoint between the eyes
                (eyes[0][1] + eyes[1][1]) / 2f,
                depth,
            )
        }
    }
}
