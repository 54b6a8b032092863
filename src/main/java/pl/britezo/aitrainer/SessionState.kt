/*
 * Holds a session's status and camera consent, starting IDLE without consent.
 */
package pl.britezo.aitrainer

data class SessionState(
    val status: SessionStatus = SessionStatus.IDLE,
    val cameraConsent: Boolean = false,
)
