/*
 * Connects a SessionController to Compose UI state and an EventJournal. Every session action goes
 * through update(). It calls the controller, copies the controller state into `session`, resets
 * counting and geometry when observation is broken, and saves a WorkoutSnapshot when the status
 * changes. Pose frames enter through observePose. They pass through the geometry analyzer and then
 * the rep counter, and applyCount turns the counter's events into saved reps, form cues and
 * journal records. observePose also moves the session into calibrated, recalibrating, rest or
 * completed. Plan choices (selected*) stay apart from the values a running training uses
 * (planned*, activeExerciseId) until a successful start copies them.
 */
package pl.britezo.aitrainer

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import java.time.Instant
import java.util.UUID
import pl.britezo.aitrainer.data.SavedRep
import pl.britezo.aitrainer.data.TrainerPreferences
import pl.britezo.aitrainer.data.WorkoutSnapshot
import pl.britezo.aitrainer.data.WorkoutStore
import pl.britezo.aitrainer.journal.EventJournal
import pl.britezo.aitrainer.training.CatalogCounter
import pl.britezo.aitrainer.training.CatalogGeometry
import pl.britezo.aitrainer.training.ExerciseCandidate
import pl.britezo.aitrainer.training.ExerciseCatalog
import pl.britezo.aitrainer.training.ExerciseClassifier
import pl.britezo.aitrainer.training.ExerciseDefinition
import pl.britezo.aitrainer.training.FormObservation
import pl.britezo.aitrainer.training.GeometryAnalyzer
import pl.britezo.aitrainer.training.GeometryStatus
import pl.britezo.aitrainer.training.PremiumMotionAnalysis
import pl.britezo.aitrainer.training.PremiumMotionSummary
import pl.britezo.aitrainer.training.RepCounter
import pl.britezo.aitrainer.training.SquatCounter
import pl.britezo.aitrainer.training.SquatFormAnalyzer
import pl.britezo.aitrainer.training.SquatGeometry
import pl.britezo.aitrainer.training.SquatGeometryAnalyzer
import pl.britezo.aitrainer.training.SquatPhase
import pl.britezo.aitrainer.training.SquatUpdate
import pl.britezo.aitrainer.vision.CameraInput
import pl.britezo.aitrainer.vision.PoseFrame

// ViewModel utrzymuje kopię stanu kontrolera sesji jako Compose state.
class TrainerViewModel(
    private val controller: SessionController,
    private val journal: EventJournal,
    private val store: WorkoutStore? = null,
) : ViewModel() {
    /**
     * Null until the first successful start, which assigns a fresh random UUID; persist() does
     * nothing while it is null.
     */
    var trainingId: String? = null
        private set
    /**
     * ISO-8601 instant of the last successful start, written unchanged into every snapshot of that
     * training.
     */
    private var started = ""
    /**
     * Rest end time in SystemClock.elapsedRealtime milliseconds; set when a set completes and
     * again when a paused rest resumes.
     */
    private var restDeadline = 0L
    /**
     * Marks a pause taken during REST, so that resume() restarts the rest countdown instead of
     * calling controller.resume.
     */
    private var pausedRest = false
    private val savedReps = mutableListOf<SavedRep>()
    /**
     * Reset to 0 at start and pre-incremented in persist(), so the first snapshot of a training
     * carries revision 1.
     */
    private var revision = 0L

    /**
     * Silently ignored unless the session is IDLE, ABORTED or COMPLETED, so the camera source
     * cannot change during a training.
     */
    fun selectCamera(input: CameraInput) {
        if (session.status !in listOf(
                SessionStatus.IDLE,
                SessionStatus.ABORTED,
                SessionStatus.COMPLETED,
            )
        ) return
        cameraInput = input
        journal.record("camera", "selected", mapOf("source" to input.name))
    }

    /**
     * Only the selected values change here; they reach plannedSets, plannedRest and
     * activeExerciseId at the next successful start.
     */
    fun usePlan(plan: TrainerPreferences) {
        if (session.status !in listOf(SessionStatus.IDLE, SessionStatus.ABORTED, SessionStatus.COMPLETED)) {
            journal.record("plan", "selection.rejected.session_active")
            return
        }
        this.plan = plan
        selectedSets = plan.sets
        selectedReps = plan.target
        selectedRest = plan.rest
        selectedExerciseId = plan.exerciseId
        journal.record("plan", "selected", mapOf("plan" to plan.json()))
    }

    fun configureSets(sets: Int) {
        // Throws IllegalArgumentException outside 1..3 before the status check, so an out-of-range
        // value fails even while a session runs.
        require(sets in 1..3)
        if (session.status !in listOf(
                SessionStatus.IDLE,
                SessionStatus.ABORTED,
                SessionStatus.COMPLETED,
            )
        ) return
        selectedSets = sets
        journal.record("user", "workout.sets.selected", mapOf("sets" to sets.toString()))
    }

    fun nextSet(granted: Boolean) {
        // Refreshes restSeconds from the clock first, so the zero check below sees the current
        // remaining rest.
        tick()
        if (session.status != SessionStatus.REST || restSeconds > 0) {
            journal.record("training", "set.next.rejected")
            return
        }
        update("set.next") { controller.nextSet(granted) }
    }

    private fun persist() {
        // Nothing is saved before the first start, and no store means nothing is saved.
        val current = trainingId ?: return
        store?.save(
            WorkoutSnapshot(
                id = current,
                started = started,
                updated = Instant.now().toString(),
                status = session.status.name,
                source = cameraInput.name,
                target = repetitions.target,
                sets = plannedSets,
                currentSet = currentSet,
                count = repetitions.count,
                total = totalReps,
                repetitions = savedReps.toList(),
                revision = ++revision,
                exerciseId = exercise.id,
            ),
        )
    }

    /**
     * Rounds the remaining time up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, 1 ms
     * gives 1, and a passed deadline gives 0. The journal entry and the zero handling run only
     * when the value changes, so frequent calls do not repeat them.
     */
    fun tick(nowMs: Long = SystemClock.elapsedRealtime()) {
        if (session.status != SessionStatus.REST) return
        val next = ((restDeadline - nowMs).coerceAtLeast(0L) + 999) / 1000
        if (restSeconds != next.toInt()) {
            restSeconds = next.toInt()
            journal.record(
                "training",
                "rest.tick",
                mapOf("trainingId" to (trainingId ?: "none"), "seconds" to restSeconds.toString()),
            )
            // Because this sits inside the change branch, rest.ready is logged and saved once per
            // rest.
            if (restSeconds == 0) {
                journal.record("training", "rest.ready")
                persist()
            }
        }
    }

    // Parametry zbiorów oraz odpoczynku nie zmieniają się w trakcie treningu.
    var plannedSets by mutableStateOf(1)
        private set
    var selectedSets by mutableStateOf(1)
        private set
    var selectedReps by mutableStateOf(10)
        private set
    /**
     * Kept so confirmClassifiedExercise can read the plan's target for a different exercise.
     */
    private var plan = TrainerPreferences()
    var selectedExerciseId by mutableStateOf("squat")
        private set
    /**
     * Exercise of the running training; differs from selectedExerciseId until a successful start
     * copies it.
     */
    private var activeExerciseId by mutableStateOf("squat")
    private var selectedRest = 60
    private var plannedRest = 60
    var currentSet by mutableStateOf(1)
        private set
    var totalReps by mutableStateOf(0)
        private set
    var restSeconds by mutableStateOf(0)
        private set
    /**
     * Returns a copy, so callers cannot change the list persist() saves.
     */
    val savedRepsList: List<SavedRep> get() = savedReps.toList()
    val motionSummary: PremiumMotionSummary
        get() = PremiumMotionAnalysis.summarize(savedReps, exercise.id)
    var classifierProposal by mutableStateOf<ExerciseCandidate?>(null)
        private set
    fun confirmClassifiedExercise() {
        // Does nothing when there is no pending proposal.
        val proposal = classifierProposal ?: return
        // Only the selection and its per-set target change, the target as the plan gives it for
        // that exercise. The active exercise is copied from it at the next successful start.
        selectedExerciseId = proposal.exerciseId
        selectedReps = plan.copy(exerciseId = proposal.exerciseId).target
        classifierProposal = null
        journal.record("training", "exercise.classified.accepted", mapOf("exerciseId" to proposal.exerciseId))
    }
    fun dismissClassifiedExercise() {
        // Clears the classifier as well as the proposal.
        classifierProposal = null
        exerciseClassifier.clear()
        journal.record("training", "exercise.classified.dismissed")
    }

    /**
     * Only stored for display; nothing in this class reads it.
     */
    var liveHeartRateBpm by mutableStateOf<Int?>(null)

    fun updateHeartRate(bpm: Int?) {
        liveHeartRateBpm = bpm
    }

    val selectedExercise: ExerciseDefinition get() = ExerciseCatalog.get(selectedExerciseId)
    val exercise: ExerciseDefinition get() = ExerciseCatalog.get(activeExerciseId)
    /**
     * Starts from a default SquatCounter state and is replaced by every applyCount call.
     */
    var repetitions by mutableStateOf(SquatCounter().state)
        private set
    var geometry by mutableStateOf(SquatGeometry())
        private set
    /**
     * Squat analyzer and counter are defaults; update("start") replaces both to match the active
     * exercise.
     */
    private var geometryAnalyzer: GeometryAnalyzer = SquatGeometryAnalyzer()
    private var counter: RepCounter = SquatCounter()
    /**
     * A value of -1 forces the next observed frame to be logged whatever the interval.
     */
    private var lastGeometryLog = -1L
    private val formAnalyzer = SquatFormAnalyzer()

    private val exerciseClassifier = ExerciseClassifier()
    var latestFormObservation by mutableStateOf<FormObservation?>(null)
        private set

    /**
     * Publishes the counter state, then builds one journal record per event. Rejections get a
     * form-rejection analysis and completed reps are appended to savedReps under currentSet. Every
     * record carries set, sets and total.
     */
    private fun applyCount(update: SquatUpdate, nowMs: Long = SystemClock.elapsedRealtime()) {
        repetitions = update.state
        update.events.forEach { event ->
            val data = mutableMapOf(
                "exerciseId" to exercise.id,
                "countUnit" to exercise.countUnit,
                "ruleVersion" to exercise.ruleVersion.toString(),
                "trainingId" to (trainingId ?: "none"),
                "count" to repetitions.count.toString(),
                "target" to repetitions.target.toString(),
            )
            event.reason?.let { data["reason"] = it }
            event.phase?.let { data["phase"] = it.name }
            event.reason?.let { reason ->
                if (exercise.id in listOf("squat", "chair_squat")) {
                    formAnalyzer.analyzeRejection(reason, geometry, nowMs)?.let { observation ->
                        latestFormObservation = observation
                        data["formCue"] = observation.cue
                        data["formIssue"] = observation.kind.name
                    }
                }
            }
            event.rep?.let {
                savedReps.add(SavedRep(currentSet, it))
                // totalReps counts reps across all sets of the training, not per set.
                totalReps = savedReps.size
                if (exercise.id in listOf("squat", "chair_squat")) {
                    formAnalyzer.analyzeRep(it, geometry, nowMs)?.let { observation ->
                        latestFormObservation = observation
                        data["formCue"] = observation.cue
                        data["formIssue"] = observation.kind.name
                    }
                }
                data["number"] = it.number.toString()
                data["timestampMs"] = it.timestampMs.toString()
                data["kneeRange"] = it.kneeRange.toString()
                data["hipRange"] = it.hipRange.toString()
                data["descentMs"] = it.descentMs.toString()
                data["ascentMs"] = it.ascentMs.toString()
                data["totalMs"] = it.totalMs.toString()
            }
            data["set"] = currentSet.toString()
            data["sets"] = plannedSets.toString()
            data["total"] = totalReps.toString()
            journal.record("training", event.kind, data)
            // Saves after each counted rep, after its journal record.
            if (event.rep != null) persist()
        }
    }

    fun observePose(frame: PoseFrame?, nowMs: Long = SystemClock.elapsedRealtime()) {
        // Frames are dropped unless the status is observing and camera consent was given.
        if (!session.status.isObserving() || !session.cameraConsent) return
        val nextGeometry = geometryAnalyzer.update(frame, nowMs)
        // Only a status or side change counts as changed; angle changes alone are logged at most
        // once per second.
        val changed = nextGeometry.status != geometry.status || nextGeometry.side != geometry.side
        geometry = nextGeometry
        // The frame's own timestamp drives counting; nowMs is used only when the frame is null.
        applyCount(counter.update(nextGeometry, frame?.timestampMs ?: nowMs), nowMs)
        // Both actions are in the continuous list of update(), so these transitions do not
        // interrupt the counter.
        when {
            nextGeometry.status == GeometryStatus.READY &&
                session.status == SessionStatus.CALIBRATING -> {
                update("calibrated") { controller.calibrated() }
            }
            nextGeometry.status != GeometryStatus.READY &&
                session.status == SessionStatus.ACTIVE -> {
                update("recalibrating") { controller.recalibrate() }
            }
        }
        // Wykrywanie ćwiczenia działa tylko podczas kalibracji sesji.
        if (session.status == SessionStatus.CALIBRATING && frame != null) {
            // A proposal is raised only for an exercise other than the selected one and only while
            // none is pending, so at most one is shown at a time.
            exerciseClassifier.addFrame(frame)
            exerciseClassifier.classify().detected?.let { detected ->
                if (detected.exerciseId != selectedExerciseId && classifierProposal == null) {
                    classifierProposal = detected
                    journal.record(
                        "training",
                        "exercise.classified_proposal",
                        mapOf("detected" to detected.exerciseId, "confidence" to detected.confidence.toString()),
                    )
                }
            }
        }
        // With no change and frames at 0, 400 and 1000 ms after a reset, metrics are logged at 0
        // and 1000.
        val shouldLog = changed || lastGeometryLog < 0 || nowMs - lastGeometryLog >= 1000
        if (shouldLog) {
            journal.record(
                "training",
                if (changed) "geometry.changed" else "geometry.metrics",
                mapOf(
                    "exerciseId" to exercise.id,
                    "primary" to exercise.primary,
                    "secondary" to exercise.secondary,
                    "unitA" to exercise.unitA,
                    "unitB" to exercise.unitB,
                    "status" to nextGeometry.status.name,
                    "side" to (nextGeometry.side?.name ?: "none"),
                    "kneeDegrees" to (nextGeometry.knee?.toString() ?: "unknown"),
                    "hipDegrees" to (nextGeometry.hip?.toString() ?: "unknown"),
                    "calibrationProgress" to nextGeometry.progress.toString(),
                    "source" to cameraInput.name,
                    "trainingId" to (trainingId ?: "none"),
                ),
            )
            lastGeometryLog = nowMs
        }
        // With plannedSets 3, reaching the goal in set 2 starts a rest, while reaching it in set 3
        // completes the session.
        if (repetitions.phase == SquatPhase.GOAL_REACHED && session.status == SessionStatus.ACTIVE) {
            if (currentSet < plannedSets) {
                // Set before the first tick, so the UI shows the full rest length at once.
                restSeconds = plannedRest
                // Termin odpoczynku liczony tym samym zegarem co tick().
                restDeadline = SystemClock.elapsedRealtime() + plannedRest * 1_000L
                update("set.completed.rest") { controller.rest() }
            } else {
                update("completed") { controller.complete() }
            }
        }
    }

    /**
     * Clears form cues and the classifier, interrupts the counter, clears geometry and forces the
     * next frame log; an ACTIVE session returns to recalibration.
     */
    fun resetGeometry() {
        formAnalyzer.reset()
        latestFormObservation = null
        classifierProposal = null
        exerciseClassifier.clear()
        // The counter is interrupted while the old geometry is still in place.
        applyCount(counter.interrupt("calibration_reset"))
        geometryAnalyzer.reset()
        geometry = SquatGeometry()
        lastGeometryLog = -1L
        if (session.status == SessionStatus.ACTIVE) {
            update("recalibrating") { controller.recalibrate() }
        }
        journal.record("training", "geometry.reset", mapOf("trainingId" to (trainingId ?: "none")))
    }

    var cameraInput by mutableStateOf(CameraInput.REAR)
        private set

    /**
     * Refreshed only by update(), which copies controller.state after every action.
     */
    var session by mutableStateOf(controller.state)
        private set

    /**
     * Whether the start succeeded is judged in update() by a status change; a refused start leaves
     * the previous training's data untouched.
     */
    fun start(granted: Boolean) = update("start") { controller.start(granted) }

    fun pause() {
        // Captures the remaining rest before pausing, because the countdown otherwise depends only
        // on the deadline.
        if (session.status == SessionStatus.REST) {
            tick()
            pausedRest = true
        }
        update("pause") { controller.pause() }
    }

    fun resume(granted: Boolean) {
        // Resuming during REST acts as a request for the next set.
        if (session.status == SessionStatus.REST) {
            nextSet(granted)
            return
        }
        if (pausedRest && session.status == SessionStatus.PAUSED) {
            // Rebuilds the deadline from the rounded-up remaining seconds: 12 s left gives now +
            // 12000 ms, so up to a second of rest can be added.
            restDeadline = SystemClock.elapsedRealtime() + restSeconds * 1_000L
            update("rest.resume") { controller.resumeRest() }
            pausedRest = false
        } else {
            update("resume") { controller.resume(granted) }
        }
    }

    fun stop() = update("stop") { controller.stop() }

    fun revokeCamera() = update("camera.revoke") { controller.revokeCamera() }

    /**
     * Runs the controller mutation, mirrors its state, then applies side effects in a fixed order:
     * start setup, set advance, interruption, journal, save.
     */
    private fun update(action: String, mutation: () -> Unit) {
        val before = session.status
        mutation()
        session = controller.state
        // Training setup runs only when start actually changed the status; the new counter uses
        // the selected exercise and reps.
        if (action == "start" && before != session.status) {
            formAnalyzer.reset()
            latestFormObservation = null
            classifierProposal = null
            exerciseClassifier.clear()
            trainingId = UUID.randomUUID().toString()
            started = Instant.now().toString()
            revision = 0L
            savedReps.clear()
            totalReps = 0
            currentSet = 1
            restSeconds = 0
            pausedRest = false
            plannedSets = selectedSets
            plannedRest = selectedRest
            activeExerciseId = selectedExerciseId
            val squat = exercise.id in listOf("squat", "chair_squat")
            geometryAnalyzer = if (squat) SquatGeometryAnalyzer() else CatalogGeometry(exercise)
            counter = if (squat) SquatCounter(selectedReps) else CatalogCounter(exercise, selectedReps)
            applyCount(counter.newSession())
        }
        // The set number advances only on the REST to CALIBRATING transition, and the counter
        // starts a new session for that set.
        if (action == "set.next" && before == SessionStatus.REST && session.status == SessionStatus.CALIBRATING) {
            currentSet += 1
            applyCount(counter.newSession())
        }
        // Observation is continuous when the status observes and is unchanged, or for calibrated
        // and recalibrating. A pause from ACTIVE is not continuous, so it interrupts the counter,
        // while calibrated from CALIBRATING to ACTIVE keeps it.
        val continuous = session.status.isObserving() &&
            (before == session.status || action in listOf("calibrated", "recalibrating"))
        if (!continuous) {
            applyCount(counter.interrupt(action))
            geometryAnalyzer.reset()
            geometry = SquatGeometry()
            lastGeometryLog = -1L
            journal.record("training", "geometry.reset", mapOf("trainingId" to (trainingId ?: "none")))
        }
        journal.record(
            "session",
            action,
            mapOf(
                "before" to before.name,
                "after" to session.status.name,
                "cameraConsent" to session.cameraConsent.toString(),
                "trainingId" to (trainingId ?: "none"),
                "count" to repetitions.count.toString(),
            ),
        )
        // Snapshots are saved only on a status change; reps and rest completion save themselves.
        if (before != session.status) persist()
    }
}
