package pl.britezo.aitrainer.vision

import android.graphics.Bitmap

/** A camera frame together with the time it was received. */
data class CameraImage(
    val bitmap: Bitmap,
    val receivedAtMs: Long,
)
