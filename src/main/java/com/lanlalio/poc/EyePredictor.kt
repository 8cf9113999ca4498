/*
 * Smooths and extrapolates eye positions with one independent two-state Kalman filter per axis.
 * update() takes timestamped measurements and reinitializes on the first one, after reset(), or on
 * a gap or non-increasing timestamp; otherwise it predicts and corrects each axis, then folds the
 * change in the delivered position into a decaying offset. positionAt() reads the same state,
 * optionally extrapolated, plus that offset, and both methods hold the instance lock. Measurement
 * timestamps are compared directly with SystemClock.elapsedRealtimeNanos(), so they must share its
 * time base.
 */
package com.lanlalio.poc

import android.os.SystemClock
import android.util.Log
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Constant-velocity Kalman filter over the three eye-position axes, with
 * optional prediction ahead of the latest measurement.
 * - Adaptive process noise: accel intensity scales with estimated speed; the
 *   10..30 gate (speed in noise SDs per second) decides only how much
 *   prediction is applied — the filter always estimates.
 * - Dropped frames: after a >300 ms gap the filter re-initializes and
 *   prediction is off; predictions are capped 150 ms ahead.
 * - Output smoothness: each measurement update would jump the delivered
 *   position; the jump is subtracted from a decaying offset instead (~50 ms),
 *   keeping covariance math based on the raw filter state.
 * Health is logged every 5 s: detection rate, latency, and the innovation
 * (predicted-vs-measured residual) while nearly still.
 */
class EyePredictor {
    private class Axis {
        var x = 0.0; var v = 0.0
        var p00 = 0.0; var p01 = 0.0; var p11 = 0.0   // symmetric 2x2 covariance
        var offset = 0.0                               // decaying smoothness blend
    }

    private val axes = Array(3) { Axis() }
    /**
     * Timestamp of the last accepted measurement; 0 marks an uninitialized filter.
     */
    private var lastTimeNs = 0L
    /**
     * Clock time at which every axis offset was last set; pendingOffset decays from this moment.
     */
    private var blendTimeNs = 0L

    // --- Monitoring (access under the instance lock; logged only) ---
    private var statStartMs = 0L
    private var statCount = 0
    private var statLatencyMs = 0.0
    private var statQuietInnovation = 0.0
    private var statQuietCount = 0

    /** Drop the filter state; the next update re-initializes around measurements. */
    @Synchronized
    fun reset() {
        // Clearing only the timestamp is enough: positionAt returns null, and the next update
        // takes the reinitializing branch, overwriting every axis.
        lastTimeNs = 0L
    }

    // Remaining smoothness jump of one axis, decayed to the calling moment.
    private fun pendingOffset(a: Axis, nowNs: Long): Double =
        a.offset * exp(-(nowNs - blendTimeNs) * 1e-9 / BLEND_SEC)

    @Synchronized
    fun update(measured: FloatArray, timeNs: Long, bandwidthHz: Float, predict: Boolean) {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val dt = (timeNs - lastTimeNs) * 1e-9
        if (lastTimeNs == 0L || dt <= 0.0 || dt > LOST_SEC) {
            for (i in 0..2) {
                val axis = axes[i]
                axis.x = measured[i].toDouble(); axis.v = 0.0
                val r = NOISE[i] * NOISE[i]
                // Position starts with the measurement variance and velocity with a 100 mm/s SD,
                // so the first updates lean heavily on the measurements.
                axis.p00 = r; axis.p01 = 0.0; axis.p11 = INITIAL_SPEED * INITIAL_SPEED
                axis.offset = 0.0
            }
            lastTimeNs = timeNs
            blendTimeNs = nowNs
            return
        }
        // Position shown "now", before correcting (predicted when gated).
        val before = estimate(nowNs, predict)
        lastTimeNs = timeNs
        var quiet = true
        var quietInnovation = 0.0
        for (i in 0..2) {
            val a = axes[i]
            val r = NOISE[i] * NOISE[i]
            // Depth gets half the bandwidth of the image axes.
            val bw = if (i == 2) bandwidthHz * 0.5 else bandwidthHz.toDouble()
            // Speed uses the velocity from before this update, in noise SDs per second; 30 mm/s on
            // x gives a speed of 20.
            val speed = abs(a.v) / NOISE[i]
            // With 1 Hz bandwidth on x, (2π)^4 · 2.25 ≈ 3507; a higher bandwidth adds process
            // noise, so the filter follows measurements more closely.
            val sigmaAccel = (bw * 2 * PI).pow(4) * r
            // Adaptive accel noise: grows with the speed relative to the measurement noise.
            val accelPsd = sigmaAccel * (1 + (speed * SPEED_GAIN).pow(2))
            // Predict.
            a.x += a.v * dt
            // Covariance is propagated through the constant-velocity transition and then grown by
            // white-acceleration noise; at speed 20, the factor 1 + (20·0.05)² doubles that noise.
            val p00 = a.p00 + 2 * dt * a.p01 + dt * dt * a.p11
            val p01 = a.p01 + dt * a.p11
            val p11 = a.p11
            val q00 = accelPsd * dt * dt * dt / 3
            val q01 = accelPsd * dt * dt / 2
            val q11 = accelPsd * dt
            val np00 = p00 + q00; val np01 = p01 + q01; val np11 = p11 + q11
            // Update.
            val s = np00 + r
            // Only position is measured, so the gains come from the first covariance column, and y
            // is the innovation.
            val k0 = np00 / s; val k1 = np01 / s
            val y = measured[i] - a.x
            a.x += k0 * y; a.v += k1 * y
            a.p00 = np00 * (1 - k0)
            a.p01 = np01 * (1 - k0)
            a.p11 = np11 - k1 * np01
            // Innovation statistics use only x and y, and an update counts as quiet only when both
            // of those axes move below GATE_LOW.
            if (i < 2) {
                if (speed < GATE_LOW) quietInnovation += y * y
                else quiet = false
            }
        }
        if (quiet) statQuietInnovation += quietInnovation
        // Absorb the correction into the decaying offset so the delivered
        // position continues smoothly from where it stood.
        val after = estimate(nowNs, predict)
        for (i in 0..2) {
            val a = axes[i]
            // Setting the offset to the leftover old offset plus before − after makes estimate
            // plus offset equal before at nowNs, so the correction then fades in over BLEND_SEC.
            a.offset = pendingOffset(a, nowNs) + before[i] - after[i]
        }
        blendTimeNs = nowNs
        recordMeasurement(timeNs, quiet)
    }

    /** Filter position at [timeNs] (extrapolated when predicting) plus the
     *  decaying smoothness offset; null before the first measurement. */
    @Synchronized
    fun positionAt(timeNs: Long, predict: Boolean): FloatArray? {
        if (lastTimeNs == 0L) return null
        val nowNs = SystemClock.elapsedRealtimeNanos()
        // The state is extrapolated to the requested time, while the offset is decayed to the
        // current clock.
        val before = estimate(timeNs, predict)
        return FloatArray(3) {
            (before[it] + pendingOffset(axes[it], nowNs)).toFloat()
        }
    }

    private fun estimate(timeNs: Long, predict: Boolean): DoubleArray {
        // Requests earlier than the last measurement get no backward extrapolation, and forward
        // extrapolation reaches at most 150 ms.
        val dt = ((timeNs - lastTimeNs) * 1e-9).coerceIn(0.0, MAX_AHEAD_SEC)
        val lost = (timeNs - lastTimeNs) * 1e-9 > LOST_SEC
        return DoubleArray(3) { i ->
            val a = axes[i]
            // Ramps prediction in with speed: 10 SDs/s or less gives 0, 20 gives 0.5, and 30 or
            // more gives 1.
            val gate = ((abs(a.v) / NOISE[i] - GATE_LOW) / (GATE_HIGH - GATE_LOW)).coerceIn(0.0, 1.0)
            a.x + if (predict && !lost) a.v * dt * gate else 0.0
        }
    }

    /** Once per filter update; logs every STAT_INTERVAL_MS. */
    private fun recordMeasurement(measureTimeNs: Long, quiet: Boolean) {
        val nowMs = SystemClock.elapsedRealtime()
        if (statStartMs == 0L) statStartMs = nowMs
        statCount++
        statLatencyMs += (SystemClock.elapsedRealtimeNanos() - measureTimeNs) * 1e-6
        if (quiet) statQuietCount++
        if (nowMs - statStartMs >= STAT_INTERVAL_MS) {
            // Rate is updates per second over the window; when the window held no quiet update,
            // the innovation prints as NaN.
            val rate = statCount * 1000.0 / (nowMs - statStartMs)
            val rms = if (statQuietCount > 0)
                sqrt(statQuietInnovation / (statQuietCount * 2)) else Double.NaN
            Log.i(
                TAG, "rate %.1f/s, detection latency %.0f ms, still innovation %.2f mm (%d samples)".format(
                    rate, statLatencyMs / statCount, rms, statQuietCount,
                )
            )
            statStartMs = nowMs
            statCount = 0
            statLatencyMs = 0.0
            statQuietInnovation = 0.0
            statQuietCount = 0
        }
    }

    private companion object {
        const val TAG = "EyePredictor"
        // Measurement noise SD in mm per axis (x, y, z).
        val NOISE = doubleArrayOf(1.5, 3.0, 8.0)
        /**
         * Offsets fall to 1/e in 50 ms; after 100 ms, about 13.5% of a jump remains.
         */
        const val BLEND_SEC = 0.05
        // Accel noise grows with (speed / noise · SPEED_GAIN)².
        const val SPEED_GAIN = 0.05
        const val GATE_LOW = 10.0    // prediction off below this speed [noise SDs per second]
        const val GATE_HIGH = 30.0   // full constant-velocity prediction above [noise SDs per second]
        // Cap on how far ahead a prediction reaches.
        const val MAX_AHEAD_SEC = 0.15
        const val LOST_SEC = 0.3     // gap after which the filter re-initializes and stops extrapolating
        const val INITIAL_SPEED = 100.0   // initial velocity SD [mm/s]
        const val STAT_INTERVAL_MS = 5000L
    }
}
