/*
 * Keeps running workout-history totals immutably: each add returns a new copy, and a sign of -1
 * subtracts a snapshot that was added earlier.
 */
package pl.britezo.aitrainer.data

data class HistoryStatistics(
    val sessions: Long = 0,
    val completed: Long = 0,
    val reps: Long = 0,
    val movementMs: Long = 0,
    val holdSeconds: Long = 0
) {
    /**
     * Timed exercises count total as hold seconds and other exercises count it as reps. For
     * example, a timed snapshot with total 45 adds 45 to holdSeconds and 0 to reps. completed
     * changes only when status equals "COMPLETED".
     */
    fun add(snapshot: WorkoutSnapshot, sign: Int = 1): HistoryStatistics = copy(
        sessions = sessions + sign,
        completed = completed + if (snapshot.status == "COMPLETED") sign else 0,
        reps = reps + if (snapshot.exercise.timed) 0 else sign.toLong() * snapshot.total,
        movementMs = movementMs + sign * snapshot.repetitions.sumOf { it.rep.totalMs },
        holdSeconds = holdSeconds + if (snapshot.exercise.timed) sign.toLong() * snapshot.total else 0
    )
}
