package pl.britezo.aitrainer.training

import kotlin.math.cos
import kotlin.math.sin
import pl.britezo.aitrainer.vision.PoseFrame
import pl.britezo.aitrainer.vision.PosePoint

/** Synthetic 33-landmark poses, seen from the side, on a 480x640 frame; both sides coincide. */
object Poses {
    const val W = 480
    const val H = 640

    private fun rad(deg: Double) = Math.toRadians(deg)

    /** Joints in pixels: shoulder, elbow, wrist, hip, knee, ankle, foot. */
    fun frame(joints: Map<String, Point2>, timestampMs: Long): PoseFrame {
        val at = mapOf(
            "shoulder" to listOf(11, 12), "elbow" to listOf(13, 14), "wrist" to listOf(15, 16),
            "hip" to listOf(23, 24), "knee" to listOf(25, 26), "ankle" to listOf(27, 28, 29, 30), "foot" to listOf(31, 32),
        ).flatMap { (name, indices) -> indices.map { it to joints.getValue(name) } }.toMap()
        val head = joints.getValue("shoulder").let { Point2(it.x, it.y - 50) }
        val points = (0 until 33).map { i ->
            val p = at[i] ?: head
            PosePoint((p.x / W).toFloat(), (p.y / H).toFloat(), 0.9f)
        }
        return PoseFrame(points, W, H, timestampMs)
    }

    /** A squat at depth 0 (standing) to 1 (knee bent 120°); [shift] moves the whole body. */
    fun squat(depth: Double, timestampMs: Long, shift: Double = 0.0, armUp: Boolean = false): PoseFrame {
        val ankle = Point2(240.0 + shift, 576.0)
        val s = rad(40 * depth); val t = rad(80 * depth); val l = rad(30 * depth)
        val knee = Point2(ankle.x + 128 * sin(s), ankle.y - 128 * cos(s))
        val hip = Point2(knee.x - 128 * sin(t), knee.y - 128 * cos(t))
        val shoulder = Point2(hip.x + 160 * sin(l), hip.y - 160 * cos(l))
        val arm = if (armUp) -1 else 1
        return frame(
            mapOf(
                "shoulder" to shoulder, "elbow" to Point2(shoulder.x, shoulder.y + arm * 80),
                "wrist" to Point2(shoulder.x, shoulder.y + arm * 160), "hip" to hip, "knee" to knee,
                "ankle" to ankle, "foot" to Point2(ankle.x + 25, ankle.y),
            ),
            timestampMs,
        )
    }

    /** Standing, one forearm raised by [angle] degrees about the elbow (0 = arm hanging). */
    fun curl(angle: Double, timestampMs: Long): PoseFrame {
        val elbow = Point2(240.0, 240.0)
        return frame(
            mapOf(
                "shoulder" to Point2(240.0, 160.0), "elbow" to elbow,
                "wrist" to Point2(elbow.x + 80 * sin(rad(angle)), elbow.y + 80 * cos(rad(angle))),
                "hip" to Point2(240.0, 320.0), "knee" to Point2(240.0, 448.0), "ankle" to Point2(240.0, 576.0),
                "foot" to Point2(265.0, 576.0),
            ),
            timestampMs,
        )
    }

    /** A plank: the body level, seen from the side. */
    fun plank(timestampMs: Long): PoseFrame = frame(
        mapOf(
            "shoulder" to Point2(140.0, 400.0), "elbow" to Point2(140.0, 480.0), "wrist" to Point2(200.0, 480.0),
            "hip" to Point2(290.0, 410.0), "knee" to Point2(360.0, 415.0), "ankle" to Point2(430.0, 420.0),
            "foot" to Point2(440.0, 440.0),
        ),
        timestampMs,
    )
}
