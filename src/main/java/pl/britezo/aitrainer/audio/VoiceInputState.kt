/*
 * Snapshot of the voice input status with an optional user-facing error message.
 */
package pl.britezo.aitrainer.audio

data class VoiceInputState(
    val status: VoiceInputStatus = VoiceInputStatus.DISABLED,
    val error: String? = null,
)
