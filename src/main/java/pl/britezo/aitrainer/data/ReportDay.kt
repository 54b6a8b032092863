/*
 * Pairs a calendar date with its ReportTotals as a value-equal data class.
 */
package pl.britezo.aitrainer.data

import java.time.LocalDate

data class ReportDay(val day: LocalDate, val totals: ReportTotals)
