/*
 * Drives the real MainActivity under Robolectric through the Compose test rule, clicking Polish
 * labels and typing into labelled fields. Each test then checks what the screens show and what
 * reached the application's workouts, journal, licence status or speech output. A rule chain
 * creates a temporary folder and registers a local Polish voice before the activity starts, and a
 * @Before step finishes the speech engine's start-up. Document pickers are answered by pick(),
 * which hands the pending request a file from the temporary folder. Sessions are seeded straight
 * into app.workouts by finishedSession(), which waits on the history flow before any screen is
 * opened.
 */
package pl.britezo.aitrainer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import pl.britezo.aitrainer.data.LicenseTier
import pl.britezo.aitrainer.data.SavedRep
import pl.britezo.aitrainer.data.SessionFeedback
import pl.britezo.aitrainer.data.WorkoutSnapshot
import pl.britezo.aitrainer.training.SquatRep

/** Each screen reached from the main screen of the running app does its job. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Launches MainActivity; it sits innermost in the chain, so the temporary folder and the voice
     * exist before the activity starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Holds the files chosen in the export, journal and backup tests; being outermost, it is
     * removed only after the activity rule has finished.
     */
    private val files = TemporaryFolder()

    // A local Polish voice, added before the activity builds its TextToSpeech.
    @get:Rule
    val rules: TestRule = RuleChain.outerRule(files).around { base, _ ->
        ShadowTextToSpeech.addVoice(Voice("pl-local", Locale("pl", "PL"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        // Returning the base statement unchanged makes this link a pure side effect: the voice is
        // added while the chain is applied, ahead of the compose rule's statement running.
        base
    }.around(compose)

    /**
     * The cast gives access to the app's own members (workouts, journal, licenseManager), which
     * tests seed and read directly.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TrainerApplication

    // Robolectric's TextToSpeech leaves its start to the test.
    @Before fun voiceReady() {
        compose.runOnUiThread { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS) }
        // Lets the screens recompose with a ready voice before any test clicks.
        compose.waitForIdle()
    }

    /**
     * With substring false, hasText needs one of the node's texts to equal the string exactly;
     * shown() asks for substring matches instead.
     */
    private fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNode(hasText(text, substring = substring))

    /**
     * performScrollTo fails for a node with no scrollable ancestor, so buttons in confirmation
     * dialogs are clicked with scroll set to false.
     */
    private fun click(text: String, scroll: Boolean = true) {
        node(text).also { if (scroll) it.performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    /**
     * Matches an editable field by its label text and replaces its whole content, so a second call
     * overwrites the earlier value instead of appending.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    /**
     * fetchSemanticsNode throws while no node contains the text, and runCatching turns that into
     * false; waitUntil keeps polling for up to ten seconds and then fails the test.
     */
    private fun shown(text: String) = compose.waitUntil(10_000) { runCatching { node(text, substring = true).fetchSemanticsNode() }.isSuccess }

    /**
     * The declared String return type makes a null last text throw here, which is why the
     * diagnostics test wraps this call in runCatching.
     */
    private fun spoken(): String = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    /** Answers the document picker the screen opened with a file of the test's own. */
    private fun pick(file: File) {
        val activity = compose.activity
        // Takes the picker request the screen just started; once taken it is gone, so a later
        // check for a started activity sees only new requests.
        val request = shadowOf(activity).nextStartedActivityForResult
        val uri = Uri.fromFile(file)
        // Robolectric's resolver opens no file descriptor here: the test hands over streams of its own file.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Delivers RESULT_OK with the file's Uri as data, as if the user had chosen that file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    private fun finishedSession(): WorkoutSnapshot {
        val now = Instant.now().toString()
        val reps = (1..3).map { SavedRep(1, SquatRep(it, it * 2000L, 90.0, 80.0, 800, 700, 1500)) }
        // Three reps are the count that the history summary, report totals and backup message
        // expect. The wait is needed because the saved session reaches the history flow
        // asynchronously.
        return WorkoutSnapshot(UUID.randomUUID().toString(), now, now, "COMPLETED", "FRONT", 10, 1, 1, 3, 3, reps, 1)
            .also { app.workouts.save(it); compose.waitUntil(5_000) { app.workouts.history.value.isNotEmpty() } }
    }

    @Test fun planIsEditedSavedUsedForTheNextSessionAndRead() {
        click("Plan treningowy")
        click("Ustawienia planu")
        // With no feedback in history, the adaptation line shows the maintenance proposal; the
        // low-effort test below sees it change.
        shown("Adaptacja planu (Stage 15): Utrzymanie parametrów")
        type("Nazwa planu", "Poranny")
        click("+1 seria")
        click("Zapisz ten plan")
        // Saving is asynchronous, hence the wait on the preferences flow before the set count is
        // read.
        compose.waitUntil(5_000) { app.workouts.preferences.value.planName == "Poranny" }
        // One press of "+1 seria" leaves the saved plan at 2 sets.
        assertEquals(2, app.workouts.preferences.value.sets)
        click("Użyj zapisanego planu")
        // ViewModelProvider on the activity returns the activity-scoped TrainerViewModel the
        // screen uses, so this checks that the saved plan reached the session setup.
        assertEquals(2, ViewModelProvider(compose.activity)[TrainerViewModel::class.java].selectedSets)
        // The name is changed without saving, and the reading that follows speaks this unsaved
        // name, so the spoken plan is built from the form's current values.
        type("Nazwa planu", "Wtorkowy krótki")
        click("Przeczytaj dzisiejszy plan")
        assertTrue(spoken(), spoken().startsWith("Plan Wtorkowy krótki. Przysiad, 2 serii"))
    }

    @Test fun completedSessionWithLowEffortGivesAProgression() {
        // Effort 3 with no pain on a completed session is what the adaptation rules turn into a
        // progression; the empty callback ignores the result.
        app.workouts.changeFeedback(finishedSession().id, { SessionFeedback(3, false) }) {}
        // single() also checks that the seeded session is the only one in history.
        compose.waitUntil(5_000) { app.workouts.history.value.single().feedback != null }
        click("Plan treningowy")
        click("Ustawienia planu")
        shown("Adaptacja planu (Stage 15): Propozycja progresji")
    }

    @Test fun finishedSessionIsListedExportedGivenFeedbackAndDeleted() {
        val session = finishedSession()
        click("Historia treningów")
        click("Historia treningów")
        // The counts come from finishedSession: one completed session holding three reps.
        shown("Sesje: 1 • ukończone: 1 • zapisane powtórzenia: 3")
        val file = files.newFile("history.jsonl")
        click("Eksportuj całą historię")
        pick(file)
        shown("Wyeksportowano 1 sesji.")
        // The export writes one JSON line per session, so with one session the file has a single
        // line, and its id must match.
        assertEquals(session.id, JSONObject(file.readLines().single()).getString("id"))
        click("Szczegóły")
        // Chooses effort 7 and answers no about pain before saving the answer.
        click("7")
        click("Ból — nie")
        click("Zapisz odpowiedź")
        compose.waitUntil(5_000) { app.workouts.history.value.single().feedback?.effort == 7 }
        assertEquals(false, app.workouts.history.value.single().feedback?.pain)
        click("Usuń sesję z historii…")
        click("Usuń trwale", scroll = false)
        compose.waitUntil(5_000) { app.workouts.history.value.isEmpty() }
    }

    @Test fun fourteenDayReportIsShownExportedAndRead() {
        finishedSession()
        click("Historia treningów")
        click("Historia treningów")
        click("Raport aktywności")
        click("14 dni")
        val today = LocalDate.now()
        // The window is inclusive: it starts 13 days before today, so those days plus today make
        // 14.
        shown("Raport ${today.minusDays(13)} – $today: sesje 1, ukończone 1, powtórzenia 3")
        val file = files.newFile("report.json")
        click("Eksportuj raport JSON")
        pick(file)
        shown("Raport zapisany jako JSON.")
        val report = JSONObject(file.readText())
        assertEquals(today.minusDays(13).toString(), report.getString("firstDay"))
        assertEquals(3, report.getJSONObject("totals").getInt("reps"))
        click("Odczytaj raport")
        assertTrue(spoken(), spoken().startsWith("Raport z 14 dni. 1 sesji, 1 ukończonych."))
    }

    @Test fun journalDayIsExportedToAChosenFileAndAnInvalidDateRefused() {
        click("Dziennik zdarzeń")
        val file = files.newFile("journal.jsonl")
        click("Pobierz cały dziennik dnia")
        pick(file)
        shown("Dziennik dnia został zapisany w wybranej lokalizacji.")
        assertEquals("process.created", JSONObject(file.readLines().first()).getString("event"))
        type("Dzień (RRRR-MM-DD)", "2026-02-30")
        click("Pobierz cały dziennik dnia")
        shown("Podaj poprawną datę, np. 2026-10-12.")
        // The invalid day opens no picker; the earlier request was already taken by pick(), so
        // anything found here would be new.
        assertNull(shadowOf(compose.activity).nextStartedActivityForResult)
    }

    @Test fun dayWithALostRecordIsRefusedWholeAndExportedAsAvailableRecords() {
        // Over 1 MiB encrypted: the record is lost and its day marked incomplete.
        app.journal.record("test", "huge", mapOf("blob" to "x".repeat(1_100_000)))
        click("Dziennik zdarzeń")
        click("Pobierz cały dziennik dnia")
        pick(files.newFile("whole.jsonl"))
        shown("Nie udało się zapisać pełnej kopii dziennika.")
        // onNode needs exactly one match, so this relies on the screen having a single toggleable
        // control, the one that allows exporting only the available records.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        val file = files.newFile("available.jsonl")
        click("Pobierz dostępne wpisy dnia")
        pick(file)
        shown("Zapisano dostępny zapis, lecz wykryto brakujące wpisy.")
        // The first line of the partial export carries the incomplete flag.
        assertTrue(JSONObject(file.readLines().first()).getBoolean("incomplete"))
    }

    @Test fun backupIsWrittenWithAPasswordAndRestoredAndAShortPasswordRefused() {
        finishedSession()
        click("Dane i kopia zapasowa")
        click("…")
        type("Hasło", "za krótkie")
        type("Powtórz hasło", "za krótkie")
        // A 10-character password typed twice keeps the create button disabled, while the
        // 16-character one typed next enables it.
        node("Utwórz kopię").assertIsNotEnabled()
        type("Hasło", "correct horse 42")
        type("Powtórz hasło", "correct horse 42")
        val file = files.newFile("kopia.aitbackup")
        click("Utwórz kopię")
        pick(file)
        shown("Kopia zapisana. Zawiera 1 sesji")
        // purgeAll empties history, so the restore has a session to bring back, and the message
        // counts it as new.
        app.workouts.purgeAll()
        compose.waitUntil(5_000) { app.workouts.history.value.isEmpty() }
        type("Hasło", "correct horse 42")
        click("Przywróć kopię")
        pick(file)
        // The confirmation sits in a dialog and is clicked without scrolling.
        click("Przywróć", scroll = false)
        shown("Przywrócono 1 nowych sesji.")
        compose.waitUntil(5_000) { app.workouts.history.value.size == 1 }
    }

    @Test fun diagnosticsSampleIsShownAndRead() {
        click("Diagnostyka lokalna")
        shown("Pomiar: ")
        shown("pakiet Vosk PL: obecny")
        click("Odczytaj głosem")
        // Polls because speech is requested after the diagnostics sample; until then spoken() may
        // throw or return other text.
        compose.waitUntil(10_000) { runCatching { spoken() }.getOrNull()?.startsWith("Diagnostyka ") == true }
    }

    @Test fun madeUpLicenceKeyIsRefused() {
        click("Premium i pulsometr")
        click("Sprzęt, modele i licencje (Stage 17-19)")
        type("Wpisz klucz licencji offline", "ABCD-1234-EFGH-5678")
        click("Aktywuj licencję offline Premium")
        shown("Nieprawidłowy klucz licencji offline.")
        // The refused key leaves the licence at the free community tier.
        assertEquals(LicenseTier.COMMUNITY_FREE, app.licenseManager.status.tier)
    }

    @Test fun wipeRemovesTheSessionsAndTheJournal() {
        finishedSession()
        click("Prywatność i informacje prawne")
        click("Usuń wszystkie dane z Aplikacji (Right to be Forgotten)")
        click("Potwierdzam usunięcie", scroll = false)
        shown("Wszystkie dane lokalne zostały trwale wyczyszczone z urządzenia.")
        compose.waitUntil(5_000) { app.workouts.history.value.isEmpty() }
        // exportDay writes today's journal records as lines into the stream; blank lines are
        // dropped before parsing.
        val journal = ByteArrayOutputStream().also { app.journal.exportDay(LocalDate.now(), it) }.toString()
        val events = journal.lines().filter(String::isNotBlank).map { JSONObject(it).getString("event") }
        // After the wipe, the day's journal holds the purge request but no longer the
        // process.created record written at start-up, so earlier records were erased and the
        // request was recorded afterwards.
        assertTrue(events.toString(), "legal.data_purge_requested" in events && "process.created" !in events)
    }
}
