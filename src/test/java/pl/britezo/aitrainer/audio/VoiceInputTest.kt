/*
 * Runs the voice input controller against a scripted microphone and checks that heard phrases
 * become an intent, a preference command, a feedback command or a question, each delivered on the
 * main thread. The microphone is Robolectric's audio record shadow, fed from a queue of samples.
 * Because the controller reads audio away from the main thread, the test polls the main looper
 * until enough callbacks have arrived. A second test checks that preparing the speech model files
 * is repeatable and refuses files that were changed afterwards.
 */
package pl.britezo.aitrainer.audio

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import pl.britezo.aitrainer.journal.EventJournal

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val journal = object : EventJournal {
        override fun record(source: String, event: String, fields: Map<String, String>) {}
    }

    /** The microphone hears each phrase as the stand-in recognizer reads it (one sample per character, code + 1000), then silence. */
    private fun say(vararg phrases: String) {
        // The queue is drained by the recording thread through the source below, so every phrase
        // is queued before the source is set.
        val samples = ArrayDeque<Short>()
        for (phrase in phrases) {
            phrase.forEach { samples.add((it.code + 1000).toShort()) }
            // 12,000 zero samples after each phrase give the end-of-speech detection enough
            // silence to close one utterance before the next begins.
            repeat(12_000) { samples.add(0) }
        }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(1)
                // Once the queue is empty every read returns zeros, so the microphone hears
                // endless silence; each read always fills the whole requested size.
                for (i in 0 until size) data[offset + i] = samples.removeFirstOrNull() ?: 0
                return size
            }
        })
    }

    @Test
    fun phrasesSaidToTheMicrophoneReachTheirCallbacksOnTheMainThread() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        say("Trener, ile powtórzeń?", "ustaw trzy serie", "zapisz wysiłek siedem", "jak głęboko robić przysiad")
        val heard = ArrayList<Any>()
        // A call that arrives off the main thread is stored with a prefix, so the final comparison
        // fails if any callback skips the main looper.
        fun on(value: Any) { heard.add(if (Looper.myLooper() == Looper.getMainLooper()) value else "off main: $value") }
        // All four callbacks share one handler, so the order in heard is the order of delivery.
        val controller = VoiceInputController(context, journal, ::on, onQuestion = ::on, onPreference = ::on, onFeedback = ::on)
        controller.start()
        // The wall-clock limit is twenty seconds; the loop stops as soon as four callbacks have
        // arrived and idles the main looper on each pass so posted results are delivered.
        val deadline = System.nanoTime() + 20_000_000_000
        while (heard.size < 4 && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(VoiceInputStatus.LISTENING, controller.state.value.status)
        controller.close()
        // The last phrase matches no command and is passed through as the question text.
        assertEquals(listOf(VoiceIntent.COUNT, PreferenceCommand("sets", "3"), FeedbackCommand(effort = 7), "jak głęboko robić przysiad"), heard)
    }

    @Test
    fun modelFilesRefuseAChangedFile() {
        val model = SpeechModelFiles.prepare(context)
        // A second prepare over unchanged files returns the same directory.
        assertEquals(model, SpeechModelFiles.prepare(context))
        // Appending a line changes the config file's contents, so the next prepare must refuse it
        // with exactly this message.
        File(model, "conf/model.conf").appendText("--endpoint.rule2.min-trailing-silence=0.1\n")
        val refused = assertThrows(IllegalStateException::class.java) { SpeechModelFiles.prepare(context) }
        assertEquals("Speech model checksum mismatch", refused.message)
    }
}
