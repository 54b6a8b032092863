package pl.britezo.aitrainer.training

/** Rozbudowane szczegóły techniki wykonania ćwiczenia. */
data class ExerciseGuideDetail(
    val id: String,
    val muscles: List<String>,
    val startingPosition: String,
    val descentTechnique: String,
    val ascentTechnique: String,
    val commonErrors: List<String>,
    val safetyWarnings: List<String>,
)
