package pl.britezo.aitrainer.vision

/**
 * Pose landmarks in normalized coordinates, with the size and timestamp of the source frame.
 */
data class PoseFrame(
    val points: List<PosePoint>,
    val width: Int,
    val height: Int,
    val timestampMs: Long,
)
