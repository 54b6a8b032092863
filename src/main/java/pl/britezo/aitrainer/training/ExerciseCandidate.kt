/*
 * Carries one exercise id and name with a numeric confidence score and a free-text reasoning.
 */
package pl.britezo.aitrainer.training

data class ExerciseCandidate(
    val exerciseId: String,
    val name: String,
    val confidence: Double,
    val reasoning: String,
)
