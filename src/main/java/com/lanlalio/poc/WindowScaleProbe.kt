package com.lanlalio.poc

import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.window.TrustedPresentationThresholds
import androidx.annotation.RequiresApi
import java.util.concurrent.Executor
import java.util.function.Consumer

/**
 * Probes the effective scale of a window.
 *
 * On API 35+ it uses [WindowManager.registerTrustedPresentationListener] with a
 * ladder of thresholds, one per scale step, and reports an estimated scale from
 * the highest step that is still presented.
 */
class WindowScaleProbe(
    private val windowManager: WindowManager,
    private val onScale: (Float) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executor { r -> mainHandler.post(r) } // in-order callbacks on main
    private val listeners = mutableListOf<Consumer<Boolean>>()
    /**
     * presented[i] tracks SCALES[i]. Every entry is reset to false on each start.
     */
    private val presented = BooleanArray(SCALES.size)

    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM

    fun start(window: IBinder) {
        // Registered listeners mean a probe is already running, so a second start is ignored.
        if (!supported || listeners.isNotEmpty()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            startApi35(window)
        }
    }

    fun stop() {
        if (!supported) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            stopApi35()
        }
    }

    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    private fun startApi35(window: IBinder) {
        presented.fill(false)
        for ((i, scale) in SCALES.withIndex()) {
            val listener = Consumer<Boolean> { inPresentation ->
                presented[i] = inPresentation
                report()
            }
            // minimum fraction rendered for this scale step
            val threshold = (scale * scale * scale * scale).coerceAtMost(1f)
            val thresholds = TrustedPresentationThresholds(MIN_ALPHA, threshold, STABILITY_MS)
            try {
                windowManager.registerTrustedPresentationListener(
                    window,
                    thresholds,
                    executor,
                    listener,
                )
                listeners.add(listener)
            } catch (e: Exception) {
                Log.w(TAG, "registerTrustedPresentationListener failed", e)
                // Later steps stay unregistered. Only the lower steps can then report, so the
                // estimate is capped at the last registered step.
                break
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    private fun stopApi35() {
        listeners.forEach { runCatching { windowManager.unregisterTrustedPresentationListener(it) } }
        listeners.clear()
    }

    /** On each presentation change: reports the highest presented step, taken
     *  midway to the next step (1.0 when the last step is presented). */
    private fun report() {
        // No presented step means no report, and the previous estimate stands.
        val i = presented.lastIndexOf(true) // highest presented index
        if (i < 0) return
        // If 0.50 is the highest presented step, this reports (0.50 + 0.51) / 2 = 0.505.
        val scale = if (i + 1 < SCALES.size) (SCALES[i] + SCALES[i + 1]) / 2f else 1.0f
        onScale(scale)
    }

    companion object {
        private const val TAG = "WindowScaleProbe"
        // scale steps 0.20 up to 1.00 in 0.01 increments
        private val SCALES = (20..100).map { it / 100f }
        // minimum alpha at which the window counts as presented
        private const val MIN_ALPHA = 0.01f
        // stability time in ms before a presentation change is reported
        private const val STABILITY_MS = 1
    }
}
