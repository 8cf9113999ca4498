package com.lanlalio.poc

import android.hardware.camera2.CameraManager
import android.util.Size

// SKELETON
class CamInfo(val sensorOrientation: Int) {
    fun focalNorm(size: Size, rotationDegrees: Int): Pair<Float, Float> = error("skeleton")
    companion object {
        fun of(cameraManager: CameraManager, id: String): CamInfo = error("skeleton")
        fun chooseSize(sizes: Array<Size>, longSide: Int): Size = error("skeleton")
    }
}
