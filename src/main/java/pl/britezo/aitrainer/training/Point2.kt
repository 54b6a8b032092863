package pl.britezo.aitrainer.training

import kotlin.math.hypot

/** A point or vector in the image plane; from a PosePoint its normalized Float coordinates. */
data class Point2(val x: Double, val y: Double) {
    constructor(x: Float, y: Float) : this(x.toDouble(), y.toDouble())

    operator fun minus(other: Point2): Point2 = Point2(x - other.x, y - other.y)

    /** Euclidean length of the vector. */
    fun length(): Double = hypot(x, y)
}
