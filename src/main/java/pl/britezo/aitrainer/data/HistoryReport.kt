/*
 * Holds a finished activity report over a range of days and serializes it as JSON with schema 1.
 * The request's exercise filter and ongoing flag are echoed back, and a missing exercise id
 * becomes JSON null. Days and exercises are written as arrays in list order, each entry carrying
 * its totals' own JSON.
 */
package pl.britezo.aitrainer.data

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

data class HistoryReport(
  val request: HistoryReportRequest,
  val first: LocalDate,
  val last: LocalDate,
  val zone: String,
  val generated: String,
  val queryMs: Long,
  val totals: ReportTotals,
  val days: List<ReportDay>,
  val exercises: List<ReportExercise>,
) {
  /**
   * dateBasis marks that each session counts on the local day it started.
   */
  fun json(): String =
    JSONObject()
      .put("schema", 1)
      .put("kind", "history_activity_report")
      .put("experimental", true)
      .put("firstDay", first.toString())
      .put("lastDay", last.toString())
      .put("zone", zone)
      .put("dateBasis", "session_start")
      .put("generated", generated)
      .put("queryMs", queryMs)
      .put("exerciseId", request.exerciseId ?: JSONObject.NULL)
      .put("includeOngoing", request.includeOngoing)
      .put("totals", totals.json())
      .put("days", JSONArray().also { array -> days.forEach { array.put(JSONObject().put("day", it.day.toString()).put("totals", it.totals.json())) } })
      .put("exercises", JSONArray().also { array -> exercises.forEach { array.put(JSONObject().put("exerciseId", it.exerciseId).put("totals", it.totals.json())) } })
      .toString()
}
