/*
 * Tests GyroTracker against Robolectric's SensorManager. With no game rotation vector sensor, it
 * reports itself unavailable and gives the identity orientation. With the sensor, start registers
 * a listener, events are stored as timestamped quaternions, and orientationAt interpolates between
 * them. It holds the newest sample after the last one and the oldest before the first.
 * setDisplayRotation turns the result into the screen's frame, and stop removes the listener. xAt
 * compares rotated vectors rather than quaternions, so two quaternions of opposite sign give the
 * same result.
 */
package com.lanlalio.poc

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class GyroTrackerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val sm = context.getSystemService(SensorManager::class.java)
    /**
     * The screen's x axis as a unit vector, rotated by xAt.
     */
    private val x = floatArrayOf(1f, 0f, 0f)

    /** Where the screen's x axis points in the world at [t]. */
    private fun GyroTracker.xAt(t: Long) = Quat.rotate(orientationAt(t), x)

    @Test fun noSensorGivesIdentity() {
        // No sensor is added in this test, so the tracker finds none.
        val g = GyroTracker(context)
        assertFalse(g.available)
        g.start()
        assertArrayEquals(Quat.identity(), g.orientationAt(1L), 0f)
    }

    @Test fun interpolatesSamplesAndTurnsByDisplayRotation() {
        val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_GAME_ROTATION_VECTOR).build()
        shadowOf(sm).addSensor(sensor)
        val g = GyroTracker(context)
        assertTrue(g.available)
        g.start()
        // Started, but with no event yet, the identity still holds.
        assertArrayEquals(Quat.identity(), g.orientationAt(1L), 0f)
        // The device turned about z: 0 degrees at 1 s, 90 degrees at 2 s (values x, y, z, w).
        for ((t, deg) in listOf(1_000_000_000L to 0.0, 2_000_000_000L to 90.0)) {
            // Half-angle form about z. At 90 degrees, h is 45 degrees, so q is (0, 0, 0.707,
            // 0.707).
            val h = Math.toRadians(deg) / 2
            val q = floatArrayOf(0f, 0f, sin(h).toFloat(), cos(h).toFloat())
            // Timestamps are in nanoseconds, the same unit orientationAt is queried in.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, q).setTimestamp(t).build())
        }
        // √0.5 ≈ 0.707, the cosine and sine of 45 degrees.
        val r = sqrt(0.5f)
        assertArrayEquals(floatArrayOf(r, r, 0f), g.xAt(1_500_000_000L), 1e-4f)  // halfway: 45 degrees
        assertArrayEquals(floatArrayOf(0f, 1f, 0f), g.xAt(9_000_000_000L), 1e-4f) // held at newest
        assertArrayEquals(x, g.xAt(0L), 1e-4f)                                    // before: oldest
        // Display at 90 degrees: the screen's x is the device's -y.
        g.setDisplayRotation(90)
        // At 1 s the device is unturned, so the screen's x is simply (0, -1, 0).
        assertArrayEquals(floatArrayOf(0f, -1f, 0f), g.xAt(1_000_000_000L), 1e-4f)
        // At 2 s the device has turned 90 degrees about z, which carries -y onto +x.
        assertArrayEquals(x, g.xAt(2_000_000_000L), 1e-4f)
        g.stop()
        // No listeners after stop() shows it unregistered from the SensorManager.
        assertTrue(shadowOf(sm).listeners.isEmpty())
    }
}
