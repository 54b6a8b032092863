/*
 * One landmark: normalized x and y, plus a confidence score.
 */
package pl.britezo.aitrainer.vision

data class PosePoint(
    val x: Float,
    val y: Float,
    val confidence: Float,
)
