// Stand-in for MediaPipe's landmark container (com.google.mediapipe:tasks-vision), which no
// registry here serves; called members only.
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark(private val x: Float, private val y: Float, private val z: Float) {
    fun x(): Float = x
    fun y(): Float = y
    fun z(): Float = z

    companion object {
        @JvmStatic
        fun create(x: Float, y: Float, z: Float) = NormalizedLandmark(x, y, z)
    }
}
