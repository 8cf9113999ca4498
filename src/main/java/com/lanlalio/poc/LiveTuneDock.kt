package com.lanlalio.poc

import android.content.Context
import android.widget.FrameLayout

// SKELETON
class LiveTuneDock(
    context: Context,
    private val params: Params,
    private val onChange: (String) -> Unit,
    private val onClose: () -> Unit,
) : FrameLayout(context) {
    enum class Kind { SCENE, DEPTH, COLOR }
    fun open(kind: Kind) { }
}
