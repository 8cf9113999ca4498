package com.lanlalio.poc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoImportTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private val bg = Color.rgb(40, 60, 90)
    private val figure = Color.rgb(230, 200, 170)

    /** A bright figure (head and body) on a plain dark background. */
    private fun photo(w: Int = 400, h: Int = 300) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            canvas.drawColor(bg)
            val paint = Paint().apply { color = figure }
            canvas.drawCircle(w * 0.5f, h * 0.3f, h * 0.12f, paint)
            canvas.drawRect(w * 0.38f, h * 0.42f, w * 0.62f, h.toFloat(), paint)
        }

    /** A picked photo's content URI, serving [bytes] (the made photo as a PNG by default). */
    private fun photoUri(bytes: ByteArray? = null): Uri {
        val data = bytes ?: ByteArrayOutputStream().also {
            photo().compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://com.example.photos/1")
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(data))
        return uri
    }

    /** Photo 3D chosen with no photo stored opens the picker, which returns [uri]. */
    private fun pick(uri: Uri): SeeThroughCore {
        HostDevice.install()
        val activity = HostDevice.launchMain().get()
        val core = HostDevice.core(activity)
        core.params[Params.SOURCE] = Params.SOURCE_PHOTO.toFloat()
        activity.onParamChanged(Params.SOURCE)
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        return core
    }

    /** Lets the app run, drawing frames, until [done] or two minutes pass. */
    private fun waitFor(core: SeeThroughCore, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 120_000
        while (!done() && System.currentTimeMillis() < end) HostDevice.run(core.renderer, 48)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString().orEmpty()

    @Test fun pickedPhotoIsImportedAndShown() {
        val core = pick(photoUri())
        waitFor(core) { core.renderer.photo != null && toast().startsWith("奥行きを推定しました") }
        val data = checkNotNull(core.renderer.photo) { toast() }
        assertEquals(PhotoStore.version(context), data.version)
        assertTrue(data.version != 0L)

        // Depth at the photo's aspect, the figure (brighter, so nearer here) in front.
        assertEquals(256 to 192, data.depth.width to data.depth.height)
        assertTrue(data.depth.sample(0.5f, 0.7f) > data.depth.sample(0.1f, 0.7f) + 0.3f)
        // The person mask covers the figure and not the background; the matte follows it.
        val person = data.person!!
        assertTrue(person.sample(0.5f, 0.7f) > 0.9f && person.sample(0.1f, 0.7f) < 0.1f)
        val matte = data.personMatte!!
        assertTrue(matte.sample(0.5f, 0.7f) > 0.5f && matte.sample(0.1f, 0.7f) < 0.5f)
        val dir = File(context.filesDir, "photo")
        assertTrue(listOf("photo.jpg", "depth.bin", "depth_raw.bin", "person.bin")
            .all { File(dir, it).length() > 0 })

        // Background: the inpainter filled the figure with the background's colour, pushed back.
        val back = data.background
        assertTrue(back.inpainted && File(dir, "background.png").exists())
        val centre = back.bitmap.getPixel(back.bitmap.width / 2, back.bitmap.height * 7 / 10)
        assertTrue(Integer.toHexString(centre), near(centre, bg))
        assertTrue(back.depth.sample(0.5f, 0.7f) < 0.3f)
        assertTrue(data.blurs.isNotEmpty() && data.backgroundBlurs.isNotEmpty())
    }

    @Test fun unreadablePhotoGivesErrorToast() {
        val core = pick(photoUri("not a photo".toByteArray()))
        waitFor(core) { toast().startsWith("写真を読み込めません: ") }
        assertTrue(toast(), toast().startsWith("写真を読み込めません: "))
        assertEquals(0L, PhotoStore.version(context))
        assertNull(core.renderer.photo)
    }

    @Test fun importFailingAfterThePhotoIsReplacedLeavesNoPhoto() {
        PhotoStore.import(context, photoUri())
        assertTrue(PhotoStore.hasPhoto(context))
        // The next depth file can't be written: the new photo must not meet the old depth.
        File(context.filesDir, "photo/depth_raw.bin.tmp").mkdirs()
        assertThrows(IOException::class.java) { PhotoStore.import(context, photoUri()) }
        assertEquals(0L, PhotoStore.version(context))
        assertNull(PhotoStore.load(context))
    }

    @Test fun depthEstimatorKeepsAspectAndNearness() {
        // Left half dark, right half bright: the stand-in model reads brightness as nearness.
        val bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.DKGRAY)
            drawRect(150f, 0f, 300f, 400f, Paint().apply { color = Color.WHITE })
        }
        val depth = DepthEstimator(context).use { it.estimate(bitmap) }
        assertEquals(192 to 256, depth.width to depth.height)
        assertEquals(0f, depth.values.min(), 1e-4f)
        assertEquals(1f, depth.values.max(), 1e-4f)
        assertEquals(0f, depth.sample(0.1f, 0.5f), 1e-3f)
        assertEquals(1f, depth.sample(0.9f, 0.5f), 1e-3f)
    }

    @Test fun failedInpaintingLeavesTheFillToPhotoBackground() {
        val photo = photo(192, 144)
        val pixels = IntArray(192 * 144).also { photo.getPixels(it, 0, 192, 0, 0, 192, 144) }
        val depth = DepthMap(192, 144, FloatArray(pixels.size) { if (pixels[it] == figure) 1f else 0f })
        // A width that doesn't match the pixels makes the inpainter fail.
        val back = PhotoBackground.build(photo, depth, null) { p, hole, w, h ->
            PhotoInpainter.inpaint(context, p, hole, w - 1, h).also { assertNull(it) }
        }
        assertFalse(back.inpainted)
        val b = back.bitmap
        assertTrue(near(b.getPixel(b.width / 2, b.height * 7 / 10), bg))
    }

    private fun near(a: Int, b: Int) = listOf(16, 8, 0).all { s ->
        Math.abs((a shr s and 0xFF) - (b shr s and 0xFF)) < 12
    }
}
