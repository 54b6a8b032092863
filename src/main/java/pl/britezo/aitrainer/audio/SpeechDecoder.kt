/*
 * A closeable decoder fed 16-bit PCM chunks, where accept may return null but finish returns a
 * non-null result.
 */
package pl.britezo.aitrainer.audio

import org.json.JSONException

interface SpeechDecoder : AutoCloseable {
    @Throws(JSONException::class)
    fun accept(pcm16: ShortArray, samples: Int): RecognizedSpeech?
    @Throws(JSONException::class)
    fun finish(): RecognizedSpeech
    fun reset()
}
