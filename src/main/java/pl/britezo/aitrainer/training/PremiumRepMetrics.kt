/*
 * Records one rep's measurements: range of motion in degrees, descent and ascent times in
 * milliseconds, stability and confidence; asymmetry may be null.
 */
package pl.britezo.aitrainer.training

data class PremiumRepMetrics(
    val repNumber: Int,
    val exerciseId: String,
    val romDegrees: Double,
    val descentTempoMs: Long,
    val ascentTempoMs: Long,
    val tempoRatio: Double,
    val asymmetryIndex: Double?,
    val stabilityScore: Double,
    val confidence: Double,
    val ruleVersion: Int = 2,
)
