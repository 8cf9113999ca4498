/*
 * Tests the camera side of tracking. First, CamInfo's normalised focal lengths and its stream-size
 * choice, using fake camera characteristics. Then MarkerTracker and MarkerEstimator on a synthetic
 * QR frame, and FaceTracker on frames with no face. FakeYuvImage supplies YUV_420_888 frames with
 * padded luma rows and shared chroma. Each tracker must close every frame it is given and report a
 * time equal to the frame's timestamp plus the offset passed to process. For each rotation, the QR
 * test compares the corners in the output's normalised coordinates. It then feeds the upright
 * front-camera case to the estimator.
 */
package com.lanlalio.poc

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.util.Size
import android.util.SizeF
import org.robolectric.RuntimeEnvironment
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.nio.ByteBuffer

/** A YUV_420_888 frame: Y rows padded past the width, U and V interleaved (pixel stride 2). */
private class FakeYuvImage(private val w: Int, private val h: Int, luma: (Int, Int) -> Int, private val ts: Long) : Image() {
    /**
     * Set by close(), so tests can check that a tracker released the frame.
     */
    var closed = false
    /**
     * Each Y row carries 16 padding bytes, so a reader that takes the row stride to be the width
     * reads shifted pixels.
     */
    private val yRow = w + 16
    private val planes = run {
        // Padding columns wrap to the start of the row, and i / yRow gives the row. For example,
        // with w = 640, i = 650 is column 650 % 656 % 640 = 10 of row 0.
        val y = ByteArray(yRow * h) { i -> luma(i % yRow % w, i / yRow).toByte() }
        // Holds w*h/2 bytes of neutral chroma 128. The U and V planes share it through
        // duplicate(), each keeping its own position.
        val uv = ByteBuffer.wrap(ByteArray(w * h / 2) { 128.toByte() })
        arrayOf(plane(ByteBuffer.wrap(y), yRow, 1), plane(uv, w, 2), plane(uv.duplicate(), w, 2))
    }
    private fun plane(b: ByteBuffer, row: Int, px: Int) = object : Plane() {
        override fun getRowStride() = row
        override fun getPixelStride() = px
        override fun getBuffer() = b
    }
    /**
     * 35 is ImageFormat.YUV_420_888.
     */
    override fun getFormat() = 35
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = ts
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() { closed = true }
}

@RunWith(RobolectricTestRunner::class)
class CameraTrackingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A front camera: 4 mm lens on a 6.4 x 4.8 mm, 4000 x 3000 sensor turned 270 degrees. */
    private fun frontCam(): CamInfo {
        val cm = context.getSystemService(CameraManager::class.java)
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(c).apply {
            set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4f))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        }
        // Registers the camera as "1" on the shadow CameraManager, which CamInfo.of then reads
        // back.
        shadowOf(cm).addCamera("1", c)
        return CamInfo.of(cm, "1")
    }

    private fun assertPair(fx: Float, fy: Float, f: Pair<Float, Float>) {
        assertEquals(fx, f.first, 1e-4f); assertEquals(fy, f.second, 1e-4f)
    }

    @Test fun focalNormAndChooseSize() {
        val cam = frontCam()
        assertEquals(270, cam.sensorOrientation)
        // With no turn, each value is focal length over physical size: 4 / 6.4 = 0.625 across and
        // 4 / 4.8 ≈ 0.833 down.
        assertPair(4 / 6.4f, 4 / 4.8f, cam.focalNorm(Size(640, 480), 0))
        // Turned a quarter, the output's width lies along the sensor's height.
        assertPair(4 / 4.8f, 4 / 6.4f, cam.focalNorm(Size(640, 480), 90))
        // 16:9 keeps 3/4 of the sensor's height, a 1:1 stream 3/4 of its width: narrower fields.
        assertPair(4 / 6.4f, 4 / 3.6f, cam.focalNorm(Size(1920, 1080), 180))
        // A square stream uses 4.8 x 4.8 mm of the sensor, so both values are 4 / 4.8 ≈ 0.833.
        assertPair(4 / 4.8f, 4 / 4.8f, cam.focalNorm(Size(1080, 1080), 0))

        val sizes = arrayOf(Size(4000, 3000), Size(1920, 1080), Size(1920, 1440), Size(1280, 720),
            Size(640, 480), Size(320, 240))
        assertEquals(Size(1920, 1440), CamInfo.chooseSize(sizes, 1920))  // same side: wider field
        // The limit caps the long side. At 1500, only 1280x720 and smaller fit, and the largest of
        // those is taken.
        assertEquals(Size(1280, 720), CamInfo.chooseSize(sizes, 1500))
        assertEquals(Size(640, 480), CamInfo.chooseSize(sizes, 1000))
        assertEquals(Size(320, 240), CamInfo.chooseSize(sizes, 100))     // none fits: the smallest
    }

    @Test fun qrMarkerThroughTrackerToPosition() {
        // A 21-module code, 8 px a module, at (300, 100) in a 640 x 480 sensor frame.
        val qr = QRCodeWriter().encode("lanlalio", BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
        // A 21-module code at 8 px per module is 168 px across.
        val s = qr.width * 8
        val x0 = 300; val y0 = 100
        // Dark modules are 0 and everything else is 255. With MARGIN 0, the white frame around the
        // code is its only quiet zone.
        fun luma(x: Int, y: Int) =
            if (x - x0 in 0 until s && y - y0 in 0 until s && qr[(x - x0) / 8, (y - y0) / 8]) 0 else 255
        // The code's TL, TR, BR, BL corners, and where a clockwise turn puts a point.
        val raw = listOf(x0 to y0, x0 + s to y0, x0 + s to y0 + s, x0 to y0 + s)
        // Maps a sensor-frame point into the 640 x 480 frame turned clockwise by r. For example,
        // at 90, (300, 100) becomes (380, 300).
        fun turn(r: Int, p: Pair<Int, Int>): Pair<Int, Int> = when (r) {
            90 -> 480 - p.second to p.first
            180 -> 640 - p.first to 480 - p.second
            270 -> p.second to 640 - p.first
            else -> p
        }
        // Each rotation gets a fresh tracker and frame, so no state carries over between them.
        for (rot in listOf(0, 90, 180, 270)) {
            var got: List<PointF>? = null
            var time = 0L
            val tracker = MarkerTracker { c, t -> got = c; time = t }
            val img = FakeYuvImage(640, 480, ::luma, 1_000L)
            // The offset 5 is added to the frame's timestamp of 1000, giving the 1005 checked
            // below.
            tracker.process(img, rot, 5L)
            assertTrue(img.closed)
            assertEquals(1_005L, time)
            // At 90 and 270 the output is 480 wide and 640 tall, and the expected corners are
            // normalised by those sides.
            val (ow, oh) = if (rot % 180 == 0) 640f to 480f else 480f to 640f
            val want = raw.map { turn(rot, it) }
            // Corners must come back in TL, TR, BR, BL order after the turn, each within 2 px.
            got!!.zip(want).forEach { (p, q) ->
                assertEquals("$rot", q.first / ow, p.x, 2 / ow)
                assertEquals("$rot", q.second / oh, p.y, 2 / oh)
            }
            // Only 270 matches the front camera's sensor orientation, so position is estimated
            // only once.
            if (rot != 270) continue
            // Front camera upright: f = 400 px, so the 168 px code of 50 mm is 50 * 400 / 168 mm
            // away, its centre (184, 256) left of and above the image centre (240, 320).
            val f = frontCam().focalNorm(Size(640, 480), rot)
            // The corners are passed with the 50 mm marker side.
            val pos = MarkerEstimator.estimate(got!!, f.first, f.second, 0f to 0f, 50f, 0f to 0f)!!
            // 50 * 400 / 168 ≈ 119 mm.
            val z = 50f * 400 / s
            assertEquals(z, pos[2], z * 0.01f)
            // 240 - 184 = 56 px and 320 - 256 = 64 px, scaled by z / f, give about 16.7 mm and
            // 19.0 mm, each within 1 mm.
            assertEquals(56f / 400 * z, pos[0], 1f)
            assertEquals(64f / 400 * z, pos[1], 1f)
            // A frame with no code: no corners.
            tracker.process(FakeYuvImage(640, 480, { _, _ -> 200 }, 2_000L), rot, 0L)
            // A frame with no code still calls back, with null corners and the new time 2000 + 0.
            assertNull(got)
            assertEquals(2_000L, time)
        }
    }

    @Test fun faceTrackerClosesFramesAndReportsNoFace() {
        val results = mutableListOf<Pair<List<NormalizedLandmark>?, Long>>()
        val tracker = FaceTracker(context) { lms, t -> results += lms to t }
        // The frames are 33 ms apart in nanoseconds, and their luma is a plain gradient with no
        // face.
        val frames = (1..2).map { FakeYuvImage(64, 48, { x, y -> x + y }, it * 33_000_000L) }
        frames.forEach { tracker.process(it, 270, 7L) }
        assertTrue(frames.all { it.closed })
        // Each frame gives exactly one result: null landmarks at timestamp + 7.
        assertEquals(listOf(null to 33_000_007L, null to 66_000_007L), results)
        // Releases the tracker's resources once the test is done.
        tracker.close()
    }
}
