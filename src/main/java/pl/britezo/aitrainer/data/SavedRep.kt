/*
 * Pairs one squat repetition with the number of its set.
 */
package pl.britezo.aitrainer.data

import pl.britezo.aitrainer.training.SquatRep

data class SavedRep(val set: Int, val rep: SquatRep)
