/*
 * Keeps a sliding window of recent pose frames and guesses which catalog exercise they show.
 * addFrame fills the window and clear empties it, and classify only reads it. Classification first
 * splits frames into a lying or upright posture by torso shape. It then turns per-frame joint
 * measurements into window maxima and runs fixed rules that set scores. The top score becomes a
 * candidate at 0.60 or more, and the report is marked confident at 0.75 or more.
 */
package pl.britezo.aitrainer.training

import kotlin.math.max
import pl.britezo.aitrainer.vision.PoseFrame

/**
 * With windowSize below 15 the buffer never holds 15 frames, so classify always returns the empty
 * report.
 */
class ExerciseClassifier(private val windowSize: Int = 30) {
    private val frameBuffer = ArrayDeque<PoseFrame>()

    fun clear() {
        frameBuffer.clear()
    }

    fun addFrame(frame: PoseFrame) {
        // Frames with fewer than 33 points are dropped, so every buffered frame can be indexed up
        // to 32 without a bounds check.
        if (frame.points.size < 33) return
        // Evicting before appending keeps the buffer at windowSize frames at most, oldest first.
        if (frameBuffer.size >= windowSize) {
            frameBuffer.removeFirst()
        }
        frameBuffer.addLast(frame)
    }

    // Landmark indices (left/right): 11/12 shoulders, 13/14 elbows, 15/16 wrists,
    // 23/24 hips, 25/26 knees, 27/28 ankles, 29/30 heels.
    fun classify(): ClassificationReport {
        // Below 15 frames the report has no candidate, empty scores and confident false.
        if (frameBuffer.size < 15) {
            return ClassificationReport(null, emptyMap(), frameBuffer.size, false)
        }

        val scores = mutableMapOf<String, Double>()
        // Seeding every catalog id with 0.0 makes the report list all exercises, including those
        // no rule touched.
        ExerciseCatalog.all.forEach { scores[it.id] = 0.0 }

        val firstFrame = frameBuffer.first()
        val lastFrame = frameBuffer.last()

        // Ratio of vertical to total torso extent for each frame
        val torsoAngles = mutableListOf<Double>()
        for (frame in frameBuffer) {
            val sY = (frame.points[11].y + frame.points[12].y) / 2.0
            val hY = (frame.points[23].y + frame.points[24].y) / 2.0
            val sX = (frame.points[11].x + frame.points[12].x) / 2.0
            val hX = (frame.points[23].x + frame.points[24].x) / 2.0
            val dx = Math.abs(sX - hX)
            val dy = Math.abs(sY - hY)
            // The ratio runs from 1 for an upright torso to 0 for a flat one. For example, dx 0.3
            // and dy 0.1 give 0.25. Frames whose shoulder and hip midpoints nearly coincide are
            // skipped.
            val angle = if (dx + dy > 0.0001) dy / (dx + dy) else null
            if (angle != null) torsoAngles.add(angle)
        }

        // If every frame was skipped, the list is empty and the pose is treated as upright.
        val isHorizontal = torsoAngles.isNotEmpty() && torsoAngles.average() < 0.45

        if (isHorizontal) {
            // Horizontal: Plank or Push-up
            // Look at elbow flexion
            val elbowAngles = mutableListOf<Double>()
            for (frame in frameBuffer) {
                val lAngle = jointAngle(
                    Point2(frame.points[11].x, frame.points[11].y),
                    Point2(frame.points[13].x, frame.points[13].y),
                    Point2(frame.points[15].x, frame.points[15].y),
                ) ?: 180.0
                val rAngle = jointAngle(
                    Point2(frame.points[12].x, frame.points[12].y),
                    Point2(frame.points[14].x, frame.points[14].y),
                    Point2(frame.points[16].x, frame.points[16].y),
                ) ?: 180.0
                // A missing joint angle counts as a straight 180, and the more bent elbow is kept.
                elbowAngles.add(minOf(lAngle, rAngle))
            }
            val maxElbowAngle = elbowAngles.maxOrNull() ?: 180.0
            val minElbowAngle = elbowAngles.minOrNull() ?: 180.0
            // Flexion is the range over the window: elbow angles from 160 down to 90 give 70,
            // which scores push_up 0.85.
            val flexion = maxElbowAngle - minElbowAngle

            if (flexion > 30.0) {
                scores["push_up"] = 0.85 + (scores["push_up"] ?: 0.0)
                scores["plank"] = 0.15 + (scores["plank"] ?: 0.0)
            } else {
                scores["plank"] = 0.85 + (scores["plank"] ?: 0.0)
                scores["push_up"] = 0.2 + (scores["push_up"] ?: 0.0)
            }
        } else {
            // Standing / Seated
            var maxArmElevation = 0.0
            var maxFootSpread = 0.0
            var maxKneeFlexion = 0.0
            var maxKneeLift = 0.0
            var maxHeelLift = 0.0
            var singleArmCurl = 0.0

            for (frame in frameBuffer) {
                val points = frame.points
                // Distances below are divided by this vertical torso length so they scale with
                // body size. The floor of 0.05 keeps a flat torso from inflating them.
                val torsoLen = Math.abs(((points[11].y + points[12].y) / 2.0) - ((points[23].y + points[24].y) / 2.0)).coerceAtLeast(0.05)

                // Elevation: y of wrist vs shoulder
                val wristY = minOf(points[15].y, points[16].y)
                val shoulderY = minOf(points[11].y, points[12].y)
                if (wristY < shoulderY) {
                    // Smaller y counts as higher. Shoulder 0.4, wrist 0.2 and torso 0.3 give an
                    // elevation of 0.67.
                    val elev = (shoulderY - wristY) / torsoLen
                    maxArmElevation = max(maxArmElevation, elev)
                }

                // Foot spread
                val leftAnkle = points[27]
                val rightAnkle = points[28]
                val spread = Math.abs(leftAnkle.x - rightAnkle.x) / torsoLen
                maxFootSpread = max(maxFootSpread, spread)

                // Knee flexion
                val lKneeAngle = jointAngle(Point2(points[23].x, points[23].y), Point2(points[25].x, points[25].y), Point2(points[27].x, points[27].y)) ?: 180.0
                val rKneeAngle = jointAngle(Point2(points[24].x, points[24].y), Point2(points[26].x, points[26].y), Point2(points[28].x, points[28].y)) ?: 180.0
                // A straight knee gives 0, and a knee bent to 90 degrees gives 90.
                val kFlex = (180.0 - minOf(lKneeAngle, rKneeAngle)).coerceAtLeast(0.0)
                maxKneeFlexion = max(maxKneeFlexion, kFlex)

                // Knee lift (the raised knee above the other one), counted while the other leg
                // stays straight, so squats and lunges, which bend both knees, give none
                val liftAmount = if (maxOf(lKneeAngle, rKneeAngle) >= 150.0) Math.abs(points[25].y - points[26].y) / torsoLen else 0.0
                maxKneeLift = max(maxKneeLift, liftAmount)

                // Heel lift
                val ankleY = minOf(points[27].y, points[28].y)
                val heelY = minOf(points[29].y, points[30].y)
                // This is positive when the higher heel sits above the higher ankle. Each side's
                // minimum is taken separately, so the two points can come from different legs.
                val heelAmount = (ankleY - heelY) / torsoLen
                maxHeelLift = max(maxHeelLift, heelAmount)

                // Curl
                val lElbow = jointAngle(Point2(points[11].x, points[11].y), Point2(points[13].x, points[13].y), Point2(points[15].x, points[15].y)) ?: 180.0
                val rElbow = jointAngle(Point2(points[12].x, points[12].y), Point2(points[14].x, points[14].y), Point2(points[16].x, points[16].y)) ?: 180.0
                val elbowFlex = (180.0 - minOf(lElbow, rElbow)).coerceAtLeast(0.0)
                singleArmCurl = max(singleArmCurl, elbowFlex)
            }

            // Only the first matching branch sets scores, so arm elevation outranks knee bend. If
            // no branch matches, every score stays 0 and there is no candidate.
            if (maxArmElevation > 0.40 && maxFootSpread > 0.60) {
                scores["jumping_jack"] = 0.88
                scores["arm_raise"] = 0.4
            } else if (maxArmElevation > 0.40 && maxFootSpread <= 0.60) {
                scores["arm_raise"] = 0.85
                scores["jumping_jack"] = 0.35
            } else if (singleArmCurl > 55.0 && maxKneeFlexion < 25.0) {
                scores["biceps_curl"] = 0.82
            } else if (maxKneeLift > 0.25) {
                scores["march"] = 0.80
            } else if (maxKneeFlexion >= 50.0) {
                scores["squat"] = 0.82
                scores["chair_squat"] = 0.70
                scores["lunge"] = 0.45
            } else if (maxHeelLift > 0.05 && maxKneeFlexion < 15.0) {
                scores["calf_raise"] = 0.75
            }
        }

        // sortedByDescending is stable, so ties keep catalog insertion order.
        val bestPair = scores.entries.sortedByDescending { it.value }.firstOrNull()
        val bestCandidate = if (bestPair != null && bestPair.value >= 0.60) {
            val def = ExerciseCatalog.get(bestPair.key)
            ExerciseCandidate(
                def.id,
                def.name,
                bestPair.value,
                "Wykryto wzorzec ruchu charakterystyczny dla ${def.name} (pewność ${(bestPair.value * 100).toInt()}%).",
            )
        } else null

        // Every score a rule sets as the top one is at least 0.75, so any candidate passes this
        // check.
        return ClassificationReport(
            bestCandidate,
            scores,
            frameBuffer.size,
            bestCandidate != null && bestCandidate.confidence >= 0.75,
        )
    }
}
