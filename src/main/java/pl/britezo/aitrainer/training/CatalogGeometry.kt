/*
 * Turns each pose frame into two median-smoothed features for one catalog exercise. Frames are
 * first checked for freshness, visibility, view angle and camera drift. Before reporting READY, it
 * waits for a still starting pose and stores a resting reference. update expects rising
 * timestamps, and a rejected frame, a change in frame size, or a gap over 500 ms wipes all state.
 * samples feeds the median filter, and resting collects filtered pairs until two seconds and
 * fifteen frames of stillness are reached.
 */
package pl.britezo.aitrainer.training

import kotlin.math.abs
import pl.britezo.aitrainer.vision.PoseFrame
import pl.britezo.aitrainer.vision.PosePoint
import pl.britezo.aitrainer.vision.isFreshAt
import pl.britezo.aitrainer.vision.visible

class CatalogGeometry(private val exercise: ExerciseDefinition) : GeometryAnalyzer {
    private val samples = ArrayDeque<Pair<Double, Double>>()
    private val resting = ArrayDeque<Pair<Long, Pair<Double, Double>>>()
    private var reference: StandingCalibration? = null
    private var dimensions: Pair<Int, Int>? = null
    private var last = -1L
    private var stableSince = -1L
    private var stableAnchor: Point2? = null
    private var stableTorso = 0.0
    /**
     * reset leaves side unchanged; it is only re-chosen while there is no reference and resting is
     * empty.
     */
    private var side = BodySide.LEFT

    override fun reset() {
        samples.clear()
        resting.clear()
        reference = null
        dimensions = null
        last = -1
        stableSince = -1
        stableAnchor = null
        stableTorso = 0.0
    }
    /**
     * Every rejection also calls reset, so any bad frame restarts calibration from nothing.
     */
    private fun reject(status: GeometryStatus) = SquatGeometry(status = status).also { reset() }
    override fun update(frame: PoseFrame?, nowMs: Long): SquatGeometry {
        if (frame == null || !frame.isFreshAt(nowMs) || frame.points.size != 33 ||
            frame.width <= 0 || frame.height <= 0) return reject(GeometryStatus.NO_POSE)
        if (exercise.points.any { !frame.points[it].visible() }) return reject(GeometryStatus.NO_POSE)
        // Rejecting here resets last to -1, so the next frame with any positive timestamp passes
        // this check.
        if (frame.timestampMs <= last) return reject(GeometryStatus.INVALID_GEOMETRY)
        val dims = frame.width to frame.height
        if (dimensions != null && (dimensions != dims || frame.timestampMs - last > 500)) reset()
        dimensions = dims
        last = frame.timestampMs
        // Normalized landmark coordinates are scaled to pixels so that x and y distances are
        // comparable.
        fun p(i: Int) = Point2(frame.points[i].x.toDouble() * frame.width, frame.points[i].y.toDouble() * frame.height)
        fun a(x: Int, y: Int, z: Int) = jointAngle(p(x), p(y), p(z)) ?: Double.NaN
        val shoulderCenter = Point2((p(11).x+p(12).x)/2, (p(11).y+p(12).y)/2)
        val hipCenter = Point2((p(23).x+p(24).x)/2, (p(23).y+p(24).y)/2)
        // The torso must be at least 2.5% of the larger frame side; for example, a 1280x720 frame
        // needs 32 pixels.
        val torso = shoulderCenter.minus(hipCenter).length(); if (torso < maxOf(frame.width, frame.height) * .025) return reject(GeometryStatus.INVALID_GEOMETRY)
        // Larger of shoulder or hip span relative to torso length: side view allows at most .35,
        // front view needs at least .25.
        val width = maxOf(p(11).minus(p(12)).length(), p(23).minus(p(24)).length()) / torso
        if (exercise.view == "bok" && width > .35 || exercise.view == "przód" && width < .25) return reject(GeometryStatus.UNSUPPORTED_VIEW)
        // Track the side whose weakest landmark is more confident (odd indices = left, even = right)
        if (reference == null && resting.isEmpty()) side = if (exercise.points.filter { it % 2 == 1 }
            .minOf { frame.points[it].confidence }
            >= exercise.points.filter { it % 2 == 0 }
                .minOf { frame.points[it].confidence }) BodySide.LEFT else BodySide.RIGHT
        // Adding s moves each landmark index to its right-side partner, for example 11 to 12 and
        // 23 to 24.
        val s = if (side == BodySide.LEFT) 0 else 1
        val arm = (a(15,11,23) + a(16,12,24)) / 2; val elbow = a(s+11,s+13,s+15); val knee = a(s+23,s+25,s+27); val hip = a(s+11,s+23,s+25)
        // The body counts as horizontal when the vertical shoulder-to-hip offset is under half the
        // torso length.
        val horizontal = abs(shoulderCenter.y - hipCenter.y) / torso < .5
        val g = when (exercise.id) {
            "biceps_curl" -> (180 - elbow) to a(s+15,s+11,s+23)
            "arm_raise" -> arm to (a(11,13,15)+a(12,14,16))/2
            "jumping_jack" -> arm to (100*(abs(p(27).x-p(28).x)/torso))
            "lunge" -> (180-(a(23,25,27)+a(24,26,28))/2) to (180-(a(11,23,25)+a(12,24,26))/2)
            "push_up" -> (180-elbow) to hip
            "march" -> ((hipCenter.y-minOf(p(25).y,p(26).y))/torso*100) to (abs(p(25).y-p(26).y)/torso*100)
            "plank" -> hip to knee
            "calf_raise" -> ((p(31).y+p(32).y-p(29).y-p(30).y)/2/torso*100) to ((p(31).y+p(32).y-p(27).y-p(28).y)/2/torso*100)
            else -> error("Unsupported catalog geometry")
        }
        // A failed jointAngle becomes NaN through a(), which is caught here.
        if (!g.first.isFinite() || !g.second.isFinite()) return reject(GeometryStatus.INVALID_GEOMETRY)
        if (exercise.id in setOf("push_up", "plank") && !horizontal) return reject(GeometryStatus.UNSUPPORTED_VIEW)
        // The camera counts as moved if torso length is outside 75–125% of its calibrated value,
        // or the hip centre is more than half a torso from its stored position.
        reference?.let { calibrated -> val scale=torso/calibrated.torsoPixels; if (scale !in .75..1.25 || hipCenter.minus(calibrated.anklePixels).length() > torso*.5) return reject(GeometryStatus.CAMERA_MOVED) }
        // Median of the last five feature samples
        samples.addLast(g); if (samples.size > 5) samples.removeFirst(); val filtered=samples.map{it.first}.sorted()[samples.size/2] to samples.map{it.second}.sorted()[samples.size/2]
        // The median uses index size/2, so with four samples the upper of the two middle values is
        // taken.
        val current = SquatGeometry(GeometryStatus.CALIBRATING, side, filtered.first, filtered.second, reference, torsoPixels = torso, anklePixels = hipCenter)
        // After calibration, frames skip the start-pose and stillness checks.
        reference?.let { return current.copy(status = GeometryStatus.READY, progress = 1.0) }
        val start = when (exercise.id) {
            "biceps_curl" -> elbow >= 150
            "arm_raise", "jumping_jack" -> arm <= 30
            "lunge" -> g.first <= 25 && g.second <= 30
            "push_up" -> elbow >= 150 && hip >= 145
            "plank" -> hip >= 150 && knee >= 150
            "calf_raise" -> abs(g.first) <= 8
            "march" -> a(23,25,27) >= 150 && a(24,26,28) >= 150
            else -> false
        }
        // Leaving the start pose discards all stillness progress and the median history.
        if (!start) { resting.clear(); samples.clear(); stableSince = -1; stableAnchor = null; return current.copy(status = GeometryStatus.STAND_STILL) }
        // The window restarts if the hips move more than 8% of the torso or the torso length
        // changes by more than 8%.
        stableAnchor?.let { if (hipCenter.minus(it).length() > torso * .08 || abs(torso / stableTorso - 1) > .08) { resting.clear(); stableSince = -1; stableAnchor = null } }
        if (stableSince < 0) { stableSince = frame.timestampMs; stableAnchor = hipCenter; stableTorso = torso }
        resting.addLast(frame.timestampMs to filtered); if (resting.size > 180) resting.removeFirst()
        // Restart the stillness window when either feature drifts more than 5 units
        val primaryMax=resting.map{it.second.first}.reduce{x,y->maxOf(x,y)}
        val primaryMin=resting.map{it.second.first}.reduce{x,y->minOf(x,y)}
        val secondaryRange=resting.map{it.second.second}.reduce{x,y->maxOf(x,y)} - resting.map{it.second.second}.reduce{x,y->minOf(x,y)}
        // A range above 5 restarts the window, keeping only the current sample.
        if (primaryMax - primaryMin > 5 || secondaryRange > 5) { resting.clear(); stableSince = frame.timestampMs; stableAnchor = hipCenter; stableTorso = torso; resting.addLast(frame.timestampMs to filtered) }
        val elapsed = frame.timestampMs - stableSince
        // Progress is the smaller of the time ratio and the count ratio; for example, 1000 ms with
        // 12 frames gives min(0.5, 0.8) = 0.5.
        return if (elapsed >= 2000 && resting.size >= 15) { reference = StandingCalibration(resting.map{it.second.first}.average(), resting.map{it.second.second}.average(), torso, hipCenter, side); current.copy(status = GeometryStatus.READY, calibration = reference, progress = 1.0) } else current.copy(progress = minOf(elapsed.toDouble()/2000, resting.size.toDouble()/15).coerceIn(0.0,1.0))
    }
}
