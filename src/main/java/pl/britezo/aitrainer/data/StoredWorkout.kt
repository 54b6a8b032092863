/*
 * Pairs a session id and a sequence number (default 0) with a raw payload.
 */
package pl.britezo.aitrainer.data

data class StoredWorkout(val sequence: Long = 0, val sessionId: String, val payload: ByteArray)
