/*
 * The host's part, not app code: what a phone gives the app and Robolectric does not by itself.
 * Stand-in back and front cameras, a rotation-vector sensor, the camera permission, a paused
 * Choreographer (MainActivity re-posts a frame callback every frame, which an auto-advancing clock
 * would run forever), the GL thread's calls into the renderer, which Robolectric never makes, and
 * the system's side of a wallpaper engine.
 */
package com.lanlalio.poc

import android.Manifest
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.service.wallpaper.WallpaperService
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.util.concurrent.TimeUnit

object HostDevice {

    /**
     * Cameras, sensor and permission as a phone has them, in a fresh process: Params' per-process
     * cache, which Robolectric keeps from one test to the next, is emptied. Call before the app
     * starts.
     */
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        (Params::class.java.getDeclaredField("instances").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        Params::class.java.getDeclaredField("sharedValues").apply { isAccessible = true }.set(null, null)
        ShadowChoreographer.setPaused(true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
        cameras.addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90, 5.4f))
        cameras.addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270, 2.7f))
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
    }

    private fun camera(facing: Int, orientation: Int, focalMm: Float): CameraCharacteristics =
        ShadowCameraCharacteristics.newCameraCharacteristics().also { c ->
            val s = shadowOf(c)
            s.set(CameraCharacteristics.LENS_FACING, facing)
            s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
            s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focalMm))
            s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
            s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
                CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                arrayOf(Range(15, 30), Range(30, 30)))
            s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
            s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.YUV_420_888, Size(640, 480))
                    .addOutputSize(ImageFormat.YUV_420_888, Size(1280, 960))
                    .addOutputSize(Size(1920, 1440))
                    .addOutputSize(Size(1280, 960))
                    .build())
        }

    /** Creates and resumes MainActivity, then runs the GL thread's first calls. */
    fun launchMain(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val root = controller.get().window.decorView
        startGl(core(controller.get()).renderer, root.width, root.height)
        return controller
    }

    /** The app's core, which MainActivity keeps to itself. */
    fun core(activity: MainActivity): SeeThroughCore =
        MainActivity::class.java.getDeclaredField("core").apply { isAccessible = true }
            .get(activity) as SeeThroughCore

    /** The GL thread's calls into the renderer, on a thread of their own as on a phone. */
    fun startGl(renderer: SeeThroughRenderer, width: Int, height: Int) {
        gl { renderer.onSurfaceCreated(null, null); renderer.onSurfaceChanged(null, width, height) }
        frames(renderer, 1)
    }

    /**
     * Starts a wallpaper engine as the system would for the home screen (not a preview): attached
     * to a connection record, then created with its surface, sized and made visible.
     */
    fun startEngine(service: WallpaperService, width: Int, height: Int): WallpaperService.Engine {
        val engine = service.onCreateEngine()
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null)
        val connection = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe,
            Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper",
                false, WallpaperService::class.java.classLoader))
        WallpaperService.Engine::class.java.getDeclaredField("mIWallpaperEngine")
            .apply { isAccessible = true }.set(engine, connection)
        engine.onCreate(engine.surfaceHolder)
        engine.onSurfaceChanged(engine.surfaceHolder, 0, width, height)
        engine.onVisibilityChanged(true)
        return engine
    }

    /** TextViews in the view tree, shown or not. */
    fun texts(v: View): List<TextView> =
        if (v is TextView) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    /** Lets [ms] of time pass on the main thread, drawing a frame for each 16 ms of it. */
    fun run(renderer: SeeThroughRenderer?, ms: Long) {
        repeat((ms / 16).toInt()) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (renderer != null) frames(renderer, 1)
        }
    }

    private fun frames(renderer: SeeThroughRenderer, n: Int) = gl { repeat(n) { renderer.onDrawFrame(null) } }

    private fun gl(block: () -> Unit) {
        var failure: Throwable? = null
        Thread({ try { block() } catch (t: Throwable) { failure = t } }, "GLThread").apply { start(); join() }
        failure?.let { throw it }
    }
}
