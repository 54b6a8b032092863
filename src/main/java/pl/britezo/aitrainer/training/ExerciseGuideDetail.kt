package pl.britezo.aitrainer.training

/** Rozbudowane szczegóły techniki wykonania ćwiczenia. */
data class ExerciseGuideDetail(
    val exerciseId: String,
    val targetMuscles: List<String>,
    val startingPosition: String,
    val movementDescription: String,
    val returnDescription: String,
    val commonMistakes: List<String>,
    val safetyTips: List<String>,
)
