/*
 * Checks training rules without a running app. Squat frames from Poses go through
 * SquatGeometryAnalyzer and then into SquatCounter on a shared millisecond clock, so calibration,
 * camera-move detection and rep rejection can be followed frame by frame. The remaining tests call
 * the exercise classifier on edited standing poses, the adaptive plan advisor on a fixed plan, the
 * motion summary on hand-built reps and the exercise catalog guide directly.
 */
package pl.britezo.aitrainer.training

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.britezo.aitrainer.data.SavedRep
import pl.britezo.aitrainer.data.SessionFeedback
import pl.britezo.aitrainer.data.TrainerPreferences
import pl.britezo.aitrainer.vision.PosePoint

class TrainingRulesTest {
    private val analyzer = SquatGeometryAnalyzer()
    private val counter = SquatCounter(5)
    /**
     * Shared by every feed call, so time keeps increasing across the phases of one test.
     */
    private var now = 0L
    private val rejections = mutableListOf<String?>()

    /**
     * Advances 50 ms per frame and gives pose the share of the phase gone plus the frame time; for
     * example, feed(1000) makes 20 frames at shares 0.05 up to 1.0. It returns the last geometry.
     */
    private fun feed(ms: Long, pose: (Double, Long) -> pl.britezo.aitrainer.vision.PoseFrame): SquatGeometry {
        var gone = 0L
        var geometry = SquatGeometry()
        while (gone < ms) {
            now += 50; gone += 50
            geometry = analyzer.update(pose(gone.toDouble() / ms, now), now)
            // Only rejection reasons are kept; counted reps show up in counter.state instead.
            counter.update(geometry, now).events.filter { it.kind == "rep.rejected" }.forEach { rejections += it.reason }
        }
        return geometry
    }

    @Test
    fun repsWithoutRangeOrTooFastAreRejected() {
        // 60 standing frames are enough to finish calibration.
        assertEquals(GeometryStatus.READY, feed(3000) { _, t -> Poses.squat(0.0, t) }.status)
        // A full-depth descent in one second is refused as too fast, the first reason expected
        // below.
        feed(1000) { f, t -> Poses.squat(f, t) }
        feed(2000) { f, t -> Poses.squat(1 - f, t) }
        feed(1000) { _, t -> Poses.squat(0.0, t) }
        // Depth 0.3 bends the knee 0.3 × 120 = 36°, which is refused as too little range.
        feed(2000) { f, t -> Poses.squat(0.3 * f, t) }
        feed(2000) { f, t -> Poses.squat(0.3 * (1 - f), t) }
        assertEquals(listOf("descent_too_fast", "insufficient_range"), rejections)
        assertEquals(0, counter.state.count)
    }

    @Test
    fun movingTheCameraDropsTheCalibration() {
        assertEquals(GeometryStatus.READY, feed(3000) { _, t -> Poses.squat(0.0, t) }.status)
        // A 20-pixel shift of the whole body for 300 ms keeps the calibration.
        assertEquals(GeometryStatus.READY, feed(300) { _, t -> Poses.squat(0.0, t, shift = 20.0) }.status)
        // A 60-pixel shift is reported as a moved camera within three frames, and two more frames
        // restart calibration.
        assertEquals(GeometryStatus.CAMERA_MOVED, feed(150) { _, t -> Poses.squat(0.0, t, shift = 60.0) }.status)
        assertEquals("calibration starts over", GeometryStatus.CALIBRATING, feed(100) { _, t -> Poses.squat(0.0, t, shift = 60.0) }.status)
    }

    @Test
    fun classifierTellsFlatFeetFromCalfRaisesAndMarchFromSquats() {
        // 20 frames of standing with the arms hanging, each changed by [change] (frame number, points).
        fun classify(change: (Int, MutableList<PosePoint>) -> Unit) = ExerciseClassifier().apply {
            // Each frame is a standing pose with the arms hanging, its points copied into a
            // mutable list for the change.
            repeat(20) { i -> addFrame(Poses.curl(0.0, i * 50L).let { it.copy(points = it.points.toMutableList().also { p -> change(i, p) }) }) }
        }.classify().detected?.exerciseId
        // Indices 29 and 30 sit on the ankle point in Poses.frame. dy is in pixels and becomes a
        // share of the height, e.g. 12 / 640 = 0.01875, with positive y pointing down.
        fun heels(dy: Double) = { _: Int, p: MutableList<PosePoint> -> for (h in 29..30) p[h] = p[h].copy(y = p[h].y + (dy / Poses.H).toFloat()) }
        assertNull("heels below the ankles, feet flat", classify(heels(12.0)))
        assertEquals("calf_raise", classify(heels(-12.0)))
        // One knee at a time raised to hip height, the shin hanging below it, the other leg straight.
        assertEquals("march", classify { i, p ->
            val knee = 25 + i / 10
            // knee is 25 + i / 10, so frames 0–9 raise knee 25 and frames 10–19 knee 26. The knee
            // moves 128 px forward, 128 / 480 of the width, and up to the height of hip point 23.
            p[knee] = PosePoint(p[knee].x + 128f / Poses.W, p[23].y, 0.9f)
            // knee + 2 is the same side's ankle (27 or 28), placed 128 px below the moved knee and
            // reusing its new x.
            p[knee + 2] = PosePoint(p[knee].x, p[knee].y + 128f / Poses.H, 0.9f)
        })
    }

    @Test
    fun adaptivePlanRules() {
        // The plan is 2 sets × 6 reps with 60 s rest. The evaluate helper passes null feedback
        // only when both answers are missing; one answer alone still builds a SessionFeedback.
        val plan = TrainerPreferences(sets = 2, reps = 6, rest = 60)
        fun evaluate(completed: Boolean, effort: Int?, pain: Boolean?, current: TrainerPreferences = plan) =
            AdaptivePlanAdvisor.evaluate(current, completed, if (effort == null && pain == null) null else SessionFeedback(effort, pain))
        // Effort 3 with pain gives one set fewer, two reps fewer and 30 s more rest: 1 × 4 with 90
        // s.
        evaluate(true, 3, true).let {
            assertEquals(AdaptationKind.REGRESSION, it.kind)
            assertEquals(listOf(1, 4, 90), listOf(it.proposedPlan.sets, it.proposedPlan.reps, it.proposedPlan.rest))
        }
        // An unfinished session without feedback also regresses.
        assertEquals(AdaptationKind.REGRESSION, evaluate(false, null, null).kind)
        // Effort 9 keeps the plan's kind as maintenance but lengthens rest from 60 to 75 s.
        evaluate(true, 9, false).let { assertEquals(AdaptationKind.MAINTENANCE, it.kind); assertEquals(75, it.proposedPlan.rest) }
        // Effort 4 without pain adds two reps, so 6 becomes 8.
        assertEquals(8, evaluate(true, 4, false).proposedPlan.reps)
        // From 10 reps, the same answer moves to 3 sets of 8 instead.
        evaluate(true, 4, false, plan.copy(reps = 10)).proposedPlan.let { assertEquals(3 to 8, it.sets to it.reps) }
        val plank = TrainerPreferences(exerciseId = "plank", durationSeconds = 30)
        // For the timed plank, effort 5 adds 5 seconds, so 30 becomes 35.
        assertEquals(35, evaluate(true, 5, false, plank).proposedPlan.durationSeconds)
        evaluate(true, 7, false).let { assertEquals(AdaptationKind.MAINTENANCE, it.kind); assertEquals(plan, it.proposedPlan) }
        // Progression needs an explicit no to pain; effort alone is not enough.
        assertEquals("no answer about pain, no progression", AdaptationKind.MAINTENANCE, evaluate(true, 4, null).kind)
    }

    @Test
    fun motionSummary() {
        // An empty rep list gives zeros and no recommendations, not a division error.
        PremiumMotionAnalysis.summarize(emptyList(), "squat").let {
            assertEquals(0, it.totalReps); assertEquals(0.0, it.avgStabilityScore, 0.0); assertTrue(it.recommendations.isEmpty())
        }
        val reps = listOf(SquatRep(1, 0, 50.0, 40.0, 500, 1500, 2000), SquatRep(2, 0, 60.0, 40.0, 700, 1400, 2100))
        val summary = PremiumMotionAnalysis.summarize(reps.map { SavedRep(1, it) }, "squat")
        assertEquals(2, summary.totalReps)
        // The mean of 50 and 60 degrees.
        assertEquals(55.0, summary.avgRomDegrees, 0.0)
        assertEquals(0.4, summary.avgTempoRatio, 0.0)
        // No asymmetry figure comes out of these reps.
        assertNull(summary.avgAsymmetryPercent)
        assertEquals(2, summary.recommendations.size)
        assertTrue(summary.recommendations[0].startsWith("Zwolnij"))
        assertEquals("Dobra kontrola, stabilny tor powtórzeń.", summary.qualitySummary)
    }

    @Test
    fun guideForKnownAndUnknownExercise() {
        val guide = ExerciseCatalogGuide.getDetail("squat")!!
        assertEquals("squat", guide.id)
        assertTrue(guide.commonErrors.isNotEmpty() && guide.safetyWarnings.isNotEmpty())
        assertNull(ExerciseCatalogGuide.getDetail("unknown"))
    }
}
