// Stand-in for MediaPipe's MPImage (com.google.mediapipe:tasks-vision is not served here):
// an image container holding the bitmap it was built from, closed after use.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(bitmap: Bitmap) : AutoCloseable {
    private var bitmap: Bitmap? = bitmap
    val width: Int = bitmap.width
    val height: Int = bitmap.height

    internal fun bitmap(): Bitmap = checkNotNull(bitmap) { "MPImage is closed" }

    override fun close() { bitmap = null }
}
