/*
 * Drives TrainerViewModel as AppContainer builds it, with a journal that stores "source.event"
 * strings and a store that collects every saved snapshot. Frames arrive every 50 ms of
 * Robolectric's SystemClock, which ShadowSystemClock advances, so the view model's own timing,
 * such as the rest period, follows the same clock as the frame stamps. Each test picks a plan with
 * usePlan, starts with camera consent, feeds poses from Poses and checks the session status,
 * counts, form cues and saved snapshots.
 */
package pl.britezo.aitrainer

import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import pl.britezo.aitrainer.data.TrainerPreferences
import pl.britezo.aitrainer.data.WorkoutSnapshot
import pl.britezo.aitrainer.data.WorkoutStore
import pl.britezo.aitrainer.journal.EventJournal
import pl.britezo.aitrainer.training.FormIssueKind
import pl.britezo.aitrainer.training.Poses
import pl.britezo.aitrainer.vision.PoseFrame

/** Sessions through TrainerViewModel as AppContainer builds it, fed frames stamped as the camera views stamp them. */
@RunWith(RobolectricTestRunner::class)
class TrainingSessionTest {
    private val events = mutableListOf<String>()
    private val saved = mutableListOf<WorkoutSnapshot>()
    private val journal = object : EventJournal {
        override fun record(source: String, event: String, fields: Map<String, String>) { events += "$source.$event" }
    }
    private val store = object : WorkoutStore { override fun save(snapshot: WorkoutSnapshot) { saved += snapshot } }
    /**
     * Created through the container's factory, so the view model gets the fake journal and store.
     */
    private val vm = AppContainer(journal, store).viewModelFactory.create(TrainerViewModel::class.java)

    /** Frames every 50 ms for [ms], each stamped with SystemClock.elapsedRealtime(); [pose] gets the share of time gone. */
    private fun feed(ms: Long, pose: (Double, Long) -> PoseFrame) {
        var gone = 0L
        while (gone < ms) {
            // The clock moves before the frame is stamped, so each frame is 50 ms after the
            // previous one, even across calls.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50)); gone += 50
            vm.observePose(pose(gone.toDouble() / ms, SystemClock.elapsedRealtime()))
        }
    }
    private fun stand(ms: Long = 3000) = feed(ms) { _, t -> Poses.squat(0.0, t) }
    /**
     * A slow rep: 3 s down, 300 ms held at full depth, 2 s up and 800 ms standing. The default
     * descent draws no tempo cue.
     */
    private fun squat(descentMs: Long = 3000) {
        feed(descentMs) { f, t -> Poses.squat(f, t) }
        feed(300) { _, t -> Poses.squat(1.0, t) }
        feed(2000) { f, t -> Poses.squat(1 - f, t) }
        stand(800)
    }

    @Test
    fun squatSessionCalibratesCountsRestsAndCompletes() {
        vm.usePlan(TrainerPreferences(sets = 2, reps = 2, rest = 30))
        vm.start(true)
        assertEquals(SessionStatus.CALIBRATING, vm.session.status)
        stand()
        assertEquals(SessionStatus.ACTIVE, vm.session.status)
        repeat(2) { squat() }
        assertEquals(SessionStatus.REST, vm.session.status)
        // The rest length is taken from the plan's 30 s.
        assertEquals(30, vm.restSeconds)
        vm.nextSet(true)
        assertEquals("the rest is not over", SessionStatus.REST, vm.session.status)
        // Moving the clock the full 30 s lets the next nextSet call go through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        vm.nextSet(true)
        // A new set starts with fresh calibration, so stand() runs again before its reps.
        assertEquals(SessionStatus.CALIBRATING, vm.session.status)
        assertEquals(2, vm.currentSet)
        stand()
        repeat(2) { squat() }
        assertEquals(SessionStatus.COMPLETED, vm.session.status)
        assertEquals(4, vm.totalReps)
        assertNull("slow descents draw no cue", vm.latestFormObservation)
        val last = saved.last()
        assertEquals(listOf("COMPLETED", 4, 2, 2), listOf(last.status, last.total, last.sets, last.currentSet))
        // Each saved rep records its set: two in set 1 and two in set 2.
        assertEquals(listOf(1, 1, 2, 2), last.repetitions.map { it.set })
        // Every save carries a higher revision than the one before.
        assertTrue(saved.map { it.revision }.zipWithNext().all { (a, b) -> b > a })
    }

    @Test
    fun catalogExerciseCountsByItsOwnRules() {
        vm.usePlan(TrainerPreferences(exerciseId = "biceps_curl", reps = 2))
        vm.start(true)
        feed(3000) { _, t -> Poses.curl(0.0, t) }
        assertEquals(SessionStatus.ACTIVE, vm.session.status)
        repeat(2) {
            // The forearm rises to 120° over 1.5 s, is held for 300 ms, is lowered over 1.5 s and
            // then hangs for 800 ms.
            feed(1500) { f, t -> Poses.curl(120 * f, t) }
            feed(300) { _, t -> Poses.curl(120.0, t) }
            feed(1500) { f, t -> Poses.curl(120 * (1 - f), t) }
            feed(800) { _, t -> Poses.curl(0.0, t) }
        }
        assertEquals(SessionStatus.COMPLETED, vm.session.status)
        assertEquals(2, vm.totalReps)
    }

    @Test
    fun plankCountsHeldSeconds() {
        vm.usePlan(TrainerPreferences(exerciseId = "plank", durationSeconds = 15))
        vm.start(true)
        // 2.5 s of holding the plank finishes calibration.
        feed(2500) { _, t -> Poses.plank(t) }
        assertEquals(SessionStatus.ACTIVE, vm.session.status)
        feed(10_000) { _, t -> Poses.plank(t) }
        assertEquals(SessionStatus.ACTIVE, vm.session.status)
        feed(5_500) { _, t -> Poses.plank(t) }
        assertEquals(SessionStatus.COMPLETED, vm.session.status)
        // For the plank, the count is held seconds, and it stops at the planned 15.
        assertEquals(15, vm.totalReps)
        assertEquals("sekund", vm.exercise.countUnit)
    }

    @Test
    fun fastDescentGivesAFormCue() {
        vm.usePlan(TrainerPreferences(reps = 3))
        vm.start(true)
        stand()
        // A 2 s descent is still counted but draws the fast-descent cue; TrainingRulesTest refuses
        // a 1 s descent outright.
        squat(descentMs = 2000)
        assertEquals(1, vm.totalReps)
        assertEquals(FormIssueKind.TEMPO_TOO_FAST_DESCENT, vm.latestFormObservation?.kind)
        assertTrue(events.contains("training.rep.completed"))
    }

    @Test
    fun classifierProposalIsConfirmedOrDismissed() {
        vm.start(true)
        // 800 ms of raised arms, 16 frames, is enough for a proposal while the session is
        // calibrating.
        feed(800) { _, t -> Poses.squat(0.0, t, armUp = true) }
        assertEquals("arm_raise", vm.classifierProposal?.exerciseId)
        vm.dismissClassifiedExercise()
        feed(100) { _, t -> Poses.squat(0.0, t, armUp = true) }
        // After dismissal, a further 100 ms of the same pose brings no proposal back at once.
        assertNull(vm.classifierProposal)
        feed(700) { _, t -> Poses.squat(0.0, t, armUp = true) }
        vm.confirmClassifiedExercise()
        assertEquals("arm_raise", vm.selectedExerciseId)
        // Confirming changes the selection, but the running session's exercise stays squat.
        assertEquals("squat", vm.exercise.id)
        feed(200) { _, t -> Poses.squat(0.0, t, armUp = true) }
        assertEquals(SessionStatus.CALIBRATING, vm.session.status)
        assertNull("the confirmed exercise is not proposed again", vm.classifierProposal)
    }

    @Test
    fun pauseResumeStopAndCameraRevoke() {
        vm.start(false)
        assertEquals("no consent, no start", SessionStatus.IDLE, vm.session.status)
        vm.start(true)
        stand()
        assertEquals(SessionStatus.ACTIVE, vm.session.status)
        vm.pause()
        assertEquals(SessionStatus.PAUSED, vm.session.status)
        stand(500)
        assertEquals("frames are ignored while paused", SessionStatus.PAUSED, vm.session.status)
        vm.resume(false)
        assertEquals(SessionStatus.PAUSED, vm.session.status)
        vm.resume(true)
        // Resuming goes back to calibration, not straight to ACTIVE.
        assertEquals(SessionStatus.CALIBRATING, vm.session.status)
        vm.revokeCamera()
        // Revoking the camera leaves only ABORTED and withdrawn consent; every other field equals
        // SessionState's defaults.
        assertEquals(SessionState(SessionStatus.ABORTED, cameraConsent = false), vm.session)
        vm.resume(true)
        // resume has no effect on an aborted session; the start(true) below begins a new one.
        assertEquals(SessionStatus.ABORTED, vm.session.status)
        vm.start(true)
        vm.stop()
        assertEquals(SessionStatus.ABORTED, vm.session.status)
        // Stopping saves a final snapshot marked ABORTED.
        assertEquals("ABORTED", saved.last().status)
    }
}
