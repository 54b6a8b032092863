/*
 * Contract for a closable 16-bit PCM source: start, read into short buffers, then stop.
 */
package pl.britezo.aitrainer.audio

interface PcmRecorder : AutoCloseable {
    val echoCancellation: Boolean
    fun start()
    fun read(buffer: ShortArray): Int
    fun stop()
}
