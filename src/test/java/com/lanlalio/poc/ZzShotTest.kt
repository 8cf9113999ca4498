package com.lanlalio.poc

import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZzShotTest {
    fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
    fun shot(a: MainActivity, name: String) {
        val v = a.window.decorView
        v.measure(View.MeasureSpec.makeMeasureSpec(v.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(v.height, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, v.width, v.height)
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(b))
        FileOutputStream("/tmp/uishot/$name.png").use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    @Test fun shots() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        shot(a, "wizard1")
        walk(a.window.decorView).filterIsInstance<android.widget.TextView>().first { it.text == "次へ" }.performClick(); ShadowLooper.idleMainLooper()
        shot(a, "wizard2")
        walk(a.window.decorView).filterIsInstance<android.widget.TextView>().first { it.text == "次へ" }.performClick(); ShadowLooper.idleMainLooper()
        shot(a, "wizard3")
        walk(a.window.decorView).filterIsInstance<android.widget.TextView>().first { it.text == "閉じる" && it.isShown }.performClick(); ShadowLooper.idleMainLooper()
        walk(a.window.decorView).filterIsInstance<GLSurfaceView>().single().performClick(); ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        shot(a, "panel")
        walk(a.window.decorView).filterIsInstance<android.widget.TextView>().first { it.text.startsWith("映像を見ながら調整：色") }.performClick(); ShadowLooper.idleMainLooper()
        shot(a, "dock")
    }
}
