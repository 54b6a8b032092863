/*
 * Checks report options on construction, so every built request holds an allowed day window.
 */
package pl.britezo.aitrainer.data

import pl.britezo.aitrainer.training.ExerciseCatalog

data class HistoryReportRequest(
    val days: Int = 30,
    val exerciseId: String? = null,
    val includeOngoing: Boolean = false
) {
    init {
        require(days in setOf(14, 30, 90))
        // A null id skips the catalog lookup, and the looked-up result is discarded.
        exerciseId?.let { ExerciseCatalog.get(it) }
    }
}
