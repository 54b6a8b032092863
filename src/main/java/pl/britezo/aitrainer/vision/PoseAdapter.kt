/*
 * Judges pose frames and maps them to the screen: tests for landmark visibility, frame freshness
 * and full-body presence, plus a centred, aspect-preserving fit of the source image into a view.
 */
package pl.britezo.aitrainer.vision

import android.graphics.Bitmap
import kotlin.math.min

/** Isolation boundary for platform-specific vision SDKs. */
interface PoseAdapter : AutoCloseable {
    fun detect(bitmap: Bitmap, timestampMs: Long): PoseFrame?
}

const val MAX_POSE_AGE_MS = 1_500L

/**
 * Mirrors the point for the front camera, so x 0.3 becomes 0.7.
 */
fun PosePoint.previewX(frontCamera: Boolean): Float = if (frontCamera) 1f - x else x

/**
 * Requires finite values, a confidence of at least 0.6 and both coordinates at least 0.02 from the
 * edges.
 */
fun PosePoint.visible(): Boolean = x.isFinite() &&
    y.isFinite() &&
    confidence.isFinite() &&
    confidence in 0.6f..1f &&
    x in 0.02f..0.98f &&
    y in 0.02f..0.98f

/**
 * A frame stamped 1 000 is stale at 2 600, since its age of 1 600 exceeds the limit.
 */
fun PoseFrame.isFreshAt(nowMs: Long): Boolean =
    timestampMs >= 0L && nowMs >= timestampMs && nowMs - timestampMs <= MAX_POSE_AGE_MS

/**
 * Requires all 33 points with point 0 visible, and at least one visible side in each listed pair.
 */
fun PoseFrame.fullBodyVisible(): Boolean {
    if (points.size != 33 || !points[0].visible()) return false
    val required = listOf(11 to 12, 23 to 24, 25 to 26, 27 to 28, 31 to 32)

    return required.all { (left, right) -> points[left].visible() || points[right].visible() }
}

fun fitTransform(
    sourceWidth: Int,
    sourceHeight: Int,
    viewWidth: Float,
    viewHeight: Float,
): FitTransform {
    require(sourceWidth > 0 && sourceHeight > 0 && viewWidth > 0f && viewHeight > 0f)

    // For 640x480 into 1080x1920, scale = min(1.6875, 4) = 1.6875, offsetX = 0 and offsetY = (1920
    // − 810) / 2 = 555.
    val scale = min(viewWidth / sourceWidth, viewHeight / sourceHeight)

    return FitTransform(
        scale = scale,
        offsetX = (viewWidth - sourceWidth * scale) / 2f,
        offsetY = (viewHeight - sourceHeight * scale) / 2f,
    )
}
