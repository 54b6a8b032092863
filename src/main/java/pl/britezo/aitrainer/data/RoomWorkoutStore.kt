/*
 * Keeps the workout history in a Room database where each row holds one session encrypted with an
 * Android Keystore AES-GCM key, and publishes the current page, statistics, preferences, loading
 * and failure state as StateFlows. Every database write and page change is queued on one
 * single-thread executor, so those tasks run in submission order and the cursor stack, statsReady
 * and lastSequence are only changed there. Export, backup and report first copy all encrypted rows
 * into a cache file on that executor, then read the copy on the caller's thread. Restore checks
 * every backup record into a staging file before merging in one transaction. Any task failure sets
 * a persisted flag that, from then on, blocks statistics reads and captures.
 */
package pl.britezo.aitrainer.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.KeyStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import pl.britezo.aitrainer.journal.EventJournal
import pl.britezo.aitrainer.journal.JournalCipher
import pl.britezo.aitrainer.training.ExerciseCatalog
import pl.britezo.aitrainer.training.SquatRep

/**
 * Construction opens the database and queues the recovery task at once, so loading stays true
 * until that first task ends.
 */
class RoomWorkoutStore(
    context: Context,
    private val journal: EventJournal,
) : WorkoutStore {
    private val cacheDirectory = context.cacheDir
    /**
     * The incomplete flag stored here survives restarts, and mutableFailure starts non-null when
     * it is set; nothing in this class clears it.
     */
    private val health = context.getSharedPreferences("workout-history-health", Context.MODE_PRIVATE)
    private val database = Room.databaseBuilder(
        context.applicationContext,
        WorkoutDatabase::class.java,
        "workouts.db"
    ).addMigrations(object : Migration(1, 2) {
        // Version 2 only adds the encrypted settings table and leaves the workout rows as they
        // were.
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `trainer_settings` (`id` TEXT NOT NULL, `payload` BLOB NOT NULL, PRIMARY KEY(`id`))")
        }
    }).build()
    /**
     * One thread and a bounded queue of 64 pending tasks; when the queue is full, execute rejects
     * the task and enqueue reports it as a failure. Because capture and restore block on get(),
     * calling them from a task already running on this executor would make it wait on itself.
     */
    private val worker = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, ArrayBlockingQueue(64))
    private val mutableHistory = MutableStateFlow<List<WorkoutSnapshot>>(emptyList())
    private val mutableFailure = MutableStateFlow(
        if (health.getBoolean("incomplete", false)) "Historia ma wcześniejszy błąd zapisu. Nie można potwierdzić jej kompletności." else null
    )
    private val mutableLoading = MutableStateFlow(true)
    val history = mutableHistory.asStateFlow()
    val failure = mutableFailure.asStateFlow()
    val loading = mutableLoading.asStateFlow()
    private val mutableStatistics = MutableStateFlow(HistoryStatistics())
    val statistics = mutableStatistics.asStateFlow()
    /**
     * Set after the first full recompute; from then on save adjusts statistics incrementally
     * instead of rescanning every row.
     */
    private var statsReady = false
    private val mutableOlder = MutableStateFlow(false)
    private val mutableNewer = MutableStateFlow(false)
    val hasOlder = mutableOlder.asStateFlow()
    val hasNewer = mutableNewer.asStateFlow()
    /**
     * Stack of exclusive upper sequence bounds, one per page visited, whose bottom entry
     * Long.MAX_VALUE is the newest page. Example: after two olderPage calls it holds MAX_VALUE
     * plus the last shown sequences of the first and second pages.
     */
    private val cursors = mutableListOf(Long.MAX_VALUE)
    /**
     * Sequence of the last row shown on the current page; olderPage pushes it as the next bound.
     */
    private var lastSequence = Long.MAX_VALUE
    private val mutablePreferences = MutableStateFlow(TrainerPreferences())
    val preferences = mutablePreferences.asStateFlow()
    private val mutableHasPreferences = MutableStateFlow(false)
    val hasPreferences = mutableHasPreferences.asStateFlow()
    /**
     * Built lazily on first use: it loads the key under the alias from the Android keystore, or
     * generates a new AES key limited to GCM without padding when none exists.
     */
    private val cipher by lazy {
        val alias = "aitrainer-workout-history-v1"
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        JournalCipher(store.getKey(alias, null) as? SecretKey ?: KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
        ).apply {
            init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build()
            )
        }.generateKey())
    }

    init {
        enqueue("recovery") {
            // A missing settings row leaves the default preferences in place, and hasPreferences
            // stays false.
            database.workouts().settings()?.let { row -> mutablePreferences.value = TrainerPreferences.parse(String(cipher.decrypt(row.payload, "settings-v1:profile-plan"), Charsets.UTF_8)); mutableHasPreferences.value = true }
            // Scanning and updating share one transaction, so the interrupted marks are written
            // all together or not at all.
            database.runInTransaction {
                scan { row ->
                    val stored = decode(row)
                    // Any session not in a terminal status is marked interrupted. Example: a row
                    // stored as ACTIVE with revision 7 becomes INTERRUPTED with revision 8, and
                    // its updated time is set to now.
                    if (stored.status !in setOf("COMPLETED", "ABORTED", "INTERRUPTED")) {
                        val interrupted = stored.copy(
                            updated = Instant.now().toString(), status = "INTERRUPTED",
                            revision = stored.revision + 1
                        )
                        database.workouts().update(row.sessionId, encode(interrupted))
                        journal.record(
                            "history", "session.interrupted",
                            mapOf("trainingId" to row.sessionId, "count" to stored.total.toString())
                        )
                    }
                }
            }
            recomputeStats()
            refresh()
        }
    }

    /**
     * Does nothing when the current page showed no older rows, so the stack never gains a bound
     * that would open an empty page.
     */
    fun olderPage() = enqueue("page.older") {
        if (!mutableOlder.value) return@enqueue
        cursors += lastSequence
        refresh()
    }

    fun newerPage() = enqueue("page.newer") {
        // The bottom MAX_VALUE entry is never popped, so on the newest page this only reloads it.
        if (cursors.size > 1) cursors.removeAt(cursors.lastIndex)
        refresh()
    }

    fun latestPage() = enqueue("page.latest") {
        cursors.clear(); cursors += Long.MAX_VALUE
        recomputeStats(); refresh()
    }

    /**
     * While completeness is unconfirmed the check throws, enqueue reports it and onResult is never
     * called. Otherwise every row is rescanned, the totals are journalled and the result is
     * delivered on the main thread.
     */
    fun readStatistics(onResult: (HistoryStatistics) -> Unit) = enqueue("statistics.read") {
        check(mutableFailure.value == null) { "History completeness is not confirmed" }
        recomputeStats()
        val result = mutableStatistics.value
        journal.record(
            "history", "statistics.read",
            mapOf("sessions" to result.sessions.toString(), "reps" to result.reps.toString())
        )
        Handler(Looper.getMainLooper()).post { onResult(result) }
    }

    /**
     * Visits every row in batches of 100, using the last row's sequence as the next exclusive
     * bound, and stops at the first empty batch. It relies on page returning rows below the cursor
     * in descending sequence order.
     */
    private fun scan(action: (StoredWorkout) -> Unit) {
        var cursor = Long.MAX_VALUE
        while (true) {
            val rows = database.workouts().page(cursor, 100)
            if (rows.isEmpty()) return
            rows.forEach(action); cursor = rows.last().sequence
        }
    }

    /**
     * Sums into a local value inside one transaction and publishes only after the full scan, so
     * observers never see a partial total.
     */
    private fun recomputeStats() {
        var next = HistoryStatistics()
        database.runInTransaction { scan { row -> next = next.add(decode(row)) } }
        mutableStatistics.value = next
        statsReady = true
    }

    /**
     * Runs on the worker and blocks the caller until done, so the copy comes after every write
     * queued before it. Preferences and rows are read in one transaction. On a write error the
     * partly written file is deleted, and get() rethrows the error wrapped in an
     * ExecutionException.
     */
    private fun capture(): Capture = worker.submit(Callable {
        check(mutableFailure.value == null) { "History completeness is not confirmed" }
        val file = File(cacheDirectory, "history-export-${UUID.randomUUID()}.bin")
        var profile: TrainerPreferences? = null
        try {
            DataOutputStream(file.outputStream()).use { output ->
                database.runInTransaction {
                    profile = if (mutableHasPreferences.value) mutablePreferences.value else null
                    scan { row ->
                        output.writeUTF(row.sessionId)
                        output.writeInt(row.payload.size)
                        output.write(row.payload)
                    }
                }
            }
        } catch (failure: Exception) {
            file.delete(); throw failure
        }
        Capture(file, profile)
    }).get()

    // Each record holds the session id, the payload length and the encrypted payload.
    private fun readCapture(snapshot: File, action: (StoredWorkout) -> Unit) {
        snapshot.inputStream().use { raw ->
            val input = DataInputStream(raw); var remaining = snapshot.length()
            while (remaining > 0) {
                // writeUTF stores a two-byte length ahead of the id text, hence the added 2 when
                // counting bytes consumed.
                val sessionId = input.readUTF(); remaining -= sessionId.toByteArray(Charsets.UTF_8).size + 2L; val size = input.readInt(); remaining -= 4
                // A size outside the bounds, or larger than the bytes still unread, stops the read
                // with IllegalStateException. Example: with 40 bytes left after the header, a size
                // of 100 fails here.
                check(size in 28..1_048_576 && size <= remaining); val payload = ByteArray(size)
                input.readFully(payload); remaining -= size; action(StoredWorkout(sessionId = sessionId, payload = payload))
            }
        }
    }

    /**
     * Builds a report from a copy of the history and checks active before the capture, for each
     * row and before finishing; if active turns false, the method throws CancellationException.
     * The elapsed time passed to finish is measured from entry, so it includes the capture.
     */
    fun report(request: HistoryReportRequest, active: () -> Boolean = { true }): HistoryReport {
        val started = SystemClock.elapsedRealtime()
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        if (!active()) throw CancellationException("report_cancelled")
        val snapshot = capture().file
        var built: HistoryReport? = null
        try {
            val builder = HistoryReportBuilder(request, today, zone)
            readCapture(snapshot) { row ->
                if (!active()) throw CancellationException("report_cancelled")
                builder.add(decode(row))
            }
            if (active()) built = builder.finish(SystemClock.elapsedRealtime() - started)
        } finally {
            // A failed delete throws from finally, replacing any result or earlier exception.
            check(snapshot.delete()) { "Cannot remove own report snapshot" }
        }
        // built stays null when active turned false just before finish.
        return built ?: throw CancellationException("report_cancelled")
    }

    /**
     * Writes each session as its decrypted JSON followed by a newline byte, so the output is
     * line-delimited plaintext JSON, and returns the number of sessions written.
     */
    fun exportAll(output: OutputStream): Int {
        val snapshot = capture().file
        var count = 0
        try {
            readCapture(snapshot) { row ->
                val snapshot = decode(row)
                output.write(cipher.decrypt(row.payload, "workout-v1:${snapshot.id}")); output.write(10); count += 1
            }
            output.flush()
        } finally {
            check(snapshot.delete()) { "Cannot remove own encrypted export snapshot" }
        }
        return count
    }

    /**
     * Writes the saved preferences, if any, as record kind 2, then each session's decrypted JSON
     * as kind 1. The password array is zeroed and the snapshot file is deleted whether or not
     * writing succeeds.
     */
    fun backup(output: OutputStream, password: CharArray): Int {
        var snapshot: Capture? = null; try {
            snapshot = capture()
            val backup = PasswordBackup.Writer(output, password)
            var count = 0; snapshot.profile?.let { profile -> backup.record(2, profile.json().toByteArray(Charsets.UTF_8)) }
            // decode runs here only to check each row; its result is discarded.
            readCapture(snapshot.file) { row ->
            decode(row); backup.record(1, cipher.decrypt(row.payload, "workout-v1:${row.sessionId}")); count += 1
            }; backup.finish()
            journal.record("backup", "created", mapOf("sessions" to count.toString())); return count
        } finally { password.fill('\u0000'); snapshot?.let { check(it.file.delete()) } }
    }

    /**
     * Reads and checks the whole backup before any database change, so a record that fails a check
     * throws, staging is deleted and the history stays as it was. Valid sessions are re-encrypted
     * with this device's key into staging, then merged on the worker.
     */
    fun restore(input: InputStream, password: CharArray, replaceProfile: Boolean): Int {
        val staging = File(cacheDirectory, "history-restore-${UUID.randomUUID()}.bin")
        var profile: TrainerPreferences? = null
        val identifiers = HashSet<String>()
        return try {
            DataOutputStream(staging.outputStream()).use { output ->
                PasswordBackup.read(input, password) { kind, payload ->
                    if (kind == 2) {
                        // At most one profile record is accepted; a second one fails the check.
                        check(profile == null); profile = TrainerPreferences.parse(String(payload, Charsets.UTF_8))
                    } else {
                        val json = JSONObject(String(payload, Charsets.UTF_8))
                        val id = json.getString("id")
                        // The id must be a canonical 36-character UUID string that has not
                        // appeared earlier in this backup.
                        check(id.length == 36 && UUID.fromString(id).toString() == id && identifiers.add(id))
                        // Example: a non-timed exercise with target 10 and 3 sets allows at most
                        // 30 repetitions in total; sets must be 1, 2 or 3.
                        val snapshot = parseSnapshot(json, id); val targetRange = if (snapshot.exercise.timed) 15..120 else 1..10; require(snapshot.target in targetRange && snapshot.sets in 1..<4 && snapshot.currentSet in 1..snapshot.sets)
                        require(snapshot.count in 0..snapshot.target && snapshot.total == snapshot.repetitions.size && snapshot.total <= snapshot.sets * snapshot.target)
                        require(snapshot.revision >= 0 && snapshot.status in setOf("CALIBRATING", "ACTIVE", "REST", "PAUSED", "COMPLETED", "ABORTED", "INTERRUPTED") && snapshot.source in setOf("REAR", "FRONT", "EXTERNAL", "WIFI"))
                        // count must equal the number of repetitions recorded in the current set.
                        // The two Instant.parse calls only validate the timestamps and throw on
                        // bad text.
                        require(snapshot.repetitions.count { it.set == snapshot.currentSet } == snapshot.count); Instant.parse(snapshot.started); Instant.parse(snapshot.updated)
                        val numbers = HashSet<Pair<Int, Int>>()
                        // Each set and number pair must be unique. Ranges are capped at 180 when
                        // the unit is degrees and at 1000 otherwise. Each phase duration must fit
                        // within a total of 1 to 60000 ms.
                        snapshot.repetitions.forEach { repetition -> val rep = repetition.rep; require(repetition.set in 1..snapshot.sets && rep.number in 1..snapshot.target && numbers.add(repetition.set to rep.number)); require(rep.timestampMs >= 0L && rep.kneeRange.isFinite() && rep.hipRange.isFinite() && rep.kneeRange in 0.0..(if (snapshot.exercise.unitA == "°") 180.0 else 1000.0) && rep.hipRange in 0.0..(if (snapshot.exercise.unitB == "°") 180.0 else 1000.0)); require(rep.totalMs in 1L..60_000L && rep.descentMs in 0L..rep.totalMs && rep.ascentMs in 0L..rep.totalMs) }
                        // Sessions that were still running are restored as interrupted.
                        val safe = if (snapshot.status in setOf("COMPLETED", "ABORTED", "INTERRUPTED")) snapshot else snapshot.copy(status = "INTERRUPTED")
                        val encoded = encode(safe); output.writeUTF(id); output.writeInt(encoded.size); output.write(encoded)
                    }
                }
            }
            // Runs the merge on the worker so it is ordered with the other queued writes; this
            // call blocks until the merge completes.
            worker.submit(Callable { applyRestore(replaceProfile, profile, staging) }).get()
        } finally {
            // The password is zeroed even when reading fails, and staging is removed in both
            // outcomes.
            password.fill('\u0000'); if (staging.exists()) check(staging.delete())
        }
    }

    /**
     * Inserts only sessions whose id is not already stored, so local copies are kept over backup
     * copies, and returns how many were added.
     */
    private fun applyRestore(
        replaceProfile: Boolean,
        profile: TrainerPreferences?,
        staging: File
    ): Int {
        var imported = 0
        database.runInTransaction {
            readCapture(staging) { row ->
                if (database.workouts().find(row.sessionId) == null) {
                    database.workouts().insert(row); imported += 1
                }
            }
            if (replaceProfile) profile?.let { next -> database.workouts().settings(StoredSettings("profile-plan", cipher.encrypt(next.json().toByteArray(Charsets.UTF_8), "settings-v1:profile-plan"))) }
            // After merging, every row is renumbered by start time, so paging newest-first follows
            // start order rather than insertion order.
            val ids = ArrayList<Pair<String, Instant>>(); scan { row ->
            ids += row.sessionId to Instant.parse(decode(row).started)
            }
            // Ties on start time are broken by id, so the numbering is deterministic.
            val ordered = ids.sortedWith(compareBy<Pair<String, Instant>> { it.second }.thenBy { it.first })
            // The first pass moves every row to a negative sequence, so the second pass never
            // assigns a number another row still holds. Example: three rows become -1, -2 and -3,
            // then 1, 2 and 3, with the oldest start at 1.
            ordered.forEachIndexed { index, (id, _) ->
                database.workouts().reorder(id, -index.toLong() - 1)
            }
            ordered.forEachIndexed { index, (id, _) ->
                database.workouts().reorder(
                    id, index.toLong() + 1
                )
            }
        }
        // Published only after the transaction has committed.
        if (replaceProfile) profile?.let { next -> mutablePreferences.value = next; mutableHasPreferences.value = true }
        // Page bounds from the old numbering no longer apply, so paging resets to the newest page.
        cursors.clear(); cursors += Long.MAX_VALUE; recomputeStats(); refresh()
        journal.record(
            "backup", "restored",
            mapOf(
                "sessions" to imported.toString(),
                "profileReplaced" to (replaceProfile && profile != null).toString()
            )
        )
        return imported
    }

    /**
     * Refuses to delete a session whose status is not terminal and reports false. Otherwise it
     * deletes the row, resets to the newest page and reports whether a row was removed; an unknown
     * id reports false but still reloads.
     */
    fun deleteSession(id: String, onDone: (Boolean) -> Unit) = enqueue("session.delete") {
        val current = database.workouts().find(id)?.let(::decode)
        if (current != null && current.status !in setOf("COMPLETED", "ABORTED", "INTERRUPTED")) {
            journal.record("history", "session.delete.rejected.active", mapOf("trainingId" to id))
            Handler(Looper.getMainLooper()).post { onDone(false) }; return@enqueue
        }
        val deleted = database.workouts().delete(id) > 0
        cursors.clear(); cursors += Long.MAX_VALUE
        recomputeStats(); refresh()
        journal.record("history", "session.deleted", mapOf("trainingId" to id, "deleted" to deleted.toString()))
        Handler(Looper.getMainLooper()).post { onDone(deleted) }
    }

    /**
     * Removes every session and returns to the newest page with freshly computed statistics.
     */
    fun purgeAll() = enqueue("history.purge_all") {
        database.workouts().deleteAll(); cursors.clear(); cursors += Long.MAX_VALUE
        recomputeStats(); refresh(); journal.record("history", "all_sessions_purged")
    }

    /**
     * Passing onFailure means onDone still receives false when the task throws or cannot be
     * queued.
     */
    fun changeFeedback(id: String, transform: (SessionFeedback?) -> SessionFeedback, onDone: (Boolean) -> Unit) = enqueue(
        "feedback.save", { Handler(Looper.getMainLooper()).post { onDone(false) } }
    ) {
        val current = database.workouts().find(id)?.let(::decode)
        if (current == null || current.status !in setOf("COMPLETED", "ABORTED", "INTERRUPTED")) {
            journal.record("feedback", "save.rejected", mapOf("trainingId" to id, "reason" to "missing_or_active"))
            Handler(Looper.getMainLooper()).post { onDone(false) }; return@enqueue
        }
        // transform receives the current feedback, or null when none exists, and the updated
        // string it returns becomes the session's updated time.
        val feedback = transform(current.feedback)
        val updated = current.copy(
            updated = feedback.updated, revision = current.revision + 1, feedback = feedback
        )
        database.workouts().update(id, encode(updated)); refresh()
        journal.record(
            "feedback", "saved", mapOf(
                "trainingId" to id,
                "effort" to (feedback.effort?.toString() ?: "unknown"),
                "pain" to (feedback.pain?.toString() ?: "unknown"),
                "updated" to feedback.updated
            )
        )
        Handler(Looper.getMainLooper()).post { onDone(true) }
    }

    /**
     * Applies transform to the current preferences, stores the result encrypted, publishes it,
     * journals both versions under the field name and then calls onSaved on the main thread.
     */
    fun changePreferences(
        field: String,
        transform: (TrainerPreferences) -> TrainerPreferences,
        onSaved: (TrainerPreferences) -> Unit = {}
    ) = enqueue("preferences.change") {
        val before = mutablePreferences.value; val preferences = transform(before)
        database.workouts().settings(StoredSettings("profile-plan", cipher.encrypt(preferences.json().toByteArray(Charsets.UTF_8), "settings-v1:profile-plan")))
        mutablePreferences.value = preferences; mutableHasPreferences.value = true
        journal.record("preferences", "changed", mapOf("field" to field, "before" to before.json(), "after" to preferences.json()))
        Handler(Looper.getMainLooper()).post { onSaved(preferences) }
    }

    /**
     * Stores and publishes the given preferences as they are, without reading the current value.
     */
    fun savePreferences(value: TrainerPreferences) = enqueue("settings.save") {
        database.workouts().settings(StoredSettings("profile-plan", cipher.encrypt(value.json().toByteArray(Charsets.UTF_8), "settings-v1:profile-plan")))
        mutablePreferences.value = value; mutableHasPreferences.value = true
        journal.record("plan", "saved", mapOf("profile" to value.json()))
    }

    /**
     * Reports any exception a task throws and passes it to onFailure, and sets loading to false
     * when each task ends. If execute itself throws, for example because the queue is full, the
     * same reporting runs on the caller's thread.
     */
    private fun enqueue(
        operation: String,
        onFailure: (Exception) -> Unit = {},
        action: () -> Unit
    ) {
        try {
            worker.execute {
                try {
                    action()
                } catch (failure: Exception) {
                    reportFailure(operation, failure); onFailure(failure)
                } finally {
                    mutableLoading.value = false
                }
            }
        } catch (failure: Exception) {
            reportFailure(operation, failure); onFailure(failure)
        }
    }

    /**
     * Marks the history as possibly incomplete in memory and in preferences, where apply() writes
     * asynchronously; only the operation name and the exception class go to the journal.
     */
    private fun reportFailure(operation: String, failure: Exception) {
        mutableFailure.value = "Nie potwierdzono zapisu lub odczytu historii. Dziennik zdarzeń pozostaje osobnym zapisem."
        health.edit().putBoolean("incomplete", true).apply()
        journal.record("history", "failed", mapOf("operation" to operation, "type" to failure.javaClass.simpleName))
    }

    /**
     * Ignores checkpoints for sessions that already have a terminal status, and any checkpoint
     * whose revision is not newer than the stored one. Example: with revision 5 stored, an
     * incoming 5 is dropped and an incoming 6 is written.
     */
    override fun save(snapshot: WorkoutSnapshot) {
        enqueue("save") {
            val existing = database.workouts().find(snapshot.id)?.let(::decode)
            if (existing?.status in setOf("COMPLETED", "ABORTED", "INTERRUPTED")) {
                journal.record("history", "checkpoint.ignored.terminal", mapOf("trainingId" to snapshot.id, "status" to (existing?.status ?: "unknown")))
                return@enqueue
            }
            if (existing != null && existing.revision >= snapshot.revision) return@enqueue
            database.workouts().put(snapshot.id, encode(snapshot))
            // Once statistics are ready, the old version is subtracted with a -1 weight and the
            // new one added, which avoids a full rescan.
            if (statsReady) {
                mutableStatistics.value = mutableStatistics.value.let { value ->
                    (if (existing != null) value.add(existing, -1) else value).add(
                        snapshot
                    )
                }
            } else {
                recomputeStats()
            }
            journal.record(
                "history", "session.saved", mapOf(
                    "trainingId" to snapshot.id,
                    "revision" to snapshot.revision.toString(),
                    "status" to snapshot.status,
                    "count" to snapshot.total.toString()
                )
            )
            refresh()
        }
    }

    /**
     * Fetches one row more than the 100 shown so that hasOlder can tell whether another page
     * exists. Example: 101 rows below the bound shows 100, sets hasOlder, and lastSequence becomes
     * the 100th row's sequence. On an empty page lastSequence keeps the current bound.
     */
    private fun refresh() {
        val page = database.workouts().page(cursors.last(), 101)
        mutableHistory.value = page.take(100).map(::decode)
        lastSequence = page.take(100).lastOrNull()?.sequence ?: cursors.last()
        mutableOlder.value = page.size > 100
        mutableNewer.value = cursors.size > 1
        journal.record("history", "loaded", mapOf("records" to mutableHistory.value.size.toString(), "page" to cursors.size.toString()))
    }

    /**
     * Serialises a snapshot as schema 1 JSON and encrypts it under a label built from its id;
     * decode builds the same label. measurementKind and countUnit depend on whether the exercise
     * is timed.
     */
    private fun encode(snapshot: WorkoutSnapshot): ByteArray {
        val repetitions = JSONArray()
        snapshot.repetitions.forEach { repetition ->
            val rep =
                repetition.rep
            repetitions.put(
                JSONObject()
                    .put("set", repetition.set)
                    .put("number", rep.number)
                    .put("time", rep.timestampMs)
                    .put("knee", rep.kneeRange)
                    .put("hip", rep.hipRange)
                    .put("descent", rep.descentMs)
                    .put("ascent", rep.ascentMs)
                    .put("total", rep.totalMs)
            )
        }
        val feedback = snapshot.feedback?.let { m -> JSONObject().put("effort", m.effort ?: JSONObject.NULL).put("pain", m.pain ?: JSONObject.NULL).put("updated", m.updated) } ?: JSONObject.NULL
        val json = JSONObject()
            .put("feedback", feedback)
            .put("schema", 1)
            .put("id", snapshot.id)
            .put("started", snapshot.started)
            .put("updated", snapshot.updated)
            .put("status", snapshot.status)
            .put("source", snapshot.source)
            .put("target", snapshot.target)
            .put("sets", snapshot.sets)
            .put("measurementA", snapshot.exercise.primary)
            .put("measurementB", snapshot.exercise.secondary)
            .put("unitA", snapshot.exercise.unitA)
            .put("unitB", snapshot.exercise.unitB)
            .put("measurementKind", if (snapshot.exercise.timed) "visible_position_second" else "cycle_amplitude")
            .put("exerciseId", snapshot.exerciseId)
            .put("countUnit", if (snapshot.exercise.timed) "seconds" else "reps")
            .put("ruleVersion", snapshot.exercise.ruleVersion)
            .put("currentSet", snapshot.currentSet)
            .put("count", snapshot.count)
            .put("total", snapshot.total)
            .put("revision", snapshot.revision)
            .put("repetitions", repetitions)
        return cipher.encrypt(json.toString().toByteArray(Charsets.UTF_8), "workout-v1:${snapshot.id}")
    }

    /**
     * Decrypts with the label built from the row's id, then requires the embedded id to match it,
     * so a payload stored under another id is rejected.
     */
    private fun decode(row: StoredWorkout): WorkoutSnapshot {
        val json = JSONObject(String(cipher.decrypt(row.payload, "workout-v1:${row.sessionId}"), Charsets.UTF_8))
        check(json.getInt("schema") == 1 && json.getString("id") == row.sessionId)
        return parseSnapshot(json, row.sessionId)
    }

    private fun parseSnapshot(json: JSONObject, expectedId: String): WorkoutSnapshot {
        check(json.getInt("schema") == 1 && json.getString("id") == expectedId)
        // Records without exerciseId default to squat, and records without ruleVersion to 1; a
        // rule version that differs from the catalog's current one is rejected.
        val exerciseId = json.optString("exerciseId", "squat")
        val exercise = ExerciseCatalog.get(exerciseId)
        require(json.optInt("ruleVersion", 1) == exercise.ruleVersion)
        require(!json.has("countUnit") || json.getString("countUnit") == if (exercise.timed) "seconds" else "reps")
        val feedback = if (json.has("feedback") && !json.isNull("feedback")) json.getJSONObject("feedback").let { item ->
            val effort = if (item.isNull("effort")) null else item.get("effort").let { value -> require(value is Int || value is Long); value.toLong() }.also { require(it in 0L..10L) }.toInt()
            val pain = if (item.isNull("pain")) null else item.get("pain").let { value -> require(value is Boolean); value }
            SessionFeedback(effort, pain, item.getString("updated"))
        } else null
        val array = json.getJSONArray("repetitions")
        return WorkoutSnapshot(
            id = json.getString("id"), started = json.getString("started"),
            updated = json.getString("updated"), status = json.getString("status"),
            source = json.getString("source"), target = json.getInt("target"),
            sets = json.getInt("sets"), currentSet = json.getInt("currentSet"),
            count = json.getInt("count"), total = json.getInt("total"),
            revision = json.getLong("revision"),
            exerciseId = exerciseId,
            feedback = feedback,
            repetitions = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                SavedRep(
                    item.getInt("set"),
                    SquatRep(
                        item.getInt("number"),
                        item.getLong(
                            "time"
                        ),
                        item.getDouble("knee"),
                        item.getDouble("hip"),
                        item.getLong("descent"),
                        item.getLong("ascent"),
                        item.getLong("total")
                    )
                )
            }
        )
    }

    /**
     * Pairs the snapshot file with the preferences read in the same transaction, or null when none
     * had been saved or loaded.
     */
    private data class Capture(val file: File, val profile: TrainerPreferences?)
}
