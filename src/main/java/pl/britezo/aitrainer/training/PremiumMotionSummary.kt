/*
 * Holds one exercise's averaged motion metrics, a quality summary text and recommendations;
 * asymmetry may be null.
 */
package pl.britezo.aitrainer.training

data class PremiumMotionSummary(
    val exerciseId: String,
    val totalReps: Int,
    val avgRomDegrees: Double,
    val avgTempoRatio: Double,
    val avgAsymmetryPercent: Double?,
    val avgStabilityScore: Double,
    val qualitySummary: String,
    val recommendations: List<String>,
)
