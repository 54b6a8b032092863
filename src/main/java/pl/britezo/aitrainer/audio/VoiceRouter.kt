/*
 * Turns recognized speech into a routed result, or null when there is none.
 */
package pl.britezo.aitrainer.audio

interface VoiceRouter {
  fun route(speech: RecognizedSpeech): RoutedVoice?
}
