package pl.britezo.aitrainer.audio

/** Non-verbal audio prompts. */
enum class AudioCue { READY, WARNING, STOP }
