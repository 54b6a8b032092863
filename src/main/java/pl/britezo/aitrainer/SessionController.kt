/*
 * Declares the session state machine contract, plus isObserving. isObserving is true only for
 * CALIBRATING and ACTIVE, and pause uses it to decide whether to act.
 */
package pl.britezo.aitrainer

interface SessionController {
    val state: SessionState
    fun start(cameraPermission: Boolean)
    fun pause()
    fun resume(cameraPermission: Boolean)
    fun stop()
    fun revokeCamera()
    fun calibrated()
    fun recalibrate()
    fun complete()
    fun rest()
    fun nextSet(cameraPermission: Boolean)
    fun resumeRest()
}

fun SessionStatus.isObserving(): Boolean =
    this == SessionStatus.CALIBRATING || this == SessionStatus.ACTIVE
