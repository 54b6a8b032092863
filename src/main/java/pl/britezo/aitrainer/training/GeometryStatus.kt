/*
 * States of geometry analysis, listed from no pose detected to ready.
 */
package pl.britezo.aitrainer.training

enum class GeometryStatus {
    NO_POSE,
    UNSUPPORTED_VIEW,
    INVALID_GEOMETRY,
    CAMERA_MOVED,
    CALIBRATING,
    STAND_STILL,
    READY,
}
