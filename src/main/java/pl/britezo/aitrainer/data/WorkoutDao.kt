/*
 * Declares storage for serialized workout payloads keyed by session id, plus a single settings
 * row.
 */
package pl.britezo.aitrainer.data

interface WorkoutDao {
    fun insert(row: StoredWorkout)

    /**
     * Upserts: a null from find means insert a new row, otherwise only the payload is replaced.
     */
    fun put(id: String, payload: ByteArray) {
        if (find(id) == null)
            insert(StoredWorkout(sessionId = id, payload = payload))
        else
            update(id, payload)
    }

    fun update(id: String, payload: ByteArray)

    fun find(id: String): StoredWorkout?

    fun all(): List<StoredWorkout>

    fun recent(): List<StoredWorkout>

    fun page(before: Long, limit: Int): List<StoredWorkout>

    fun delete(id: String): Int

    fun reorder(id: String, order: Long)

    fun deleteAll(): Int

    fun settings(row: StoredSettings)

    fun settings(): StoredSettings?
}
