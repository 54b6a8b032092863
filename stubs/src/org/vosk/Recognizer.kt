// Stand-in for Vosk's Recognizer (vosk-android is not served here and no Polish model can be had).
// It has no acoustic model: it takes its text from the samples it is fed. Each 16-bit sample at or
// above 1000 carries one character (code = sample - 1000); a run of lower samples as long as the
// model's trailing silence ends the utterance. Results use Vosk's JSON shape: "text" / "partial",
// with "result" / "partial_result" words (conf, start, end, word) when words are switched on; conf
// is 1.0, as the characters are read exactly.
package org.vosk

import org.json.JSONArray
import org.json.JSONObject

class Recognizer(model: Model, private val sampleRate: Float) : AutoCloseable {
    private val endSamples = maxOf(1, (model.trailingSilenceSeconds * sampleRate).toInt())
    private var words = false
    private var partialWords = false
    private val chars = StringBuilder()
    // Stream position (in samples) of each character, for the word times.
    private val positions = ArrayList<Long>()
    private var position = 0L
    private var silent = 0
    private var lastFinal: String? = null
    private var closed = false

    init {
        require(sampleRate > 0f && sampleRate == model.sampleFrequency) { "Unsupported sample rate" }
    }

    fun setWords(words: Boolean) { this.words = words }

    fun setPartialWords(partialWords: Boolean) { this.partialWords = partialWords }

    fun acceptWaveForm(data: ShortArray, len: Int): Boolean {
        check(!closed)
        require(len in 0..data.size)
        var ended = false
        for (i in 0 until len) {
            val sample = data[i].toInt()
            if (sample >= 1000) {
                chars.append((sample - 1000).toChar())
                positions.add(position)
                silent = 0
            } else if (chars.isNotEmpty() && ++silent >= endSamples) {
                lastFinal = json(final = true)
                clear()
                ended = true
            }
            position++
        }
        return ended
    }

    val result: String
        get() = lastFinal.also { lastFinal = null } ?: JSONObject().put("text", "").toString()

    val partialResult: String
        get() = json(final = false)

    val finalResult: String
        get() = json(final = true).also { clear() }

    fun reset() {
        clear()
        lastFinal = null
    }

    override fun close() { closed = true }

    private fun clear() {
        chars.setLength(0)
        positions.clear()
        silent = 0
    }

    private fun json(final: Boolean): String {
        val list = JSONArray()
        var start = -1
        for (i in 0..chars.length) {
            if (i < chars.length && !chars[i].isWhitespace()) { if (start < 0) start = i; continue }
            if (start < 0) continue
            list.put(JSONObject()
                .put("conf", 1.0)
                .put("start", positions[start] / sampleRate.toDouble())
                .put("end", (positions[i - 1] + 1) / sampleRate.toDouble())
                .put("word", chars.substring(start, i)))
            start = -1
        }
        val text = (0 until list.length()).joinToString(" ") { list.getJSONObject(it).getString("word") }
        val root = JSONObject()
        if (final) {
            if (words && list.length() > 0) root.put("result", list)
            root.put("text", text)
        } else {
            if (partialWords && list.length() > 0) root.put("partial_result", list)
            root.put("partial", text)
        }
        return root.toString()
    }
}
