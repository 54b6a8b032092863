/*
 * Opens the microphone as 16 kHz mono 16-bit PCM from the voice communication source and attaches
 * the platform echo canceller when one can be enabled. Construction fails if permission is
 * missing, the format is unsupported or the recorder does not initialize. After that, start, read
 * and stop drive capture, and close stops capture and then releases the echo canceller and the
 * recorder.
 */
package pl.britezo.aitrainer.audio

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import kotlin.math.max

class AndroidPcmRecorder(context: Context) : PcmRecorder {
    private val recorder: AudioRecord
    private val echo: AcousticEchoCanceler?
    override val echoCancellation: Boolean

    init {
        check(context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            "Microphone permission required"
        }
        val minimum = AudioRecord.getMinBufferSize(
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        check(minimum > 0) { "Unsupported microphone format" }
        recorder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(16000)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setBufferSizeInBytes(max(minimum, 10240))
            .build()
        // Releases the native recorder before throwing, because the half-built object is never
        // returned to be closed.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw IllegalStateException("Microphone initialization failed")
        }
        val candidate = if (AcousticEchoCanceler.isAvailable()) {
            runCatching { AcousticEchoCanceler.create(recorder.audioSessionId) }.getOrNull()
        } else null
        // Keeps the canceller only if enabling it takes effect; otherwise it is released and
        // echoCancellation reports false.
        echo = candidate?.takeIf {
            runCatching { it.enabled = true; it.enabled }.getOrDefault(false)
        }
        if (echo == null) candidate?.release()
        echoCancellation = echo?.enabled == true
    }

    override fun start() {
        recorder.startRecording()
        check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING)
    }

    /**
     * Blocks until the buffer fills, then returns the number of samples read or a negative
     * AudioRecord error code.
     */
    override fun read(buffer: ShortArray): Int = recorder.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
    override fun stop() { if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder.stop() }

    override fun close() {
        try { stop() } finally {
            echo?.release(); recorder.release()
        }
    }
}
