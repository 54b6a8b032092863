/*
 * Names four voice input states: disabled, preparing, listening and failed.
 */
package pl.britezo.aitrainer.audio

enum class VoiceInputStatus {
  DISABLED,
  PREPARING,
  LISTENING,
  FAILED,
}
