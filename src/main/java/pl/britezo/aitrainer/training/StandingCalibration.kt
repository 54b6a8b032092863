package pl.britezo.aitrainer.training

/**
 * User-specific standing posture: knee and hip angles, torso length in pixels and the ankle
 * position in the image, for one body side.
 */
data class StandingCalibration(
    val knee: Double,
    val hip: Double,
    val torsoPixels: Double,
    val anklePixels: Point2,
    val side: BodySide,
)
