/*
 * Turns a stream of pose frames into squat measurements for one body side. Each update checks the
 * frame, picks a side, median-filters that side's four landmarks in pixels, and computes knee and
 * hip angles plus torso-normalized points. Without a calibration it waits for a steady upright
 * stance and then stores a StandingCalibration. Once calibrated it only checks that the framing
 * still matches that reference. Every rejection calls reset, so any bad frame discards the
 * calibration and the process starts over.
 */
package pl.britezo.aitrainer.training

import pl.britezo.aitrainer.vision.fullBodyVisible
import pl.britezo.aitrainer.vision.isFreshAt
import pl.britezo.aitrainer.vision.PoseFrame
import pl.britezo.aitrainer.vision.visible

class SquatGeometryAnalyzer : GeometryAnalyzer {
    private var side: BodySide? = null
    /**
     * Last raw pixel chains for the selected side, at most five, feeding the median filter.
     */
    private val history = ArrayDeque<List<Point2>>()
    private val standing = ArrayDeque<Pair<Long, SquatGeometry>>()
    private var standingStartedAt: Long? = null
    private var standingAnchor: Point2? = null
    private var calibration: StandingCalibration? = null
    private var dimensions: Pair<Int, Int>? = null
    /**
     * Timestamp of the last accepted frame; -1 means none yet, which also disables the gap check.
     */
    private var lastTimestamp = -1L

    /**
     * Scales a normalized landmark into pixels so lengths along both axes are comparable, e.g. x
     * 0.5 on a 1280-wide frame gives 640.
     */
    private fun pixel(frame: PoseFrame, index: Int): Point2 {
        return Point2(frame.points[index].x * frame.width.toDouble(), frame.points[index].y * frame.height.toDouble())
    }

    private fun clearStanding() {
        standing.clear()
        standingStartedAt = null
        standingAnchor = null
    }

    override fun reset() {
        history.clear()
        clearStanding()
        calibration = null
        side = null
        dimensions = null
        lastTimestamp = -1L
    }

    /**
     * Every failure path goes through here, so a rejected frame returns only a status and also
     * clears the calibration.
     */
    private fun reject(status: GeometryStatus): SquatGeometry {
        reset()
        return SquatGeometry(status)
    }

    override fun update(frame: PoseFrame?, nowMs: Long): SquatGeometry {
        if (frame == null || !frame.isFreshAt(nowMs) || !frame.fullBodyVisible() || frame.width <= 0 || frame.height <= 0) {
            return reject(GeometryStatus.NO_POSE)
        }
        // Equal or older timestamps are rejected so the history never holds repeated or reordered
        // frames.
        if (frame.timestampMs <= lastTimestamp) return reject(GeometryStatus.INVALID_GEOMETRY)
        val visibleSides = BodySide.entries.filter { side -> side.indices.all { frame.points[it].visible() } }
        if (visibleSides.isEmpty()) return reject(GeometryStatus.NO_POSE)
        // Keep the previous side while it stays visible, otherwise take the side with the best weakest landmark.
        val selected = side?.takeIf { it in visibleSides } ?: visibleSides.maxBy { selectedSide ->
            selectedSide.indices.minOf { frame.points[it].confidence }
        }
        val size = frame.width to frame.height
        // A side switch, a new frame size or a gap over 500 ms between frames invalidates the
        // buffered history and calibration.
        if (side != selected || dimensions != size || (lastTimestamp >= 0 && frame.timestampMs - lastTimestamp > 500)) reset()
        side = selected
        dimensions = size
        lastTimestamp = frame.timestampMs

        val raw = selected.indices.map { pixel(frame, it) }
        val torso = raw[0].minus(raw[1]).length()
        val thigh = raw[1].minus(raw[2]).length()
        val shin = raw[2].minus(raw[3]).length()
        // Each segment must reach 2.5% of the longer frame side, e.g. 32 px on a 1280x720 frame.
        val minSegment = maxOf(frame.width, frame.height) * 0.025
        if (torso < minSegment || thigh < minSegment || shin < minSegment) {
            return reject(GeometryStatus.INVALID_GEOMETRY)
        }
        val segmentRatio = thigh / shin
        if (segmentRatio !in 0.4..2.5) return reject(GeometryStatus.INVALID_GEOMETRY)
        if (listOf(11, 12, 23, 24).any { !frame.points[it].visible() }) return reject(GeometryStatus.UNSUPPORTED_VIEW)
        val shoulderSeparation = pixel(frame, 11).minus(pixel(frame, 12)).length()
        val hipSeparation = pixel(frame, 23).minus(pixel(frame, 24)).length()
        // A wide left-right separation means the body is not side-on; a 200 px torso with an 80 px
        // separation gives 0.4, which is above 0.35 and is rejected.
        if (maxOf(shoulderSeparation, hipSeparation) / torso > 0.35) return reject(GeometryStatus.UNSUPPORTED_VIEW)

        history += raw
        if (history.size > 5) history.removeFirst()
        // Per-coordinate median over the recent frames.
        val filtered = raw.indices.map { index ->
            val xs = history.map { it[index].x }.sorted()
            val ys = history.map { it[index].y }.sorted()
            // Takes the element at size/2: the middle one of 5 values, or the upper-middle one of
            // 4.
            Point2(xs[history.size / 2], ys[history.size / 2])
        }
        val knee = jointAngle(filtered[1], filtered[2], filtered[3]) ?: return reject(GeometryStatus.INVALID_GEOMETRY)
        val hip = jointAngle(filtered[0], filtered[1], filtered[2]) ?: return reject(GeometryStatus.INVALID_GEOMETRY)
        val filteredTorso = filtered[0].minus(filtered[1]).length()
        if (filteredTorso < maxOf(frame.width, frame.height) * 0.025) return reject(GeometryStatus.INVALID_GEOMETRY)
        // Points are taken relative to the second landmark and divided by torso length, so
        // distance from the camera cancels out.
        val normalized = filtered.map { Point2(it.minus(filtered[1]).x / filteredTorso, it.minus(filtered[1]).y / filteredTorso) }
        val baseline = SquatGeometry(GeometryStatus.CALIBRATING, selected, knee, hip, calibration, 0.0, normalized, filteredTorso, filtered[3])
        // Once calibrated, a 200 px reference torso allows 150 to 250 px now, and the ankle may
        // move at most 40 px before CAMERA_MOVED.
        calibration?.let { reference ->
            val scale = filteredTorso / reference.torsoPixels
            if (scale !in 0.75..1.25 || filtered[3].minus(reference.anklePixels).length() > reference.torsoPixels * 0.2) {
                return reject(GeometryStatus.CAMERA_MOVED)
            }
            return baseline.copy(status = GeometryStatus.READY, progress = 1.0)
        }

        // Standing requires near-straight knee and hip angles, with the four landmarks stacked top
        // to bottom in image y.
        val standingCandidate = knee >= 160 && hip >= 155 && filtered[0].y < filtered[1].y &&
            filtered[1].y < filtered[2].y && filtered[2].y < filtered[3].y
        if (!standingCandidate) {
            clearStanding()
            return baseline.copy(status = GeometryStatus.STAND_STILL)
        }

        standing += frame.timestampMs to baseline
        if (standingStartedAt == null) {
            standingStartedAt = frame.timestampMs
            standingAnchor = filtered[3]
        }
        if (standing.size > 180) standing.removeFirst()
        val kneeRange = standing.maxOf { it.second.knee!! } - standing.minOf { it.second.knee!! }
        val hipRange = standing.maxOf { it.second.hip!! } - standing.minOf { it.second.hip!! }
        val torsoRatio = standing.maxOf { it.second.torsoPixels!! } / standing.minOf { it.second.torsoPixels!! }
        val ankleDrift = filtered[3].minus(standingAnchor!!).length()
        // Across the run, knee and hip may vary by at most 5 and torso length by at most 10%, and
        // the ankle may drift at most 5% of torso length from its first position.
        val stable = kneeRange <= 5.0 && hipRange <= 5.0 && torsoRatio <= 1.10 &&
            ankleDrift <= filteredTorso * 0.05
        // An unstable frame restarts the run with itself as the only entry, so elapsed drops to
        // zero.
        if (!stable) {
            clearStanding()
            standing += frame.timestampMs to baseline
            standingStartedAt = frame.timestampMs
            standingAnchor = filtered[3]
        }
        val elapsed = frame.timestampMs - standingStartedAt!!
        // Needs both two seconds and fifteen steady frames; the angles are averaged over the run,
        // but torso and ankle come from this frame.
        if (elapsed >= 2_000 && standing.size >= 15) {
            val reference = StandingCalibration(
                standing.map { it.second.knee!! }.average(),
                standing.map { it.second.hip!! }.average(),
                filteredTorso,
                filtered[3],
                selected,
            )
            calibration = reference
            return baseline.copy(status = GeometryStatus.READY, calibration = reference, progress = 1.0)
        }
        // Follows the slower requirement, e.g. 1000 ms with 20 frames gives min(0.5, 1.33) = 0.5.
        val progress = minOf(elapsed / 2_000.0, standing.size / 15.0).coerceIn(0.0, 1.0)
        return baseline.copy(progress = progress)
    }
}
