package pl.britezo.aitrainer.vision

import android.graphics.Bitmap

/** Isolation boundary for platform-specific vision SDKs. */
interface PoseAdapter : AutoCloseable {
    fun detect(bitmap: Bitmap, timestampMs: Long): PoseFrame?
}
