package com.lanlalio.poc

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun resources() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals("透過・3D壁紙", ctx.getString(R.string.app_name))
        assertEquals("(licences)\n", ctx.assets.open("licenses.txt").bufferedReader().readText())
        ctx.getDrawable(R.drawable.ic_stat_wallpaper)!!
    }
}
