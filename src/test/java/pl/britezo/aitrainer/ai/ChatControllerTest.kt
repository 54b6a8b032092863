/*
 * Robolectric tests of ChatController and ModelPackManager. They cover importing a file that is
 * not a model, asking a question with no model file present, and listing the model packs before
 * and after their files appear. Journal events are collected into a list the assertions search.
 * Work the controller finishes on another thread is awaited by repeatedly idling the main looper.
 */
package pl.britezo.aitrainer.ai

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import pl.britezo.aitrainer.journal.EventJournal

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val events = mutableListOf<String>()
    /**
     * The journal may be called from the controller's worker thread, so writes to events and reads
     * of it are synchronized.
     */
    private val chat = ChatController(app, object : EventJournal {
        override fun record(source: String, event: String, fields: Map<String, String>) {
            synchronized(events) { events += "$source/$event $fields" }
        }
    })

    @After fun close() = chat.close()

    // The worker thread posts its result to the main looper.
    private fun awaitStatus(status: ChatStatus) {
        // Polls up to 250 rounds of 20 ms, about 5 s. On timeout the final assertEquals fails and
        // shows the status actually reached.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (chat.state.value.status == status) return
            Thread.sleep(20)
        }
        assertEquals(status, chat.state.value.status)
    }

    @Test
    fun importOfAFileThatIsNotTheModelFailsAndLeavesNoPartialFile() {
        val models = LocalChatModel.file(app).parentFile!!.apply { mkdirs() }
        // Reports room in the models folder, so the import fails on the file's content rather than
        // on free space.
        ShadowStatFs.registerStats(models.path, 1_000_000, 1_000_000, 1_000_000)
        val notModel = File(app.cacheDir, "notes.gguf").apply { writeText("not a model") }
        chat.importModel(Uri.fromFile(notModel))
        // The status changes at once, before the worker finishes.
        assertEquals(ChatStatus.IMPORTING, chat.state.value.status)
        awaitStatus(ChatStatus.FAILED)
        assertEquals("Import nieudany: sprawdź zgodność modelu i wolne miejsce.", chat.state.value.error)
        // The models folder must be empty afterwards, with no partial copy left behind.
        assertEquals(emptyList<String>(), models.list()!!.toList())
        assertTrue(synchronized(events) { events.any { it.startsWith("model/import.failed") } })
    }

    @Test
    fun questionWithoutTheModelFailsAndTheJournalSaysWhy() {
        chat.ask("Jak mi idzie?", TrainingFacts("przerwa", 3, 10, "stabilna"))
        awaitStatus(ChatStatus.FAILED)
        assertEquals("Nie można uruchomić lokalnego modelu. Sprawdź plik i miejsce w pamięci.", chat.state.value.error)
        assertTrue(synchronized(events) { events.any { it.startsWith("llm/request.failed") && "type=IllegalStateException" in it } })
    }

    @Test
    fun listPacksShowsTheThreePacksWithWhatIsInstalled() {
        val manager = ModelPackManager(app)
        assertEquals(listOf("pose_lite", "vosk_pl", "qwen_llm"), manager.listPacks().map { it.id })
        assertFalse(manager.listPacks()[2].isInstalled)
        // The Vosk pack counts as installed from am/final.mdl, and its size is that file's 1000
        // bytes.
        File(app.noBackupFilesDir, "speech-models/am").apply { mkdirs() }.resolve("final.mdl").writeBytes(ByteArray(1000))
        LocalChatModel.file(app).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(10))
        val (_, vosk, llm) = manager.listPacks()
        assertEquals(true to 1000L, vosk.isInstalled to vosk.sizeBytes)
        assertEquals(true to 10L, llm.isInstalled to llm.sizeBytes)
    }
}
