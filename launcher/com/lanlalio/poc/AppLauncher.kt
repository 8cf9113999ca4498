/*
 * Starts the app in its host, Robolectric (README: "Start"). It does the host's part (HostDevice)
 * and no more: MainActivity created and resumed, its status overlay and the rest of what is shown
 * printed, a PNG of the screen written; then the wallpaper engine started (create, surface,
 * visible) and the camera service's notification printed.
 */
package com.lanlalio.poc

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h890dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        HostDevice.install()
        val controller = HostDevice.launchMain()
        val activity = controller.get()
        val core = HostDevice.core(activity)
        HostDevice.run(core.renderer, 1000)

        val root = activity.window.decorView
        val status = HostDevice.texts(root).first { it.text.endsWith("タップで設定") }
        println("== Status overlay ==\n${status.text}")
        println("== Also shown ==")
        shown(root).filter { it !== status && it.text.isNotBlank() }.forEach { println("  ${it.text}") }

        val png = File(System.getProperty("screen.png", "target/screen.png")).absoluteFile
        png.parentFile.mkdirs()
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { bitmap ->
            root.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("== Screen ${root.width}x${root.height} written to $png ==")
        controller.pause()

        println("== Wallpaper ==")
        val service = Robolectric.buildService(SeeThroughWallpaperService::class.java).create().get()
        val engine = HostDevice.startEngine(service, root.width, root.height)
        HostDevice.run(null, 500)
        ShadowLog.getLogsForTag("SeeThrough").filter { it.msg.startsWith("wallpaper") }
            .forEach { println("  ${it.msg}") }

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        println("== Camera service: ${started?.component?.shortClassName ?: "not started"} ==")
        if (started != null) {
            val camera = Robolectric.buildService(CameraForegroundService::class.java, started)
                .create().startCommand(0, 1).get()
            shadowOf(camera).lastForegroundNotification?.let { n ->
                println("  ${n.extras.getCharSequence(Notification.EXTRA_TITLE)}")
                println("  ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
        }
        engine.onVisibilityChanged(false)
        engine.onDestroy()
    }

    /** TextViews on screen, in drawing order. */
    private fun shown(v: View): List<TextView> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }
}
