/*
 * Accumulates workout snapshots into a history report covering request.days calendar days that end
 * today in the given zone. add filters each snapshot by the requested exercise and, unless ongoing
 * sessions are included, by a final status. It then folds the snapshot into the day it started on,
 * the overall totals and a per-exercise total. finish packages this state and orders exercises by
 * the catalog.
 */
package pl.britezo.aitrainer.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import pl.britezo.aitrainer.training.ExerciseCatalog

class HistoryReportBuilder(
  private val request: HistoryReportRequest,
  private val today: LocalDate,
  private val zone: ZoneId,
) {
  /**
   * With days 7, first is six days before today, so the range includes today.
   */
  private val first = today.minusDays(request.days - 1L)
  private var totals = ReportTotals()
  /**
   * Every day starts with empty totals, so days without sessions still appear in ascending order.
   */
  private val days =
    (0 until request.days).associate { first.plusDays(it.toLong()) to ReportTotals() }.toMutableMap()
  private val exercises = linkedMapOf<String, ReportTotals>()

  fun add(s: WorkoutSnapshot) {
    if (request.exerciseId != null && s.exerciseId != request.exerciseId) return
    if (!request.includeOngoing && s.status !in FINAL_SESSION_STATUSES) return
    // started must be an ISO-8601 instant; it is mapped to its calendar day in the report zone.
    val started = Instant.parse(s.started).atZone(zone).toLocalDate()
    // Snapshots starting outside the range are dropped and count nowhere, not even in totals.
    val day = days[started] ?: return
    days[started] = day.add(s)
    totals = totals.add(s)
    exercises[s.exerciseId] = (exercises[s.exerciseId] ?: ReportTotals()).add(s)
  }

  fun finish(queryMs: Long): HistoryReport =
    HistoryReport(
      request = request,
      first = first,
      last = today,
      zone = zone.id,
      generated = Instant.now().toString(),
      queryMs = queryMs,
      totals = totals,
      days = days.map { ReportDay(it.key, it.value) },
      exercises =
        ExerciseCatalog.all.mapNotNull { exercise ->
          exercises[exercise.id]?.let { ReportExercise(exercise.id, it) }
        },
    )

  private companion object {
    // Statuses are matched as strings, so any other status counts as ongoing.
    val FINAL_SESSION_STATUSES = setOf("COMPLETED", "ABORTED", "INTERRUPTED")
  }
}
