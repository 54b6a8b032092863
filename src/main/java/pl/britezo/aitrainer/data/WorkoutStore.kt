/*
 * Declares the single operation for persisting a workout snapshot.
 */
package pl.britezo.aitrainer.data

interface WorkoutStore {

    fun save(snapshot: WorkoutSnapshot)
}
