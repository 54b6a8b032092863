/*
 * Voice-activity phases: silence, speech start, ongoing speech and speech end.
 */
package pl.britezo.aitrainer.audio

enum class VadState { SILENCE, START, SPEAKING, END }
