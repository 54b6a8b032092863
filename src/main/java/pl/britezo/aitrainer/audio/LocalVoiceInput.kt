/*
 * A closable voice input that is started, and stopped with a reason.
 */
package pl.britezo.aitrainer.audio

interface LocalVoiceInput : AutoCloseable {
    fun start()
    fun stop(reason: String)
}
