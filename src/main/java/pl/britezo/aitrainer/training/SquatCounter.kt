/*
 * Turns a stream of timestamped knee and hip angle samples into counted squat reps through a phase
 * machine: waiting for a reference pose, ready, descending, bottom, ascending, then completed or
 * goal reached. Each update validates the sample and its timing, measures flexion against the
 * standing calibration, advances at most one phase and returns the state with the events it
 * raised. The candidate fields are shared through stable(), which times how long a condition has
 * held, and every phase() call restarts that timing. Failures go through reject(), which drops the
 * rep in progress and sends the user back to waiting.
 */
package pl.britezo.aitrainer.training

import kotlin.math.max

class SquatCounter(private val target: Int = 10) : RepCounter {
    /**
     * Outside 1..100, require throws IllegalArgumentException at construction.
     */
    init { require(target in 1..100) }
    override var state = SquatCount(target = target); private set
    /**
     * A lastTime of -1 means no accepted sample yet, and a lastRepAt of -1 means no rep yet;
     * lastRepAt enforces the 600 ms spacing between reps.
     */
    private var reference: StandingCalibration? = null; private var lastTime = -1L; private var lastRepAt = -1L
    /**
     * cycleStart is non-null only while a rep attempt is under way; maxKnee and maxHip hold the
     * peak flexion seen since it began.
     */
    private var cycleStart: Long? = null; private var maxKnee = 0.0; private var maxHip = 0.0
    /**
     * candidate names the condition stable() is currently timing, from candidateSince over
     * candidateSamples samples.
     */
    private var bottomAt = 0L; private var ascentAt = 0L; private var candidate: String? = null; private var candidateSince = 0L; private var candidateSamples = 0
    private fun clearCandidate() { candidate = null; candidateSamples = 0 }
    // A condition counts only once it has held for the given duration and at least 3 samples.
    private fun stable(kind: String, condition: Boolean, now: Long, duration: Long): Boolean { if (!condition) { clearCandidate(); return false }; if (candidate != kind) { candidate = kind; candidateSince = now; candidateSamples = 0 }; candidateSamples++; return now - candidateSince >= duration && candidateSamples >= 3 }
    /**
     * The event is raised only on a real change, but the candidate is always cleared, so the next
     * condition is timed from scratch.
     */
    private fun phase(next: SquatPhase, events: MutableList<SquatEvent>) { if (state.phase != next) { state = state.copy(phase = next); events += SquatEvent("phase.changed", phase = next) }; clearCandidate() }
    /**
     * A rejection event is raised only if a rep was under way or a descent was being timed;
     * otherwise the reset is silent.
     */
    private fun reject(reason: String, events: MutableList<SquatEvent>) { if (cycleStart != null || candidate == "descent") { events += SquatEvent("rep.rejected", reason = reason); state = state.copy(lastRejection = reason) }; cycleStart = null; maxKnee = 0.0; maxHip = 0.0; phase(SquatPhase.WAITING_FOR_REFERENCE, events) }
    /**
     * Clearing reference and lastTime lets the next sample start fresh, with no frame_gap or
     * reference_changed check against the old one; after the goal the phase is kept.
     */
    override fun interrupt(reason: String): SquatUpdate { val events = mutableListOf<SquatEvent>(); if (state.phase != SquatPhase.GOAL_REACHED) reject(reason, events); reference = null; lastTime = -1L; clearCandidate(); return SquatUpdate(state, events) }
    /**
     * The events from interrupt() are dropped, so only counter.reset is reported.
     */
    override fun newSession(): SquatUpdate { interrupt("new_session"); state = SquatCount(target = target); lastRepAt = -1L; return SquatUpdate(state, listOf(SquatEvent("counter.reset", phase = state.phase))) }
    override fun update(geometry: SquatGeometry, timestampMs: Long): SquatUpdate {
        // Once the goal is reached, samples are ignored until newSession().
        val events = mutableListOf<SquatEvent>(); if (state.phase == SquatPhase.GOAL_REACHED) return SquatUpdate(state, events)
        val calibration = geometry.calibration; val knee = geometry.knee; val hip = geometry.hip
        // The reason comes from the status name, so a READY sample with a mismatched side gives
        // "geometry_ready"; the calibration must look like standing (knee 160–180, hip 155–180).
        if (geometry.status != GeometryStatus.READY || calibration == null || geometry.side != calibration.side || knee == null || hip == null || !knee.isFinite() || !hip.isFinite() || knee !in 0.0..180.0 || hip !in 0.0..180.0 || !calibration.knee.isFinite() || !calibration.hip.isFinite() || calibration.knee !in 160.0..180.0 || calibration.hip !in 155.0..180.0) return interrupt("geometry_${geometry.status.name.lowercase()}")
        // Timestamps must strictly increase, so a repeated timestamp also interrupts.
        if (timestampMs < 0 || lastTime >= 0 && timestampMs <= lastTime) return interrupt("non_monotonic_time")
        // A gap over 500 ms drops the rep, but this sample is still processed.
        if (lastTime >= 0 && timestampMs - lastTime > 500) reject("frame_gap", events)
        if (reference != null && reference != calibration) reject("reference_changed", events)
        reference = calibration; lastTime = timestampMs
        // Flexion is degrees bent from the calibrated pose: with calibration knee 175 and knee
        // 110, kneeFlexion is 65.
        val kneeFlexion = calibration.knee - knee; val hipFlexion = calibration.hip - hip; val standing = kneeFlexion <= 10 && hipFlexion <= 10
        // After this rejection cycleStart is null, so the peaks below stop updating.
        cycleStart?.let { if (timestampMs - it > 15_000) reject("cycle_timeout", events) }
        if (cycleStart != null) { maxKnee = max(maxKnee, kneeFlexion); maxHip = max(maxHip, hipFlexion) }
        when (state.phase) {
            SquatPhase.WAITING_FOR_REFERENCE -> if (stable("standing", standing, timestampMs, 500)) phase(SquatPhase.READY, events)
            // cycleStart is when the descent was first seen, not when it was confirmed 150 ms
            // later.
            SquatPhase.READY -> if (stable("descent", kneeFlexion >= 20 && hipFlexion >= 10 && (lastRepAt < 0 || timestampMs - lastRepAt >= 600), timestampMs, 150)) { cycleStart = candidateSince; maxKnee = kneeFlexion; maxHip = hipFlexion; phase(SquatPhase.DESCENDING, events) }
            // With descent first seen at 1000 and bottom first seen at 1300, the 300 ms gap is
            // under 400, so the rep is rejected.
            SquatPhase.DESCENDING -> if (standing) reject("insufficient_range", events) else if (stable("bottom", kneeFlexion >= 55 && hipFlexion >= 25, timestampMs, 150)) { if (candidateSince - cycleStart!! < 400) reject("descent_too_fast", events) else { bottomAt = candidateSince; phase(SquatPhase.BOTTOM, events) } }
            // The ascent starts once the knee opens 10° from its peak: with maxKnee 90,
            // kneeFlexion must reach 80 or less.
            SquatPhase.BOTTOM -> if (stable("ascent", kneeFlexion <= maxKnee - 10, timestampMs, 150)) { ascentAt = candidateSince; phase(SquatPhase.ASCENDING, events) }
            SquatPhase.ASCENDING -> when {
                // Sinking back near the deepest point during the ascent breaks the rep.
                kneeFlexion >= maxKnee - 5 && hipFlexion >= 25 -> reject("reversed_ascent", events)
                // The ascent time runs from the first ascent sample to the first standing sample
                // and must be at least 400 ms.
                stable("return", standing, timestampMs, 300) -> if (candidateSince - ascentAt < 400) reject("ascent_too_fast", events) else {
                    // The durations passed are cycle start to bottom, ascent start to standing,
                    // and the whole cycle.
                    val rep = SquatRep(state.count + 1, timestampMs, maxKnee, maxHip, bottomAt - cycleStart!!, candidateSince - ascentAt, timestampMs - cycleStart!!)
                    state = state.copy(count = rep.number, lastRep = rep); events += SquatEvent("rep.completed", rep = rep); cycleStart = null; lastRepAt = timestampMs
                    // Reaching the target raises both phase.changed and goal.completed.
                    phase(if (state.count >= target) SquatPhase.GOAL_REACHED else SquatPhase.COMPLETED, events); if (state.count >= target) events += SquatEvent("goal.completed")
                }
            }
            // COMPLETED lasts for one sample: standing goes straight to READY without the 500 ms
            // hold, anything else goes back to waiting.
            SquatPhase.COMPLETED -> if (!standing) phase(SquatPhase.WAITING_FOR_REFERENCE, events) else phase(SquatPhase.READY, events)
            SquatPhase.GOAL_REACHED -> Unit
        }; return SquatUpdate(state, events)
    }
}
