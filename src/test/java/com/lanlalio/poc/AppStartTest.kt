/*
 * Checks that the app starts correctly on a simulated host device, from both of its entry points.
 * HostDevice.install sets the device up before each test. launchMain builds the activity, core
 * exposes that activity's renderer and params, and run lets the app draw frames before texts
 * collects the visible TextViews. The second test saves a calibrated profile by pausing the
 * activity. It then starts a wallpaper engine, which must log that profile and start
 * CameraForegroundService.
 */
package com.lanlalio.poc

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Runs before each test, so the device exists before any activity or service is built.
     */
    @Before fun device() = HostDevice.install()

    @Test fun mainActivityStartsWithStatusAndWizard() {
        val activity = HostDevice.launchMain().get()
        // Lets the app draw frames so the status text has been filled in before it is read.
        HostDevice.run(HostDevice.core(activity).renderer, 400)
        val texts = HostDevice.texts(activity.window.decorView)
        // The status line is found by its fixed suffix, so the checks below don't depend on its
        // order among the TextViews.
        val status = texts.first { it.text.endsWith("タップで設定") }
        // The status must list both cameras with their stream sizes: 0 at 1920x1440 and 1 at
        // 640x480.
        assertTrue(status.text.contains("背面 0 1920x1440  前面 1 640x480"))
        assertTrue(status.text.contains("顔が見つかりません"))
        // Not yet calibrated: the wizard covers the screen and the overlay waits behind it.
        assertEquals(View.GONE, status.visibility)
        assertEquals(View.VISIBLE, texts.first { it.text.startsWith("1 / 3") }.visibility)
    }

    @Test fun wallpaperEngineStartsWithSavedProfile() {
        val controller = HostDevice.launchMain()
        val params = HostDevice.core(controller.get()).params
        // The engine's log line is checked for this flag later, so it must be set before pause()
        // saves the profile.
        params.calibrated = true
        params[Params.PLANE] = 3000f
        controller.pause()   // saves
        val service = Robolectric.buildService(SeeThroughWallpaperService::class.java).create().get()
        val engine = HostDevice.startEngine(service, 320, 470)
        HostDevice.run(null, 200)
        // A line ending in calibrated=true shows the engine read the profile that pause() wrote,
        // not a fresh one.
        assertTrue(ShadowLog.getLogsForTag("SeeThrough").any { it.msg.endsWith("calibrated=true") })
        // Starting the engine must also start the camera foreground service.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(CameraForegroundService::class.java.name, started.component!!.className)
        // Destroys the engine so it stops before the next test.
        engine.onDestroy()
    }
}
