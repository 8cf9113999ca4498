package com.lanlalio.poc

import android.content.Context
import android.widget.FrameLayout

// SKELETON
class CalibrationWizard(context: Context, private val host: Host) : FrameLayout(context) {
    interface Host {
        val params: Params
        val screenMm: Pair<Float, Float>
        fun currentEye(): FloatArray
        fun recentRawDistance(): Float?
        fun clearRawDistances()
        fun onParamsChanged()
        fun onWizardClosed()
    }
    fun start() { }
}
