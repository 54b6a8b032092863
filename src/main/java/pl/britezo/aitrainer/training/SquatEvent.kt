/*
 * Carries one counter event: a kind plus optional reason, phase or rep.
 */
package pl.britezo.aitrainer.training

data class SquatEvent(val kind: String, val reason: String? = null, val phase: SquatPhase? = null, val rep: SquatRep? = null)
