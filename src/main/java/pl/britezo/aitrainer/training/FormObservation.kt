package pl.britezo.aitrainer.training

/**
 * Pojedyncza obserwacja jakości techniki.
 * Zawiera treść komunikatu, priorytet wyświetlania i opcjonalnie metrykę.
 */
data class FormObservation(
    val kind: FormIssueKind,
    val cue: String,
    val priority: Int,
    val timestampMs: Long,
    val repNumber: Int? = null,
    val metricValue: Double? = null,
)
