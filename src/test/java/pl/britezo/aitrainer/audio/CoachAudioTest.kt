/*
 * Checks that the offline coach audio speaks only through a Polish voice installed on the device,
 * plays tones alone when there is none, and holds back a message asked for before the engine is
 * ready. Each case drives Robolectric's text-to-speech shadow by hand. Voices are registered
 * first, then the audio object is built, and then started() fires the engine's init callback and
 * drains the main looper so that posted work runs before the assertions.
 */
package pl.britezo.aitrainer.audio

import android.app.Application
import android.media.ToneGenerator
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import pl.britezo.aitrainer.journal.EventJournal

@RunWith(RobolectricTestRunner::class)
class CoachAudioTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Journal that drops every record, so the audio classes can log without any storage behind
     * them.
     */
    private val journal = object : EventJournal {
        override fun record(source: String, event: String, fields: Map<String, String>) {}
    }

    private fun voice(name: String, locale: Locale, network: Boolean = false) =
        Voice(name, locale, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, network, emptySet())

    /** Builds the audio, lets the TTS engine report its start and runs what that posts. */
    private fun started(audio: OfflineCoachAudio, beforeInit: () -> Unit = {}): ShadowTextToSpeech {
        // Takes the engine that the audio object just created, so started must be called right
        // after construction, before any other engine exists.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        beforeInit()
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Init handling is posted to the main looper; without idling, availability and the spoken
        // list would not have changed yet.
        shadowOf(Looper.getMainLooper()).idle()
        return tts
    }

    @Test
    fun speaksWithALocalPolishVoiceAndPlaysOnlyTonesWithoutOne() {
        // Only an English device voice and a Polish network voice exist here, so neither counts as
        // a local Polish voice.
        ShadowTextToSpeech.addVoice(voice("en-local", Locale.US))
        ShadowTextToSpeech.addVoice(voice("pl-network", Locale("pl", "PL"), network = true))
        val toneOnly = OfflineCoachAudio(context, journal)
        val silentTts = started(toneOnly)
        toneOnly.speak(CoachMessage("Nie widzę sylwetki.", AudioCue.WARNING))
        assertEquals(SpeechAvailability.UNAVAILABLE, toneOnly.availability)
        // The warning reaches no engine, yet its tone is still played; it is the first entry in
        // the tone list checked below.
        assertEquals(emptyList<String>(), silentTts.spokenTextList)

        ShadowTextToSpeech.addVoice(voice("pl-local", Locale("pl", "PL")))
        var completed = 0
        val audio = OfflineCoachAudio(context, journal) { completed++ }
        // A message asked for while the engine starts is spoken once it is ready.
        val tts = started(audio) { audio.speak(CoachMessage("Zaczynamy.", AudioCue.READY)) }
        assertEquals(SpeechAvailability.OFFLINE_POLISH, audio.availability)
        assertEquals("pl-local", tts.currentVoice.name)
        assertEquals(listOf("Zaczynamy."), tts.spokenTextList)
        // The completion callback ran once, for the one queued message.
        assertEquals(1, completed)
        assertTrue(audio.canSpeakFeedback)
        // Both objects add to one played-tone list: first the warning from the tone-only object,
        // then the ready cue.
        assertEquals(listOf(ToneGenerator.TONE_PROP_NACK, ToneGenerator.TONE_PROP_ACK),
            ShadowToneGenerator.getPlayedTones().map { it.type() })
        toneOnly.close()
        audio.close()
    }
}
