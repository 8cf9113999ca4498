/*
 * Drives SeeThroughRenderer through its GL callbacks and checks what it computes. The eye callback
 * records each time the renderer asks about and returns the fixed position (10, -5, 400). A second
 * callback captures the camera SurfaceTexture. The tests check the off-axis frustum for a centred
 * eye, a shifted eye and sub-rectangles of the display. They check that the photo mesh is rebuilt
 * only when its key changes, and that a frame draws in camera, photo and cutout modes. Mesh
 * building and eye queries happen in onDrawFrame, so each setState or setPhoto is followed by a
 * frame before checking.
 */
package com.lanlalio.poc

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeeThroughRendererTest {

    /**
     * Each time the renderer asks the eye callback about, in call order.
     */
    private val eyeTimes = mutableListOf<Long>()
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * The first lambda receives the camera SurfaceTexture. The trailing one answers eye queries
     * with a fixed position.
     */
    private val renderer = SeeThroughRenderer({ surfaceTexture = it }) { t ->
        eyeTimes += t
        floatArrayOf(10f, -5f, 400f)
    }

    /**
     * Camera mode with strength 80 by default; every other field stays fixed, so tests vary only
     * these three.
     */
    private fun state(photoMode: Boolean = false, cutoutMode: Boolean = false, strength: Float = 80f) =
        SeeThroughRenderer.State(
            size = floatArrayOf(70f, 150f), pos = floatArrayOf(20f, 60f, -8f), planeDist = 2000f,
            focalNorm = floatArrayOf(0.8f, 0.45f), rotation = 90, colorGain = floatArrayOf(1f, 1f, 1f),
            contrast = 1.1f, saturation = 0.9f, photoMode = photoMode, depthStrength = strength,
            depthFocus = 0.9f, depthBlur = 0.5f, cutoutMode = cutoutMode, cutoutDepth = 0.7f,
        )

    /** A 16x12 photo whose centre is near (a person), the rest far. */
    private fun photo(): PhotoData {
        val w = 16; val h = 12
        // The near block covers columns 5..10 and rows 3..9: 6 x 7 = 42 of the 192 pixels.
        val near = { i: Int -> i % w in 5..10 && i / w in 3..9 }
        val bitmap = Bitmap.createBitmap(IntArray(w * h) { if (near(it)) -0x33ccdd else -0x995511 },
            w, h, Bitmap.Config.ARGB_8888)
        // eyeFocus 0.95 below equals the near depth, so the person sits at the focus depth.
        val depth = DepthMap(w, h, FloatArray(w * h) { if (near(it)) 0.95f else 0.2f })
        val person = DepthMap(w, h, FloatArray(w * h) { if (near(it)) 1f else 0f })
        // The background is a flat 0.2 depth, marked not inpainted.
        val background = PhotoBackground.Result(bitmap, DepthMap(w, h, FloatArray(w * h) { 0.2f }), false)
        return PhotoData(bitmap, depth, background, PhotoBlur.levels(bitmap, depth),
            PhotoBlur.levels(bitmap, background.depth), eyeFocus = 0.95f, version = 1L,
            person = person, personMatte = person)
    }

    private fun assertBounds(expected: FloatArray, actual: FloatArray) =
        assertEquals(expected.toList().toString(), expected.toList(), actual.toList().map {
            Math.round(it * 1000f) / 1000f
        })

    @Test
    fun offAxisFrustumFollowsEyeAndViewRect() {
        val size = floatArrayOf(60f, 120f)
        // Near plane 10 mm, eye 400 mm away: the 60 x 120 window spans +-0.75 x +-1.5 there.
        val centred = renderer.frustum(size, floatArrayOf(0f, 0f, 400f))
        assertBounds(floatArrayOf(-0.75f, 0.75f, -1.5f, 1.5f), centred)
        // An eye 20 mm right sees the window 0.5 to the left, the same width.
        assertBounds(floatArrayOf(-1.25f, 0.25f, -1.5f, 1.5f),
            renderer.frustum(size, floatArrayOf(20f, 0f, 400f)))
        // A window on the display's right half (a split screen) shows only that part.
        renderer.viewRect = floatArrayOf(0.5f, 0f, 0.5f, 1f)
        // viewRect is x, y, width, height in display fractions. The left edge moves to -0.75 + 0.5
        // * 1.5 = 0.
        assertBounds(floatArrayOf(0f, 0.75f, -1.5f, 1.5f),
            renderer.frustum(size, floatArrayOf(0f, 0f, 400f)))
        // Its lower quarter, y from the bottom.
        renderer.viewRect = floatArrayOf(0f, 0f, 1f, 0.25f)
        // The top is -1.5 + 0.25 * 3 = -0.75.
        assertBounds(floatArrayOf(-0.75f, 0.75f, -1.5f, -0.75f),
            renderer.frustum(size, floatArrayOf(0f, 0f, 400f)))
    }

    @Test
    fun photoMeshRebuiltOnlyWhenItsKeyChanges() {
        val p = photo()
        renderer.onSurfaceCreated(null, null)
        renderer.setPhoto(p)
        renderer.setState(state(photoMode = true))
        renderer.onDrawFrame(null)
        val first = renderer.mesh!!
        // The key holds the photo, the 70 x 150 size, strength 80 and a 0.9 value from the state.
        assertEquals(PhotoMesh.Key(p, 70f, 150f, 80f, 0.9f), first.key)
        // Equal values in a new State: the same mesh.
        renderer.setState(state(photoMode = true))
        renderer.onDrawFrame(null)
        // Keys compare by value, so an equal State keeps the very same mesh object.
        assertSame(first, renderer.mesh)
        renderer.setState(state(photoMode = true, strength = 120f))
        renderer.onDrawFrame(null)
        assertNotSame(first, renderer.mesh)
        assertEquals(120f, renderer.mesh!!.key.strength)
        // A new photo is a new key too.
        val q = photo()
        renderer.setPhoto(q)
        // setPhoto takes effect at once, but the mesh follows only at the next frame.
        assertSame(q, renderer.photo)
        renderer.onDrawFrame(null)
        assertSame(q, renderer.mesh!!.key.photo)
    }

    @Test
    fun drawsAFrameInEachSource() {
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 1080, 2400)
        // onSurfaceChanged at 1080 x 2400 comes before any frame, as a GL view would order it.
        assertNotNull("the camera texture is handed out", surfaceTexture)
        renderer.onDrawFrame(null)
        assertEquals("no state, no eye", emptyList<Long>(), eyeTimes)

        renderer.setState(state())
        renderer.onDrawFrame(null)
        // No camera frame latched yet: the eye is asked for time 0.
        assertEquals(listOf(0L), eyeTimes)

        val p = photo()
        renderer.setPhoto(p)
        renderer.setState(state(photoMode = true))
        renderer.onDrawFrame(null)
        // Photo mode without cutout builds its mesh with a null cutout.
        assertEquals(null, renderer.mesh!!.key.cutout)

        renderer.setState(state(cutoutMode = true))
        renderer.onDrawFrame(null)
        // Cutout mode builds a mesh too, keyed with cutoutDepth 0.7.
        assertEquals(0.7f, renderer.mesh!!.key.cutout)
        // Three frames had a State, so the eye was asked three times.
        assertEquals(3, eyeTimes.size)
    }
}
