// Stand-in for Vosk's Model (vosk-android is not served here and no Polish model can be had): it
// opens a model folder and reads its conf/model.conf (sample frequency, trailing silence that ends
// an utterance); a folder without it fails as a missing model does.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
    internal val sampleFrequency: Float
    internal val trailingSilenceSeconds: Float

    init {
        val conf = File(path, "conf/model.conf")
        if (!conf.isFile) throw IOException("Failed to create a model")
        val values = conf.readLines().map { it.trim().removePrefix("--") }.filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        sampleFrequency = values["sample-frequency"]?.toFloatOrNull() ?: 16000f
        trailingSilenceSeconds = values["endpoint.rule2.min-trailing-silence"]?.toFloatOrNull() ?: 0.5f
    }

    override fun close() {}
}
