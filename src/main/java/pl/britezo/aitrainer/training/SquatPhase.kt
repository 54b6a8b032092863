/*
 * Names the stages of a squat repetition, from awaiting reference to goal.
 */
package pl.britezo.aitrainer.training

enum class SquatPhase {
    WAITING_FOR_REFERENCE, READY, DESCENDING, BOTTOM, ASCENDING, COMPLETED, GOAL_REACHED,
}
