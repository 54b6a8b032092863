/*
 * Enumerates the seven statuses a session can be in; SessionState defaults to IDLE.
 */
package pl.britezo.aitrainer

enum class SessionStatus {
    IDLE,
    CALIBRATING,
    ACTIVE,
    REST,
    COMPLETED,
    PAUSED,
    ABORTED,
}
