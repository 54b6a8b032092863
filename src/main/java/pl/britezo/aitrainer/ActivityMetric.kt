/*
 * Names three report totals with display labels and reads the matching count from ReportTotals.
 */
package pl.britezo.aitrainer

import pl.britezo.aitrainer.data.ReportTotals

/**
 * Metryka aktywności odczytywana z podsumowania raportu.
 */
internal enum class ActivityMetric(val label: String) {
    SESSIONS("Sesje"),
    REPS("Powtórzenia"),
    HOLD_SECONDS("Sekundy pozycji");

    /**
     * The when is exhaustive, so adding a constant forces adding its mapping here.
     */
    fun value(t: ReportTotals): Long = when (this) {
        SESSIONS -> t.sessions
        REPS -> t.reps
        HOLD_SECONDS -> t.holdSeconds
    }
}
