/*
 * Holds one workout session's saved state: progress counters, recorded repetitions, revision
 * number and optional feedback.
 */
package pl.britezo.aitrainer.data

import pl.britezo.aitrainer.training.ExerciseCatalog
import pl.britezo.aitrainer.training.ExerciseDefinition

data class WorkoutSnapshot(
    val id: String,
    val started: String,
    val updated: String,
    val status: String,
    val source: String,
    val target: Int,
    val sets: Int,
    val currentSet: Int,
    val count: Int,
    val total: Int,
    val repetitions: List<SavedRep>,
    val revision: Long,
    val exerciseId: String = "squat",
    val feedback: SessionFeedback? = null
) {
    /**
     * Looked up from exerciseId on every read, not stored, so it always follows exerciseId.
     */
    val exercise: ExerciseDefinition get() = ExerciseCatalog.get(exerciseId)
}
