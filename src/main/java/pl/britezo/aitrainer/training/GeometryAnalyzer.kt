/*
 * Contract that takes a possibly null pose frame and its time and returns SquatGeometry.
 */
package pl.britezo.aitrainer.training

import pl.britezo.aitrainer.vision.PoseFrame

interface GeometryAnalyzer {
    fun update(frame: PoseFrame?, nowMs: Long): SquatGeometry
    fun reset()
}
