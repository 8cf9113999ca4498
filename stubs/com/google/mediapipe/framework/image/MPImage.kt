// Stand-in for MediaPipe's image container (com.google.mediapipe:tasks-vision), which no registry
// here serves. Holds a Bitmap, or a float mask in a ByteBuffer; called members only.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

class MPImage internal constructor(
    val width: Int,
    val height: Int,
    internal val bitmap: Bitmap?,
    internal val buffer: ByteBuffer?,
) : AutoCloseable {
    override fun close() {}
}

/** Stand-in: wraps a Bitmap as an [MPImage]. */
class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap.width, bitmap.height, bitmap, null)
}

/** Stand-in: the buffer behind a mask [MPImage]. */
object ByteBufferExtractor {
    @JvmStatic
    fun extract(image: MPImage): ByteBuffer =
        requireNotNull(image.buffer) { "image holds no buffer" }.duplicate()
}
