/*
 * Maps a recognized Polish utterance to a voice intent and a status string, rejecting input that
 * is too long, unmatched, low in confidence or not yet final. The text is normalized once and
 * offered to the preference parser and the feedback parser. Only if both return null is it matched
 * whole against fixed phrases. Each intent then passes a confidence gate whose threshold depends
 * on the intent, and a finality check that partial results pass only for stop, pause and speech
 * interruption.
 */
package pl.britezo.aitrainer.audio

import java.text.Normalizer

class PolishVoiceRouter : VoiceRouter {
    override fun route(speech: RecognizedSpeech): RoutedVoice {
        // Length is checked on the raw text, before any regex work.
        if (speech.text.length > 500) return RoutedVoice(null, "too_long")
        // Lowercase, strip diacritics and punctuation, collapse whitespace, drop the "trener " address.
        val normal = Normalizer.normalize(
            speech.text.lowercase().replace('ł', 'l'),
            Normalizer.Form.NFD,
        ).replace("\\p{M}".toRegex(), "")
            .replace(Regex("[^a-z0-9 ]"), " ").trim().replace(Regex("\\s+"), " ")
            .removePrefix("trener ")
        // Both parsers run on every phrase; when both match, the preference wins and the feedback
        // result is still carried in the routed result.
        val preference = PolishPreferenceCommands.parse(normal)
        val feedback = PolishFeedbackCommands.parse(normal)
        if (preference != null) {
            return route(speech, VoiceIntent.PREFERENCE_CHANGE, preference, feedback)
        }
        if (feedback != null) {
            return route(speech, VoiceIntent.FEEDBACK_CHANGE, feedback = feedback)
        }
        // Only exact whole-phrase matches count, so any extra word gives "unknown", which returns
        // before any confidence check.
        val intent = when (normal) {
            "start", "rozpocznij" -> VoiceIntent.START
            "stop", "zatrzymaj", "przestan" -> VoiceIntent.STOP
            "pauza", "wstrzymaj" -> VoiceIntent.PAUSE
            "kontynuuj", "wznow" -> VoiceIntent.RESUME
            "ile", "ile powtorzen", "ile zrobilem", "ile zrobilam" -> VoiceIntent.COUNT
            "puls", "tetno", "jakie mam tetno", "jaki mam puls", "sprawdz puls" ->
                VoiceIntent.HEART_RATE_READ
            "potwierdzam", "tak potwierdzam", "potwierdz cwiczenie", "ustaw wykryte cwiczenie" ->
                VoiceIntent.EXERCISE_CONFIRM
            "mam dusznosc", "boli mnie", "boli mnie plecy", "boli mnie kolana", "boli mnie kolano",
            "mam zawroty glowy" -> VoiceIntent.PAIN
            "zaakceptuj propozycje", "zastosuj propozycje", "zastosuj plan adaptacyjny" ->
                VoiceIntent.ADAPTATION_APPLY
            "odczytaj plan", "jaki mam plan" -> VoiceIntent.PLAN_READ
            "wybierz zapisany plan", "uzyj planu" -> VoiceIntent.PLAN_APPLY
            "odczytaj statystyki", "odczytaj historie", "jaka mam historie" ->
                VoiceIntent.HISTORY_READ
            "cisza", "przerwij wypowiedz" -> VoiceIntent.INTERRUPT_SPEECH
            else -> return RoutedVoice(null, "unknown")
        }
        val confidence = speech.confidence
        // A missing, NaN, infinite or out-of-range confidence is always uncertain; otherwise STOP
        // at 0.70 passes the 0.65 threshold while START at 0.70 fails the 0.80 one.
        if (confidence == null || !confidence.isFinite() || confidence !in 0.0..1.0 ||
            confidence < if (intent in HighConfidenceIntents) 0.80 else 0.65
        ) return RoutedVoice(null, "uncertain")
        // Partial results are acted on only for these safety intents, so stopping does not wait
        // for the recognizer to finish.
        if (!speech.isFinal && intent !in rawSafetyIntents) {
            return RoutedVoice(null, "await_final")
        }
        return RoutedVoice(intent, "recognized")
    }

    /**
     * Parsed commands always need 0.80 confidence and a final result, with no exception for
     * partial speech.
     */
    private fun route(
        speech: RecognizedSpeech,
        intent: VoiceIntent,
        command: PreferenceCommand? = null,
        feedback: FeedbackCommand? = null,
    ): RoutedVoice {
        val confidence = speech.confidence
        if (confidence == null || !confidence.isFinite() || confidence !in 0.0..1.0 ||
            confidence < 0.80
        ) return RoutedVoice(null, "uncertain")
        if (!speech.isFinal) return RoutedVoice(null, "await_final")
        return RoutedVoice(intent, "recognized", command, feedback)
    }

    private companion object {
        val HighConfidenceIntents = setOf(
            VoiceIntent.START,
            VoiceIntent.RESUME,
            VoiceIntent.PREFERENCE_CHANGE,
            VoiceIntent.PLAN_APPLY,
            VoiceIntent.FEEDBACK_CHANGE,
            VoiceIntent.EXERCISE_CONFIRM,
            VoiceIntent.ADAPTATION_APPLY,
        )
        val rawSafetyIntents = setOf(
            VoiceIntent.STOP,
            VoiceIntent.PAUSE,
            VoiceIntent.INTERRUPT_SPEECH,
        )
    }
}
