/*
 * Keeps a workout session state machine in memory. Each allowed transition replaces the immutable
 * SessionState, and calls made from any other status are ignored. The usual path is start to
 * CALIBRATING, calibrated to ACTIVE, then rest and nextSet back to CALIBRATING, or complete.
 * Camera consent is set only by start and is cleared by stop, revokeCamera and complete, so
 * resume, nextSet and resumeRest cannot restart after consent is gone.
 */
package pl.britezo.aitrainer

class LocalSessionController : SessionController {
    override var state: SessionState = SessionState()
        private set

    override fun start(cameraPermission: Boolean) {
        if (cameraPermission &&
            state.status in setOf(SessionStatus.IDLE, SessionStatus.ABORTED, SessionStatus.COMPLETED)
        ) {
            // A fresh SessionState is built rather than copied, so no other field carries over
            // from the previous session.
            state = SessionState(status = SessionStatus.CALIBRATING, cameraConsent = true)
        }
    }

    override fun pause() {
        if (state.status.isObserving() || state.status == SessionStatus.REST) {
            // The prior status is not stored, so the caller decides between resume, which always
            // leads to CALIBRATING, and resumeRest, which leads to REST.
            state = state.copy(status = SessionStatus.PAUSED)
        }
    }

    override fun resume(cameraPermission: Boolean) {
        if (state.status == SessionStatus.PAUSED && cameraPermission && state.cameraConsent) {
            state = state.copy(status = SessionStatus.CALIBRATING)
        }
    }

    override fun stop() {
        state = SessionState(status = SessionStatus.ABORTED, cameraConsent = false)
    }

    override fun revokeCamera() {
        stop()
    }

    override fun calibrated() {
        if (state.status == SessionStatus.CALIBRATING && state.cameraConsent) {
            state = state.copy(status = SessionStatus.ACTIVE)
        }
    }

    override fun recalibrate() {
        if (state.status == SessionStatus.ACTIVE) {
            state = state.copy(status = SessionStatus.CALIBRATING)
        }
    }

    override fun complete() {
        if (state.status == SessionStatus.ACTIVE) {
            state = SessionState(status = SessionStatus.COMPLETED, cameraConsent = false)
        }
    }

    override fun rest() {
        if (state.status == SessionStatus.ACTIVE) {
            state = state.copy(status = SessionStatus.REST)
        }
    }

    override fun nextSet(cameraPermission: Boolean) {
        if (state.status == SessionStatus.REST && cameraPermission && state.cameraConsent) {
            state = state.copy(status = SessionStatus.CALIBRATING)
        }
    }

    override fun resumeRest() {
        if (state.status == SessionStatus.PAUSED && state.cameraConsent) {
            state = state.copy(status = SessionStatus.REST)
        }
    }
}
