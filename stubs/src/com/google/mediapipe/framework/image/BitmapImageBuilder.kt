// Stand-in for MediaPipe's BitmapImageBuilder (com.google.mediapipe:tasks-vision is not served
// here): wraps an Android bitmap as an MPImage.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
