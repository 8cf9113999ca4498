package com.lanlalio.poc

import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

// SKELETON: replaced by the renderer's real implementation.
class SeeThroughRenderer(
    private val onSurfaceTexture: (SurfaceTexture) -> Unit,
    private val eyeAt: (frameTimestampNs: Long) -> FloatArray,
) : GLSurfaceView.Renderer {

    class State(
        val size: FloatArray,
        val pos: FloatArray,
        val planeDist: Float,
        val focalNorm: FloatArray,
        val rotation: Int,
        val colorGain: FloatArray,
        val contrast: Float,
        val saturation: Float,
        val photoMode: Boolean = false,
        val depthStrength: Float,
        val depthFocus: Float,
        val depthBlur: Float,
        val cutoutMode: Boolean = false,
        val cutoutDepth: Float = 1f,
    )

    @Volatile var viewRect = floatArrayOf(0f, 0f, 1f, 1f)
    @Volatile var photo: PhotoData? = null
        private set

    fun setPhoto(photo: PhotoData) { this.photo = photo }
    fun setState(state: State?) { }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) { }
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) { }
    override fun onDrawFrame(gl: GL10?) { }
}
