/*
 * Holds the detected candidate, per-key scores, sampled frame count and reliability flag.
 */
package pl.britezo.aitrainer.training

data class ClassificationReport(
    val detected: ExerciseCandidate?,
    val scores: Map<String, Double>,
    val sequenceFramesSampled: Int,
    val isReliable: Boolean
)
