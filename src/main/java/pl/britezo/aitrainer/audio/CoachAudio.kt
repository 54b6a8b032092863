/*
 * Speaks coaching messages, optionally interrupting current speech, and stops output with a
 * reason.
 */
package pl.britezo.aitrainer.audio

interface CoachAudio : AutoCloseable {
    fun speak(message: CoachMessage, interrupt: Boolean = false)
    fun stop(reason: String = "requested")
}
