/*
 * Routing outcome: a nullable intent, a reason string, and optional preference and feedback
 * commands.
 */
package pl.britezo.aitrainer.audio

data class RoutedVoice(
    val intent: VoiceIntent?,
    val reason: String,
    val preference: PreferenceCommand? = null,
    val feedback: FeedbackCommand? = null
)
