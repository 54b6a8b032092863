package pl.britezo.aitrainer.training

import kotlin.math.acos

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

/**
 * The angle at joint is in degrees, from 0 to 180. It is null when either arm has near-zero
 * length.
 */
fun jointAngle(a: Point2, joint: Point2, b: Point2): Double? {
    val first = a.minus(joint)
    val second = b.minus(joint)
    val denominator = first.length() * second.length()
    if (!denominator.isFinite() || denominator < 1e-8) return null
    val cosine = ((first.x * second.x) + (first.y * second.y)) / denominator
    // Rounding can push the cosine just outside [-1, 1], where acos returns NaN.
    return Math.toDegrees(acos(cosine.coerceIn(-1.0, 1.0))).takeIf { it.isFinite() }
}
