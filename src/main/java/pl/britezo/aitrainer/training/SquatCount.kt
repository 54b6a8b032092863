/*
 * Immutable count snapshot whose defaults wait for a reference, with zero of ten reps.
 */
package pl.britezo.aitrainer.training

data class SquatCount(
    val phase: SquatPhase = SquatPhase.WAITING_FOR_REFERENCE,
    val count: Int = 0,
    val target: Int = 10,
    val lastRep: SquatRep? = null,
    val lastRejection: String? = null,
)
