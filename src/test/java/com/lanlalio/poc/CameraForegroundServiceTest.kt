/*
 * Walks CameraForegroundService through one full life cycle. startIfStopped starts it, and calling
 * it again while it runs does nothing. Once started, it runs as a camera-type foreground service,
 * with a notification on a channel that exists. The notification's tap opens MainActivity with the
 * stop dialog. The steps must run in order: the "running" check needs the controller to have
 * created the service, and the restart check needs destroy() to have run. nextStartedService takes
 * one entry from the start queue, so a second read without a new start returns null.
 */
package com.lanlalio.poc

import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class CameraForegroundServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test fun postsNotificationThatOpensStopDialog() {
        // Not running: startIfStopped starts it.
        CameraForegroundService.startIfStopped(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(CameraForegroundService::class.java.name, started.component!!.className)

        // Building the service from the started intent and calling startCommand does what the
        // system would do with that start request.
        val controller = Robolectric.buildService(CameraForegroundService::class.java, started)
            .create().startCommand(0, 1)
        val service = controller.get()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_wallpaper, n.smallIcon.resId)
        // A notification on a channel that isn't registered would not show, so the channel must
        // exist.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId))
        // Running: startIfStopped leaves it alone.
        CameraForegroundService.startIfStopped(app)
        // A null here means the second startIfStopped queued no new start.
        assertNull(shadowOf(app).nextStartedService)

        // The tap opens MainActivity with the stop dialog.
        val pi = shadowOf(n.contentIntent)
        // The tap must open an activity through an immutable PendingIntent.
        assertTrue(pi.isActivity && pi.isImmutable)
        val open = pi.savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_SHOW_STOP_DIALOG, false))
        ShadowChoreographer.setPaused(true)   // MainActivity re-posts a frame callback every frame
        // setup() runs create, start and resume, so the activity reads the extra and shows its
        // dialog.
        Robolectric.buildActivity(MainActivity::class.java, open).setup()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("透過・3D壁紙を停止", shadowOf(dialog).title)

        // stop must request a stop of the same component that was started.
        CameraForegroundService.stop(app)
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        controller.destroy()
        // After destroy() the service counts as stopped again, so startIfStopped queues a start
        // once more.
        CameraForegroundService.startIfStopped(app)
        assertNotNull(shadowOf(app).nextStartedService)
    }
}
