package pl.britezo.aitrainer.training

/** Squat measurement derived from one pose. */
data class SquatGeometry(
    val status: GeometryStatus = GeometryStatus.NO_POSE,
    val side: BodySide? = null,
    val knee: Double? = null,
    val hip: Double? = null,
    val calibration: StandingCalibration? = null,
    val progress: Double = 0.0,
    val normalized: List<Point2> = emptyList(),
    val torsoPixels: Double? = null,
    val anklePixels: Point2? = null,
)
