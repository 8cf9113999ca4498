package com.lanlalio.poc

import android.app.WallpaperManager
import android.hardware.display.DisplayManager
import android.opengl.GLSurfaceView
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.Display
import android.view.SurfaceHolder
import android.view.WindowManager

/**
 * Live-wallpaper host for [SeeThroughCore]: the core's GL renderer draws into
 * this wallpaper's surface, following the saved calibration.
 */
class SeeThroughWallpaperService : WallpaperService() {

    override fun onCreateEngine(): Engine = SeeThroughEngine()

    /**
     * A static wallpaper has no wallpaperInfo, so this returns false rather than throwing.
     */
    private fun isOurWallpaperActive(): Boolean =
        WallpaperManager.getInstance(this).wallpaperInfo?.serviceName == SeeThroughWallpaperService::class.java.name

    inner class SeeThroughEngine : Engine() {
        private lateinit var core: SeeThroughCore
        private lateinit var glView: WallpaperGLView

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // no touch handling here — the wallpaper stays locked at the saved calibration
            setTouchEventsEnabled(false)
            // followSavedParams keeps the core on the stored calibration instead of live
            // adjustments.
            core = SeeThroughCore(this@SeeThroughWallpaperService).apply {
                followSavedParams = true
            }
            // Configure before the GL view exists, so the renderer starts with real bounds and
            // densities.
            configure()
            glView = WallpaperGLView().apply {
                setEGLContextClientVersion(2)
                setPreserveEGLContextOnPause(true) // keep GL resources across pause
                setRenderer(core.renderer)
                renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            }
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            Log.i(TAG, "wallpaper surface ${width}x${height} preview=$isPreview")
            // reconfigure from the current window bounds
            configure()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            Log.i(TAG, "wallpaper visible=$visible")
            if (visible) {
                configure()
                // bring the camera service back if the core needs the camera
                if (core.needsCamera()) {
                    try {
                        // A failure to start the service is only logged; the GL view and core
                        // still resume below.
                        CameraForegroundService.startIfStopped(this@SeeThroughWallpaperService)
                    } catch (e: Exception) {
                        Log.w(TAG, "cannot start camera service from wallpaper", e)
                    }
                }
                // Resume GL before starting the core, and stop the core before pausing GL, so the
                // core never runs without a live GL thread.
                glView.onResume()
                core.start()
            } else {
                core.stop()
                glView.onPause()
            }
        }

        override fun onDestroy() {
            // only stop the camera service when this is no longer the active wallpaper
            if (!isOurWallpaperActive()) {
                CameraForegroundService.stop(this@SeeThroughWallpaperService)
            }
            core.release()
            glView.destroy()
            super.onDestroy()
        }

        private fun configure() {
            // Read the real window bounds and display metrics through a wallpaper
            // window context on the default display.
            val display = getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)
            val ctx = createDisplayContext(display)
                .createWindowContext(WindowManager.LayoutParams.TYPE_WALLPAPER, null)
            val bounds = ctx.getSystemService(WindowManager::class.java).currentWindowMetrics.bounds
            val dm = ctx.resources.displayMetrics
            val areaW = bounds.width()
            val areaH = bounds.height()
            // Display.rotation is one of 0..3, so this passes 0, 90, 180 or 270 degrees.
            core.configure(areaW, areaH, dm.xdpi, dm.ydpi, 90 * display.rotation)
            Log.i(TAG, "wallpaper configured ${areaW}x${areaH} calibrated=${core.params.calibrated}")
        }

        /** GLSurfaceView that renders into the engine's surface holder. */
        inner class WallpaperGLView : GLSurfaceView(this@SeeThroughWallpaperService) {
            /**
             * Hands GLSurfaceView the wallpaper's surface instead of its own, since this view is
             * never attached to a window.
             */
            override fun getHolder(): SurfaceHolder = this@SeeThroughEngine.surfaceHolder
            /**
             * The view is never attached, so detaching it by hand is what ends its GL thread.
             */
            fun destroy() { onDetachedFromWindow() }
        }
    }

    companion object {
        private const val TAG = "SeeThrough"
    }
}
