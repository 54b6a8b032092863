/*
 * Contract for feeding timestamped squat geometry frames, resetting or interrupting, and reading
 * current count state.
 */
package pl.britezo.aitrainer.training

interface RepCounter {
    fun interrupt(reason: String): SquatUpdate
    fun newSession(): SquatUpdate
    fun update(geometry: SquatGeometry, timestampMs: Long): SquatUpdate
    val state: SquatCount
}
