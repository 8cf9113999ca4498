package com.lanlalio.poc

import android.content.Context
import android.widget.FrameLayout

// SKELETON
class SettingsPanel(context: Context, private val params: Params, private val actions: Actions) :
    FrameLayout(context) {
    interface Actions {
        fun onParamChanged(key: String)
        fun onCalibrate()
        fun onLiveTune(kind: LiveTuneDock.Kind)
        fun onSetWallpaper()
        fun onStopWallpaper()
        fun onCycleBackCamera()
        fun onCycleFrontCamera()
        fun onCopyEyeToFixed()
        fun onPickPhoto()
        fun onClose()
        fun onShowLicenses()
        fun onReset()
    }
    fun refresh() { }
}
