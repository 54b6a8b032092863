package pl.britezo.aitrainer.audio

/** Spoken coaching text accompanied by a non-verbal cue. */
data class CoachMessage(val text: String, val cue: AudioCue)
