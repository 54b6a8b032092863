/*
 * Exercises the Room-backed workout store through the application: saving snapshots, paging
 * history, handling revisions, password backup and restore, feedback, preferences, the
 * fourteen-day report, deletion and the offline licence check. The store works on a background
 * worker and answers through callbacks and state flows. The tests queue work and then call
 * settle() or await(), which idle the main looper until a callback answers; by then all work
 * queued before it has run and the flows hold fresh values. session() builds a snapshot with a
 * random id and one saved rep per repetition, each counted as 1,500 ms of movement.
 */
package pl.britezo.aitrainer.data

import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.britezo.aitrainer.TrainerApplication
import pl.britezo.aitrainer.training.SquatRep

@RunWith(RobolectricTestRunner::class)
class WorkoutStoreTest {
    private val app = RuntimeEnvironment.getApplication() as TrainerApplication
    /**
     * A getter, so app.workouts is read on every use instead of being kept in a field.
     */
    private val store get() = app.workouts

    private fun session(
        status: String = "COMPLETED", reps: Int = 3, revision: Long = 1, exerciseId: String = "squat",
        started: Instant = Instant.now(), feedback: SessionFeedback? = null,
    ) = WorkoutSnapshot(
        UUID.randomUUID().toString(), started.toString(), started.toString(), status, "FRONT", 10, 1, 1, reps, reps,
        (1..reps).map { SavedRep(1, SquatRep(it, it * 2000L, 90.0, 80.0, 800, 700, 1500)) }, revision, exerciseId, feedback,
    )

    /** Runs the main looper until the store's worker answers through onResult. */
    private fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        start { result = it }
        // Up to 2,000 rounds of idling plus a 5 ms sleep, about ten seconds, pass before the test
        // fails.
        repeat(2000) { shadowOf(Looper.getMainLooper()).idle(); result?.let { return it }; Thread.sleep(5) }
        error("no answer from the worker")
    }

    /** Statistics read after every task queued before. */
    private fun settle(on: RoomWorkoutStore = store) = await<HistoryStatistics> { on.readStatistics(it) }

    @Test fun savedSnapshotsArePagedAndCounted() {
        // Settles after the 1st and 51st saves as well as at the end.
        repeat(101) { store.save(session()); if (it % 50 == 0) settle() }
        val stats = settle()
        // 101 sessions of 3 reps give 303 reps and 101 × 3 × 1500 ms of movement.
        assertEquals(HistoryStatistics(sessions = 101, completed = 101, reps = 303, movementMs = 101 * 3 * 1500L), stats)
        assertEquals(100, store.history.value.size)
        assertTrue(store.hasOlder.value)
        store.olderPage(); settle()
        // Pages hold 100 rows, so 101 sessions give a full first page and an older page with one
        // row.
        assertEquals(1, store.history.value.size)
        assertTrue(store.hasNewer.value)
        store.newerPage(); settle()
        assertEquals(100, store.history.value.size)
    }

    @Test fun finishedSessionIsKeptAndStaleRevisionDropped() {
        val running = session(status = "ACTIVE", reps = 2, revision = 2)
        store.save(running)
        store.save(running.copy(count = 1, total = 1, repetitions = running.repetitions.take(1), revision = 1))
        settle()
        // Revision 1 arriving after revision 2 is dropped, so the snapshot keeps 2 reps.
        assertEquals(2, store.history.value.single().total)
        store.save(running.copy(status = "COMPLETED", revision = 3))
        store.save(running.copy(status = "ACTIVE", revision = 4))
        settle()
        // The finished session at revision 3 is kept even though an ACTIVE revision 4 follows it.
        assertEquals("COMPLETED" to 3L, store.history.value.single().let { it.status to it.revision })
    }

    @Test fun passwordBackupRestoresIntoAnEmptyStoreAndRefusesWrongPasswordOrCutFile() {
        val sessions = listOf(session(), session(status = "ABORTED", reps = 1))
        sessions.forEach(store::save)
        val profile = TrainerPreferences(reps = 8, planName = "Plan B")
        store.savePreferences(profile); settle()
        // backup returns the number of sessions it wrote: both, including the aborted one.
        val file = ByteArrayOutputStream().also { assertEquals(2, store.backup(it, "correct horse 42".toCharArray())) }.toByteArray()
        // Empties the store and resets the preferences so the restore has something to bring back.
        store.purgeAll(); store.savePreferences(TrainerPreferences()); settle()
        assertThrows(Exception::class.java) { store.restore(ByteArrayInputStream(file), "wrong password 42".toCharArray(), true) }
        assertThrows(Exception::class.java) { store.restore(ByteArrayInputStream(file.copyOf(file.size - 5)), "correct horse 42".toCharArray(), true) }
        // A wrong password and a file cut short by 5 bytes both throw, and neither leaves sessions
        // behind.
        assertEquals(0L, settle().sessions)
        assertEquals(2, store.restore(ByteArrayInputStream(file), "correct horse 42".toCharArray(), true))
        assertEquals(sessions.map { it.id }.toSet(), store.history.value.map { it.id }.toSet())
        // The preferences come back from the backup along with the sessions.
        assertEquals(profile, store.preferences.value)
    }

    @Test fun feedbackIsSavedOnFinishedSessionOnly() {
        val done = session(); val running = session(status = "ACTIVE")
        store.save(done); store.save(running)
        assertTrue(await { store.changeFeedback(done.id, { SessionFeedback(7, false) }, it) })
        // changeFeedback answers true only for a finished session; the active one keeps null
        // feedback.
        assertFalse(await { store.changeFeedback(running.id, { SessionFeedback(7, false) }, it) })
        val saved = store.history.value.associateBy { it.id }
        assertEquals(7, saved.getValue(done.id).feedback?.effort)
        assertEquals(null, saved.getValue(running.id).feedback)
    }

    @Test fun preferencesAreReadBackAfterTheStoreIsOpenedAgain() {
        val changed = await<TrainerPreferences> { store.changePreferences("reps", { it.copy(reps = 6) }, it) }
        store.savePreferences(changed.copy(rest = 90)); settle()
        // A second store over the same database reads back both the change and the later save.
        val reopened = RoomWorkoutStore(app, app.journal)
        settle(reopened)
        assertTrue(reopened.hasPreferences.value)
        assertEquals(TrainerPreferences(reps = 6, rest = 90), reopened.preferences.value)
    }

    @Test fun fourteenDayReportSumsItsWindow() {
        val now = Instant.now()
        store.save(session(feedback = SessionFeedback(6, true)))
        // A plank snapshot with no reps but a count of 30 adds 30 hold seconds to the report.
        store.save(session(exerciseId = "plank", reps = 0, started = now.minus(3, ChronoUnit.DAYS)).copy(count = 30, total = 30))
        store.save(session(started = now.minus(20, ChronoUnit.DAYS)))
        store.save(session(status = "ACTIVE"))
        settle()
        val report = store.report(HistoryReportRequest(days = 14))
        assertEquals(14, report.days.size)
        // Only today's squat and the plank three days ago fall in the window; the 20-day-old
        // session is outside it and the ACTIVE one is excluded. That gives 3 reps and 3 × 1500 =
        // 4,500 ms of movement, with one effort answer of 6 and one pain report.
        assertEquals(ReportTotals(sessions = 2, completed = 2, reps = 3, holdSeconds = 30, movementMs = 4500, effortSum = 6, effortAnswers = 1, painAnswers = 1, painReports = 1), report.totals)
        // Today holds one counted session because the ACTIVE one is left out.
        assertEquals(1L, report.days.last().totals.sessions)
        // Exercises are listed squat first, then plank.
        assertEquals(listOf("squat", "plank"), report.exercises.map { it.exerciseId })
    }

    @Test fun deleteSessionSparesActiveOnesAndPurgeAllEmpties() {
        val (first, second) = session() to session()
        val running = session(status = "ACTIVE")
        listOf(first, second, running).forEach(store::save)
        assertTrue(await { store.deleteSession(first.id, it) })
        // deleteSession refuses the active session and answers false, so only the first session
        // disappears.
        assertFalse(await { store.deleteSession(running.id, it) })
        assertEquals(setOf(second.id, running.id), store.history.value.map { it.id }.toSet())
        // purgeAll removes the active session as well.
        store.purgeAll()
        assertEquals(0L, settle().sessions)
        assertTrue(store.history.value.isEmpty())
    }

    @Test fun madeUpLicenceKeyIsRefusedAndStatusStaysFree() {
        assertFalse(app.licenseManager.activatePremiumOffline("ABCD-1234"))
        assertEquals(LicenseTier.COMMUNITY_FREE, app.licenseManager.status.tier)
        // A newly built licence manager reads the free tier too, so the refused key was not
        // stored.
        assertEquals(LicenseTier.COMMUNITY_FREE, OfflineLicenseManager(app, app.journal).status.tier)
    }
}
