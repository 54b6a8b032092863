/*
 * Pairs the current squat count state with the events produced alongside it.
 */
package pl.britezo.aitrainer.training

data class SquatUpdate(
    val state: SquatCount,
    val events: List<SquatEvent>,
)
