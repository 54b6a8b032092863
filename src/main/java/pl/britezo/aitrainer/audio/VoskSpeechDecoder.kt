/*
 * Decodes 16 kHz 16-bit PCM audio with a Vosk model and recognizer, turning each JSON result into
 * RecognizedSpeech with its text, a confidence and a final flag. Construction loads the model from
 * the prepared files and then builds the recognizer. If either step throws, construction fails,
 * and a recognizer failure also closes the model first. accept, finish and reset all require the
 * decoder to still be open, while close releases the recognizer and then the model only once. Each
 * final result, and each partial whose text changed, is written to the event journal.
 */
package pl.britezo.aitrainer.audio

import android.content.Context
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import pl.britezo.aitrainer.TrainerApplication
import pl.britezo.aitrainer.journal.EventJournal

class VoskSpeechDecoder(
  context: Context,
  private val journal: EventJournal =
    (context.applicationContext as TrainerApplication).journal,
) : SpeechDecoder {
  private val model =
    try {
      Model(SpeechModelFiles.prepare(context).absolutePath)
    } catch (failure: Throwable) {
      journal.record(
        "stt",
        "initialization.failed",
        mapOf("type" to failure.javaClass.simpleName),
      )
      // Rethrows after journaling, so the decoder is never built without a model.
      throw failure
    }

  private val recognizer =
    try {
      // Word output on both results and partials supplies the per-word conf values that parse
      // reads.
      Recognizer(model, 16000f).apply {
        setWords(true)
        setPartialWords(true)
      }
    } catch (failure: Throwable) {
      // The half-built decoder is never returned and its close cannot run, so the already loaded
      // model is released here.
      model.close()
      throw failure
    }

  /**
   * Text of the last journaled result, used to skip repeated partials; reset clears it.
   */
  private var lastText = ""
  private var closed = false

  init {
    journal.record(
      "stt",
      "initialized",
      mapOf("model" to "vosk-model-small-pl-0.22", "sampleRate" to "16000"),
    )
  }

  override fun accept(pcm16: ShortArray, samples: Int): RecognizedSpeech {
    check(!closed)
    // samples counts the leading values of pcm16 to feed, and zero is allowed.
    require(samples in 0..pcm16.size)
    // True when the recognizer ends an utterance; result then holds its final text, otherwise
    // partialResult holds the text so far.
    val final = recognizer.acceptWaveForm(pcm16, samples)
    return parse(if (final) recognizer.result else recognizer.partialResult, final)
  }

  override fun finish(): RecognizedSpeech {
    check(!closed)
    // finalResult flushes any audio still pending and yields a final result.
    return parse(recognizer.finalResult, final = true)
  }

  override fun reset() {
    check(!closed)
    recognizer.reset()
    lastText = ""
    journal.record("stt", "decoder.reset")
  }

  override fun close() {
    // Makes repeated close calls a no-op.
    if (closed) return
    closed = true
    try {
      recognizer.close()
    } finally {
      model.close()
      journal.record("stt", "closed")
    }
  }

  private fun parse(json: String, final: Boolean): RecognizedSpeech {
    val root = JSONObject(json)
    // Final words come under result and partial words under partial_result. Word confs 0.9 and 0.6
    // give 0.6, while a word without conf gives null.
    val words = root.optJSONArray(if (final) "result" else "partial_result")
    // Lowest per-word confidence, only when every word has a valid one
    val confidence =
      if (words == null || words.length() == 0) null
      else
        (0 until words.length())
          .map { words.getJSONObject(it).optDouble("conf", Double.NaN) }
          .takeIf { values -> values.all { it.isFinite() && it in 0.0..1.0 } }
          ?.minOrNull()
    val text = root.optString(if (final) "text" else "partial")
    // Final results are always journaled; partials "a", "a", "ab" journal only twice.
    if (text != lastText || final) {
      journal.record(
        "stt",
        if (final) "recognition.final" else "recognition.partial",
        mapOf("text" to text, "confidence" to (confidence?.toString() ?: "unknown")),
      )
      lastText = text
    }
    return RecognizedSpeech(text, confidence, final)
  }
}
