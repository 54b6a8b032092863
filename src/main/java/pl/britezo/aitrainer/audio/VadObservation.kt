/*
 * Pairs a voice-activity state with its RMS level and an optional reason.
 */
package pl.britezo.aitrainer.audio

data class VadObservation(val state: VadState, val rms: Double, val reason: String? = null)
