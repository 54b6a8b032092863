/*
 * Pairs an exercise id with its ReportTotals as a value-equal data class.
 */
package pl.britezo.aitrainer.data

data class ReportExercise(val exerciseId: String, val totals: ReportTotals)
