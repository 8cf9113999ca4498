/*
 * Drives MainActivity under Robolectric as a user would: it walks the decor view tree for visible
 * views, clicks labelled TextViews and feeds SeekBar listeners, and drains the main looper after
 * each action. Each test then checks the result in the live Params values, in the renderer's
 * private State or camera log lines, and in the SharedPreferences behind Params. Most tests close
 * the wizard that opens at launch and then open the panel by clicking the GLSurfaceView. Private
 * members are reached by reflection, so renaming them breaks these tests only at run time.
 */
package com.lanlalio.poc

import android.content.SharedPreferences
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The settings panel, calibration wizard and live tune dock as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class SettingsUiTest {
    /**
     * Set only by launch, so core and params throw before a test has called it.
     */
    private lateinit var activity: MainActivity
    private val core get() = HostDevice.core(activity)
    private val params get() = core.params

    @Before fun device() = HostDevice.install()

    /**
     * Reads a private field by name; a renamed field throws NoSuchFieldException, and a wrong type
     * fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(obj: Any?, cls: Class<*>, name: String) =
        cls.getDeclaredField(name).apply { isAccessible = true }.get(obj) as T

    private fun launch() {
        activity = HostDevice.launchMain().get()
        idle()
    }

    /**
     * Runs the main-looper tasks due within ms; with the default 0, only those already due.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Depth-first, each parent listed before its children.
     */
    private fun walk(v: View): List<View> = listOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())

    /**
     * isShown needs every ancestor visible, so rows hidden by a filter or a closed panel drop out;
     * the prefix match also finds labels with a value appended, as in "コントラスト  1.25".
     */
    private fun shown(prefix: String) = walk(activity.window.decorView)
        .filterIsInstance<TextView>().filter { it.isShown && it.text.startsWith(prefix) }

    private fun click(label: String) {
        // single throws on zero or on several exact matches, so a duplicated label fails the test.
        shown(label).single { it.text.toString() == label }.performClick()
        idle()
    }

    private fun openPanel() {
        walk(activity.window.decorView).filterIsInstance<GLSurfaceView>().single().performClick()
        idle()
    }

    /** Moves the slider under the row titled [label] as a user would. */
    private fun slide(label: String, progress: Int) {
        val seek = walk(shown(label).single().parent as View).filterIsInstance<SeekBar>().single()
        // The listener is called directly with fromUser = true, so the SeekBar's own progress is
        // left unchanged.
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, progress, true)
        idle()
    }

    /**
     * The stored values, which can differ from the live params until a step saves them.
     */
    private fun prefs() = field<SharedPreferences>(params, Params::class.java, "prefs")

    @Test fun panelSliderReachesParamsAndRenderer() {
        launch()
        click("閉じる")   // the wizard opened at launch
        assertFalse(params.calibrated)
        openPanel()
        click("写真3D")   // photo 3D draws without a back camera
        slide("コントラスト", 75)
        assertEquals(1.25f, params["contrast"], 1e-4f)
        val renderer = core.renderer
        // Found by its type, not its name; a second State field would make single throw.
        val state = renderer.javaClass.declaredFields.single { it.type == SeeThroughRenderer.State::class.java }
            .apply { isAccessible = true }.get(renderer) as SeeThroughRenderer.State
        assertTrue(state.photoMode)
        assertEquals(1.25f, state.contrast, 1e-4f)
        assertTrue(shown("コントラスト  1.25").isNotEmpty())
    }

    @Test fun panelFiltersRowsByViewModeAndAdvancedSwitch() {
        launch()
        click("閉じる")
        openPanel()
        assertTrue(shown("基準の目").isNotEmpty())
        assertTrue(shown("固定視点 X").isEmpty())
        click("三脚")
        assertEquals(1f, params["viewMode"])
        assertTrue(shown("基準の目").isEmpty())
        assertEquals(3, shown("固定視点").size)
        // An advanced section shows its advanced = false rows even with the switch off.
        assertTrue(shown("コントラスト").isNotEmpty())
        assertTrue(shown("拡大率補正").isEmpty())
        // The advanced switch, the only Switch in the tree.
        walk(activity.window.decorView).filterIsInstance<Switch>().single().performClick()
        assertTrue(shown("拡大率補正").isNotEmpty())
    }

    @Test fun backCameraStartsAgainAfterPhotoWithTripod() {
        launch()
        awaitStreaming()
        click("閉じる")
        openPanel()
        click("三脚")
        click("写真3D")   // no camera runs for a photo seen from a fixed point
        // Only sessions started after switching back to see-through count, so the list must hold
        // exactly the back camera.
        ShadowLog.clear()
        click("透過")
        assertEquals(listOf("背面カメラ streaming"), awaitStreaming())
    }

    /** Lets the cameras open (for at most 10 s) and gives the sessions that started streaming. */
    private fun awaitStreaming(): List<String> {
        val end = System.currentTimeMillis() + 10_000
        fun started() = ShadowLog.getLogsForTag("SeeThrough").map { it.msg }.filter { it.endsWith("streaming") }
        // Renders 16 ms frames until a streaming line appears; after 10 s it returns an empty
        // list, so the assertion fails and the test does not hang.
        while (System.currentTimeMillis() < end && started().isEmpty()) HostDevice.run(core.renderer, 16)
        return started()
    }

    @Test fun wizardDistanceStepScalesIpdOnlyWithAFace() {
        launch()
        val accept = SeeThroughCore::class.java
            .getDeclaredMethod("acceptViewpoint", FloatArray::class.java, Long::class.javaPrimitiveType)
            .apply { isAccessible = true }
        // Three samples at distance mm, all with timestamp 0.
        fun face(mm: Float) = repeat(3) { accept.invoke(core, floatArrayOf(0f, 0f, mm), 0L) }
        click("次へ")
        // Samples from before "測る" are dropped, so this measurement has too few.
        face(500f)
        click("測る")
        // Lets the measurement finish.
        idle(2000)
        assertTrue(shown("顔が見つかりません").isNotEmpty())
        // A failed measurement leaves ipd at its starting 63.
        assertEquals(63f, params["ipd"])
        click("測る")
        face(315f)
        idle(2000)
        // 63 × 300 / 315 = 60.0, which the label shows with one decimal.
        assertEquals(63f * 300f / 315f, params["ipd"], 1e-3f)
        assertTrue(shown("瞳孔間距離 (mm)  60.0").isNotEmpty())
    }

    @Test fun finishingWizardSetsCalibratedAndSaves() {
        launch()
        click("次へ")
        click("次へ")
        slide("拡大率補正", 120)   // 0.5 + 120 × 0.005
        click("完了")
        assertTrue(params.calibrated)
        // 0.5 + 120 × 0.005 = 1.1, read from prefs, so 完了 both applied and saved it.
        assertEquals(1.1f, prefs().getFloat("zoom", 0f), 1e-4f)
        assertTrue(shown("3 / 3").isEmpty())
    }

    @Test fun dockChangeAndCloseSave() {
        launch()
        click("閉じる")
        openPanel()
        click("映像を見ながら調整：色と明るさ")
        assertTrue(shown("設定").isEmpty())   // the panel made way for the dock
        slide("明るさ (EV)", 60)
        assertEquals(1f, params["exposure"], 1e-4f)
        // Still 0 in prefs while the live value is 1; only 完了 saves it.
        assertEquals(0f, prefs().getFloat("exposure", -1f))
        click("完了")
        assertEquals(1f, prefs().getFloat("exposure", 0f), 1e-4f)
        assertTrue(shown("明るさ (EV)").isEmpty())
    }
}
