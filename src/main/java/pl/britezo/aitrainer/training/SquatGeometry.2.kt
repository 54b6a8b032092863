package pl.britezo.aitrainer.training

import kotlin.math.acos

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
