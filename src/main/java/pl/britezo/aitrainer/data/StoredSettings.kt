/*
 * Pairs a settings id with its raw byte payload.
 */
package pl.britezo.aitrainer.data

data class StoredSettings(val id: String, val payload: ByteArray)
