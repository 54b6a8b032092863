/*
 * Plain JVM tests of the voice rules: the Polish phrase router, the energy-based voice activity
 * detector and the timer for visibility announcements. route() wraps text in a RecognizedSpeech
 * with confidence 0.9 and the final flag set unless a case overrides them, so phrase matching is
 * tested apart from the confidence and partial-result gates. The detector and visibility tests
 * pass explicit millisecond timestamps, so timing thresholds are exercised without waiting.
 */
package pl.britezo.aitrainer.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pl.britezo.aitrainer.data.TrainerPreferences

class VoiceRulesTest {
    private fun route(text: String, confidence: Double? = 0.9, final: Boolean = true) =
        PolishVoiceRouter().route(RecognizedSpeech(text, confidence, final))

    @Test
    fun routerMapsEachIntentsPhrases() {
        val phrases = mapOf(
            VoiceIntent.START to "start|Rozpocznij",
            VoiceIntent.STOP to "stop|zatrzymaj|Przestań!",
            VoiceIntent.PAUSE to "pauza|wstrzymaj",
            VoiceIntent.RESUME to "kontynuuj|Trener, wznów.",
            VoiceIntent.COUNT to "ile|ile powtórzeń|ile zrobiłem|ile zrobiłam",
            VoiceIntent.HEART_RATE_READ to "puls|tętno|jakie mam tętno|jaki mam puls|sprawdź puls",
            VoiceIntent.EXERCISE_CONFIRM to "potwierdzam|tak, potwierdzam|potwierdź ćwiczenie|ustaw wykryte ćwiczenie",
            VoiceIntent.PAIN to "mam duszność|boli mnie|boli mnie plecy|boli mnie kolana|boli mnie kolano|mam zawroty głowy",
            VoiceIntent.ADAPTATION_APPLY to "zaakceptuj propozycję|zastosuj propozycję|zastosuj plan adaptacyjny",
            VoiceIntent.PLAN_READ to "odczytaj plan|jaki mam plan",
            VoiceIntent.PLAN_APPLY to "wybierz zapisany plan|użyj planu",
            VoiceIntent.HISTORY_READ to "odczytaj statystyki|odczytaj historię|jaką mam historię",
            VoiceIntent.INTERRUPT_SPEECH to "cisza|przerwij wypowiedź",
            VoiceIntent.PREFERENCE_CHANGE to "wybierz przysiad do krzesła|czas 45 sekund|mów mniej|nie licz na głos|styl motywujący",
            VoiceIntent.FEEDBACK_CHANGE to "zapisz ból po sesji|zapisz brak bólu po sesji",
        )
        // The keys must equal every enum entry, so a VoiceIntent added without phrases fails here.
        assertEquals(VoiceIntent.entries.toSet(), phrases.keys)
        for ((intent, list) in phrases) for (phrase in list.split('|')) {
            // Preference and feedback payloads are cleared so only the intent and the "recognized"
            // reason are compared; the phrase is the assertion message, which names the one that
            // failed.
            assertEquals(phrase, RoutedVoice(intent, "recognized"), route(phrase).copy(preference = null, feedback = null))
        }
    }

    @Test
    fun numberWordsSetPlanValuesWithinTheirRanges() {
        // Each phrase's preference command is applied in turn, starting from the defaults; !!
        // fails if a phrase gives no preference.
        val changed = listOf("ustaw dwie serie", "pięć powtórzeń", "przerwa dwie minuty", "mów więcej", "mów wolniej", "styl techniczny")
            .fold(TrainerPreferences()) { preferences, phrase -> route(phrase).preference!!.apply(preferences) }
        // Number words and units become values: two sets gives sets 2, five gives reps 5, two
        // minutes gives rest 120 seconds, and speaking slower gives rate 0.8.
        assertEquals(TrainerPreferences(sets = 2, reps = 5, rest = 120, talk = "Więcej", rate = 0.8f, style = "Techniczny"), changed)
        assertEquals(PreferenceCommand("reps", "10"), route("dziesięć powtórzeń").preference)
        assertEquals(PreferenceCommand("rest", "45"), route("przerwa 45 sekund").preference)
        assertEquals(FeedbackCommand(effort = 7), route("zapisz wysiłek siedem").feedback)
        assertEquals(FeedbackCommand(effort = 10), route("zapisz wysiłek 10").feedback)
        // A value outside its range, such as eleven reps, 20 seconds of rest or effort eleven,
        // rejects the whole phrase with reason unknown instead of being clamped.
        for (outOfRange in listOf("pięć serii", "jedenaście powtórzeń", "przerwa 20 sekund", "czas 10 sekund", "zapisz wysiłek jedenaście")) {
            assertEquals(outOfRange, RoutedVoice(null, "unknown"), route(outOfRange))
        }
    }

    @Test
    fun routerRefusesUnknownAndUncertainSpeech() {
        assertEquals(RoutedVoice(null, "unknown"), route("zrób mi kanapkę"))
        // 101 copies of "stop " make 505 characters; the phrase is rejected for length even though
        // it contains a stop word.
        assertEquals(RoutedVoice(null, "too_long"), route("stop ".repeat(101)))
        // Thresholds differ by intent: stop passes at 0.7 but not at 0.6, while start and a
        // preference change are refused at 0.7, and null or NaN confidence always counts as
        // uncertain.
        assertEquals(RoutedVoice(null, "uncertain"), route("stop", 0.6))
        assertEquals(VoiceIntent.STOP, route("stop", 0.7).intent)
        assertEquals(RoutedVoice(null, "uncertain"), route("start", 0.7))
        assertEquals(RoutedVoice(null, "uncertain"), route("start", null))
        assertEquals(RoutedVoice(null, "uncertain"), route("pauza", Double.NaN))
        assertEquals(RoutedVoice(null, "uncertain"), route("ustaw trzy serie", 0.7))
        // Stop, pause and silence act on a partial result; the rest wait for the final one.
        assertEquals(VoiceIntent.PAUSE, route("pauza", final = false).intent)
        assertEquals(RoutedVoice(null, "await_final"), route("start", final = false))
        assertEquals(RoutedVoice(null, "await_final"), route("ustaw trzy serie", final = false))
    }

    @Test
    fun vadStartsAfterSustainedVoiceAndEndsOnSilenceOrLength() {
        // Frames hold 320 samples and arrive every 20 ms; loud frames have amplitude 1000 and
        // quiet frames are all zeros.
        val loud = ShortArray(320) { 1000 }
        val quiet = ShortArray(320)
        val vad = EnergyVad()
        fun at(ms: Long, pcm: ShortArray) = vad.update(pcm, pcm.size, ms).state
        // A quiet frame before 40 ms of voice clears the onset.
        assertEquals(listOf(VadState.SILENCE, VadState.SILENCE, VadState.SILENCE, VadState.SILENCE, VadState.START),
            listOf(at(0, loud), at(20, quiet), at(40, loud), at(60, loud), at(80, loud)))
        // A quiet frame at 860 still reports SPEAKING, and one more quiet frame at 880 ends the
        // utterance for silence; the middle value matches the frame's amplitude, 0 here and 1000
        // below.
        assertEquals(VadState.SPEAKING, at(860, quiet))
        assertEquals(VadObservation(VadState.END, 0.0, "silence"), vad.update(quiet, 320, 880))
        at(1_000, loud)
        // A new onset at 1,000 gives START 40 ms later, just as in the first run.
        assertEquals(VadState.START, at(1_040, loud))
        assertEquals(VadState.SPEAKING, at(8_020, loud))
        // Voice without a pause from the start at 1,040 ends at 8,040, 7,000 ms later, with reason
        // max_duration.
        assertEquals(VadObservation(VadState.END, 1000.0, "max_duration"), vad.update(loud, 320, 8_040))
    }

    @Test
    fun visibilityIsAnnouncedWhenStableAndNotTooOften() {
        // Trace: a loss at 500 resets the timer, so READY comes at 1,900 after 1,000 ms of being
        // visible since 900. The same state at 30,000 is not repeated. WARNING comes at 31,500, a
        // second later than the loss at 30,500, and is repeated at 46,500 but not at 40,000.
        // Visible since 47,000, the person is stable by 48,000, yet READY waits until 50,500, so
        // announcements are spaced out beyond the stability time alone.
        val guidance = VisibilityGuidance()
        assertNull(guidance.update(true, 0))
        assertNull(guidance.update(false, 500))
        assertNull(guidance.update(true, 900))
        assertEquals(AudioCue.READY, guidance.update(true, 1_900)?.cue)
        assertNull(guidance.update(true, 30_000))
        assertNull(guidance.update(false, 30_500))
        assertEquals(AudioCue.WARNING, guidance.update(false, 31_500)?.cue)
        assertNull(guidance.update(false, 40_000))
        assertEquals(AudioCue.WARNING, guidance.update(false, 46_500)?.cue)
        assertNull(guidance.update(true, 47_000))
        assertNull(guidance.update(true, 48_000))
        assertEquals(AudioCue.READY, guidance.update(true, 50_500)?.cue)
    }
}
