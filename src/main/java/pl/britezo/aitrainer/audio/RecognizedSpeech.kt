/*
 * One recognizer result: transcript, optional confidence and whether it is final.
 */
package pl.britezo.aitrainer.audio

data class RecognizedSpeech(val text: String, val confidence: Double?, val isFinal: Boolean)
