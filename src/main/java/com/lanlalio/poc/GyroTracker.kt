package com.lanlalio.poc

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 端末姿勢（ゲーム用回転ベクトル：ジャイロ＋加速度、地磁気なし）。
 *
 * orientationAt は画面座標系（x 右・y 上・z 手前）から基準座標系への回転を
 * [w, x, y, z] で返す。直近の履歴を時刻で補間し、最新サンプルより後は最新値を保つ。
 */
class GyroTracker(context: Context) {
    private val sensorManager = context.getSystemService(SensorManager::class.java)
    private val sensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

    val available: Boolean = sensor != null

    // Ring buffer of samples: timestamps (ns, elapsedRealtime base) and device quaternions.
    private val times = LongArray(HISTORY)
    private val quats = Array(HISTORY) { FloatArray(4) }
    private var count = 0
    private var newest = -1

    /** 画面座標系は端末座標系を z 軸まわりに -表示回転だけ回したもの。その回転の四元数。 */
    @Volatile private var displayQuat = Quat.identity()

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val q = FloatArray(4)
            SensorManager.getQuaternionFromVector(q, event.values)
            synchronized(times) {
                newest = (newest + 1) % HISTORY
                times[newest] = event.timestamp
                q.copyInto(quats[newest])
                if (count < HISTORY) count++
            }
        }
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    /** 表示回転（0/90/180/270 度）。ROTATION_90 では画面の x は端末の -y、画面の y は端末の x。 */
    fun setDisplayRotation(degrees: Int) {
        val half = Math.toRadians(-degrees / 2.0)
        displayQuat = floatArrayOf(cos(half).toFloat(), 0f, 0f, sin(half).toFloat())
    }

    fun start() {
        val s = sensor ?: return
        sensorManager.registerListener(listener, s, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        if (sensor != null) sensorManager.unregisterListener(listener)
        synchronized(times) { count = 0; newest = -1 }
    }

    /** [timeNs] 時点の画面の姿勢 [w, x, y, z]。サンプルが無ければ単位四元数。 */
    fun orientationAt(timeNs: Long): FloatArray {
        val device = synchronized(times) {
            if (count == 0) return Quat.identity()
            // Walks back from the newest sample to the pair that brackets timeNs.
            var i = newest
            var k = 1
            while (k < count && times[i] > timeNs) {
                val prev = (i - 1 + HISTORY) % HISTORY
                if (times[prev] <= timeNs) {
                    val t = (timeNs - times[prev]).toFloat() / (times[i] - times[prev])
                    return@synchronized slerp(quats[prev], quats[i], t)
                }
                i = prev
                k++
            }
            // Later than the newest sample (held there) or older than the whole history.
            quats[i].copyOf()
        }
        return multiply(device, displayQuat)
    }

    private fun slerp(a: FloatArray, b: FloatArray, t: Float): FloatArray {
        var dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3]
        // q and -q are the same rotation; flipping b takes the shorter arc.
        val sign = if (dot < 0f) -1f else 1f
        dot *= sign
        val (wa, wb) = if (dot > 0.9995f) {
            (1f - t) to t   // nearly equal: linear blend, normalised below
        } else {
            val th = acos(dot)
            sin((1f - t) * th) / sin(th) to sin(t * th) / sin(th)
        }
        val q = FloatArray(4) { wa * a[it] + wb * sign * b[it] }
        val n = sqrt(q.sumOf { (it * it).toDouble() }).toFloat()
        for (j in 0..3) q[j] /= n
        return q
    }

    /** Hamilton product a ⊗ b: rotating by b, then by a. */
    private fun multiply(a: FloatArray, b: FloatArray) = floatArrayOf(
        a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
        a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
        a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
        a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0],
    )

    private companion object {
        /** 約 0.6〜1 秒分（50〜200 Hz）。 */
        const val HISTORY = 128
    }
}
