package com.lanlalio.poc

import android.graphics.Bitmap

/** Everything needed once the photo has been processed. */
class PhotoData(
    val bitmap: Bitmap,
    val depth: DepthMap,
    val background: PhotoBackground.Result,
    val blurs: List<Bitmap>,
    val backgroundBlurs: List<Bitmap>,
    val eyeFocus: Float?,
    val version: Long,
    val person: DepthMap? = null,
    val personMatte: DepthMap? = null,
)
