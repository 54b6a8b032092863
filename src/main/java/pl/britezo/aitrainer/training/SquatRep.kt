package pl.britezo.aitrainer.training

/** One completed repetition. */
data class SquatRep(
    val number: Int,
    val timestampMs: Long,
    val kneeRange: Double,
    val hipRange: Double,
    val descentMs: Long,
    val ascentMs: Long,
    val totalMs: Long,
)
