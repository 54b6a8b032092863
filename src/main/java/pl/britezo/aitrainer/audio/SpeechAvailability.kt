package pl.britezo.aitrainer.audio

/**
 * OFFLINE_POLISH is the only state that names a usable text-to-speech voice.
 */
enum class SpeechAvailability { INITIALIZING, OFFLINE_POLISH, UNAVAILABLE }
