/*
 * Counts reps, or held seconds for timed exercises, for catalog exercises other than the squat
 * variants, from successive SquatGeometry frames. Each update first checks the frame and its
 * timing. A timed exercise then adds to the hold time, and any other exercise moves through the
 * phases READY, DESCENDING, BOTTOM, ASCENDING and COMPLETED, driven by the knee value's offset
 * from the calibration. A gap, an out-of-order frame or a new calibration calls interrupt, which
 * clears the timers and returns to WAITING_FOR_REFERENCE. GOAL_REACHED is final until newSession,
 * and the private update records each phase change as an event.
 */
package pl.britezo.aitrainer.training

import kotlin.math.abs
import kotlin.math.max

class CatalogCounter(
    private val exercise: ExerciseDefinition,
    private val target: Int,
) : RepCounter {

    // target: number of repetitions, or seconds of holding for timed exercises.
    init {
        // Timed targets must be 15..120 s and counted ones 1..100 reps, otherwise construction
        // throws IllegalArgumentException.
        require(target in if (exercise.timed) 15..120 else 1..100)
        require(exercise.id !in setOf("squat", "chair_squat"))
    }

    override var state = SquatCount(target = target); private set
    /**
     * The first frame after a reset stores its calibration here, and a different calibration later
     * breaks the sequence.
     */
    private var anchor: StandingCalibration? = null
    private var last = -1L
    /**
     * While waiting, this holds the start of the settle window; during a cycle it holds the cycle
     * start. -1 means unset.
     */
    private var since = -1L
    private var peak = 0.0
    private var peakB = 0.0
    /**
     * interrupt does not clear the hold time; only newSession does.
     */
    private var heldMs = 0L
    /**
     * Start of the current dwell at the threshold or reset level, -1 when not dwelling.
     */
    private var reached = -1L
    private var phaseSince = -1L

    override fun newSession(): SquatUpdate {
        state = SquatCount(target = target)
        heldMs = 0L
        interrupt("new_session")
        return SquatUpdate(state, listOf(SquatEvent("counter.reset")))
    }

    override fun interrupt(reason: String): SquatUpdate {
        // A rejection event is sent only when a cycle is in progress.
        val active = state.phase in setOf(SquatPhase.DESCENDING, SquatPhase.BOTTOM, SquatPhase.ASCENDING)
        last = -1L
        since = -1L
        phaseSince = -1L
        anchor = null
        reached = -1L
        // A reached goal keeps its phase through interrupts.
        if (state.phase != SquatPhase.GOAL_REACHED) {
            state = state.copy(
                phase = SquatPhase.WAITING_FOR_REFERENCE,
                lastRejection = if (active) reason else state.lastRejection
            )
        }
        return SquatUpdate(state, if (active) listOf(SquatEvent("rep.rejected", reason)) else emptyList())
    }

    override fun update(geometry: SquatGeometry, timestampMs: Long): SquatUpdate {
        if (state.phase == SquatPhase.GOAL_REACHED) return SquatUpdate(state, emptyList())
        val cal = geometry.calibration
        val a = geometry.knee
        val b = geometry.hip
        if (geometry.status != GeometryStatus.READY || cal == null || a == null || b == null || !a.isFinite() || !b.isFinite()) {
            return interrupt("geometry_unavailable")
        }
        // Rejects a frame whose timestamp does not increase, a gap over 500 ms (1000 followed by
        // 1600), and a changed calibration.
        if (timestampMs <= last || (last >= 0L && timestampMs - last > 500L) || (anchor != null && anchor != cal)) {
            return interrupt("sequence_lost")
        }

        // The first frame after a reset adds 0 ms.
        val dt = if (last < 0L) 0L else (timestampMs - last)
        last = timestampMs
        anchor = cal
        val events = mutableListOf<SquatEvent>()

        if (exercise.timed) {
            if (a < 150.0 || b < 150.0) return interrupt("position_unavailable")
            if (state.phase != SquatPhase.READY) update(SquatPhase.READY, timestampMs, events)
            heldMs += dt
            // Counts only whole seconds, capped at target, so 2999 ms gives 2.
            val seconds = minOf(target, (heldMs / 1000).toInt())
            while (state.count < seconds) {
                val rep = SquatRep(state.count + 1, timestampMs, a, b, 0L, 0L, 1_000L)
                state = state.copy(count = rep.number, lastRep = rep)
                events += SquatEvent("hold.second", rep = rep)
            }
            if (seconds >= target) {
                update(SquatPhase.GOAL_REACHED, timestampMs, events)
                events += SquatEvent("goal.completed")
            }
            return SquatUpdate(state, events)
        }

        if (since >= 0L && state.phase in setOf(SquatPhase.DESCENDING, SquatPhase.BOTTOM, SquatPhase.ASCENDING) &&
            timestampMs - since > 15_000L
        ) return interrupt("cycle_duration")
        val signed = a - cal.knee
        val upper = b - cal.hip
        // If the id matches none of these, the first counted frame throws IllegalStateException.
        val threshold = when (exercise.id) {
            "push_up" -> 50.0; "lunge" -> 50.0; "march" -> 30.0
            "jumping_jack" -> 100.0; "calf_raise" -> 3.0; "arm_raise" -> 100.0; "biceps_curl" -> 70.0
            else -> error("Unknown cycle")
        }
        // Reset means an offset at or below 15% of the threshold, for example 7.5 for push_up.
        val reset = signed <= threshold * 0.15
        when {
            state.phase == SquatPhase.WAITING_FOR_REFERENCE || state.phase == SquatPhase.COMPLETED -> {
                if (reset) {
                    if (since < 0L) since = timestampMs
                    // The offset must stay at reset for 500 ms to become READY; leaving earlier
                    // restarts the timer.
                    if (timestampMs - since >= 500L) { update(SquatPhase.READY, timestampMs, events); since = -1L }
                } else since = -1L
            }

            // A cycle starts at 30% of the threshold (15 for push_up), and since marks its start.
            state.phase == SquatPhase.READY -> if (signed >= threshold * 0.30) {
                since = timestampMs; peak = signed; peakB = abs(upper); reached = -1L
                update(SquatPhase.DESCENDING, timestampMs, events)
            }

            state.phase == SquatPhase.DESCENDING -> {
                peak = max(peak, signed)
                peakB = max(peakB, abs(upper))
                val auxiliary = if (exercise.id == "jumping_jack") upper >= 25.0 else true
                if (signed >= threshold && auxiliary) {
                    if (reached < 0L) reached = timestampMs
                    // The offset must stay at or above the threshold for 150 ms; dropping below
                    // restarts the dwell.
                    if (timestampMs - reached >= 150L) {
                        update(SquatPhase.BOTTOM, timestampMs, events)
                    }
                } else reached = -1L
                if (reset || timestampMs - since > 15_000L) return interrupt("incomplete_cycle")
            }

            state.phase == SquatPhase.BOTTOM -> {
                peak = max(peak, signed)
                peakB = max(peakB, abs(upper))
                // Ascent begins once the offset falls 15% of the threshold below the peak, so with
                // a peak of 60 and a threshold of 50 the offset must go below 52.5.
                if (signed < peak - threshold * 0.15) {
                    reached = -1L
                    update(SquatPhase.ASCENDING, timestampMs, events)
                }
            }

            state.phase == SquatPhase.ASCENDING -> {
                if (reset) {
                    if (reached < 0L) reached = timestampMs
                    if (timestampMs - reached >= 300L) {
                        // The whole cycle must last 1 to 15 s, measured from since.
                        if (timestampMs - since < 1_000L || timestampMs - since > 15_000L) return interrupt("cycle_duration")
                        // phaseSince marks the start of ASCENDING here, so the rep's times split
                        // into time before the ascent, ascent time and total time.
                        val rep = SquatRep(
                            state.count + 1, timestampMs, peak, peakB,
                            phaseSince - since, timestampMs - phaseSince, timestampMs - since
                        )
                        state = state.copy(count = rep.number, lastRep = rep, lastRejection = null)
                        events += SquatEvent("rep.completed", rep = rep)
                        update(if (rep.number >= target) SquatPhase.GOAL_REACHED else SquatPhase.COMPLETED, timestampMs, events)
                        since = -1L
                        reached = -1L
                        if (rep.number >= target) events += SquatEvent("goal.completed")
                    }
                } else reached = -1L
            }
        }
        return SquatUpdate(state, events)
    }

    private fun update(phase: SquatPhase, timestampMs: Long, events: MutableList<SquatEvent>) {
        state = state.copy(phase = phase)
        phaseSince = timestampMs
        events += SquatEvent("phase.changed", phase = phase)
    }
}
