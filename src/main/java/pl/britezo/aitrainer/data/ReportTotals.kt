/*
 * Folds workout snapshots into running counters without mutation: each add returns a copy with one
 * more session counted. The same counters, plus the derived mean effort, are exported either as a
 * JSON object or as a spoken Polish summary.
 */
package pl.britezo.aitrainer.data

import org.json.JSONException
import org.json.JSONObject

data class ReportTotals(
        val sessions: Long = 0,
        val completed: Long = 0,
        val reps: Long = 0,
        val holdSeconds: Long = 0,
        val movementMs: Long = 0,
        val effortSum: Long = 0,
        val effortAnswers: Long = 0,
        val painAnswers: Long = 0,
        val painReports: Long = 0
) {
    /**
     * Null when there are no effort answers, which avoids dividing by zero. For example, an
     * effortSum of 14 over 2 answers gives 7.0.
     */
    val meanEffort: Double?
        get() = effortAnswers.takeIf { it != 0L }?.let { effortSum.toDouble() / it }

    /**
     * Timed exercises add s.total to holdSeconds and all others add it to reps. Effort and pain
     * count as answers only when non-null, and a pain report counts only when pain is true.
     */
    fun add(s: WorkoutSnapshot): ReportTotals =
            copy(
                    sessions = sessions + 1,
                    completed = completed + if (s.status == "COMPLETED") 1 else 0,
                    reps = reps + if (s.exercise.timed) 0 else s.total,
                    holdSeconds = holdSeconds + if (s.exercise.timed) s.total else 0,
                    movementMs = movementMs + s.repetitions.sumOf { it.rep.totalMs },
                    effortSum = effortSum + (s.feedback?.effort ?: 0),
                    effortAnswers = effortAnswers + if (s.feedback?.effort != null) 1 else 0,
                    painAnswers = painAnswers + if (s.feedback?.pain != null) 1 else 0,
                    painReports = painReports + if (s.feedback?.pain == true) 1 else 0
            )

    /**
     * A missing mean is written as JSONObject.NULL, so the meanEffort key is always present.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject =
            JSONObject()
                    .put("sessions", sessions)
                    .put("completed", completed)
                    .put("reps", reps)
                    .put("holdSeconds", holdSeconds)
                    .put("movementMs", movementMs)
                    .put("meanEffort", meanEffort ?: JSONObject.NULL)
                    .put("effortAnswers", effortAnswers)
                    .put("painAnswers", painAnswers)
                    .put("painReports", painReports)

    /**
     * movementMs is spoken in whole seconds through integer division, so 2500 becomes 2.
     */
    fun spoken(): String {
        val wysiłek =
                meanEffort?.let {
                    "Średni zgłoszony wysiłek ${"%.1f".format(it)} z 10, z $effortAnswers odpowiedzi. "
                }
                        ?: "Brak odpowiedzi o wysiłku. "
        // The branch depends on painAnswers, so answers with zero pain reports still produce a
        // counted sentence.
        val ból =
                if (painAnswers == 0L) "Brak odpowiedzi o bólu. "
                else "Ból zgłoszony w $painReports z $painAnswers odpowiedzi o bólu. "
        return "$sessions sesji, $completed ukończonych. $reps powtórzeń i $holdSeconds sekund pozycji. Suma czasów zaliczonych pomiarów ${movementMs / 1000} sekund. $wysiłek${ból}To deklaracje, nie ocena techniki."
    }
}
