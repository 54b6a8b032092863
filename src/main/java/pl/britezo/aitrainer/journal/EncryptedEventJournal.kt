/*
 * Keeps an append-only file of encrypted JSON event records for each day and exports a day back as
 * newline-separated plaintext. record builds the JSON on the caller's thread and hands encryption
 * and the append to a single-thread executor. purge, days and exportDay queue their file work on
 * that same executor, so they see every record queued before them. Days whose writes failed are
 * persisted in shared preferences and merged with the fatal store's own set; those days cannot be
 * exported as complete, and problems surface through failure.
 */
package pl.britezo.aitrainer.journal

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/** Daily encrypted event log. Records are appended in order by a single background worker. */
class EncryptedEventJournal(
    context: Context,
    directoryName: String = "event-journal",
    private val keyAlias: String = "aitrainer-event-journal-v1",
) : EventJournal, AutoCloseable {
    private val directory = File(context.filesDir, directoryName)
    /**
     * Crash records live in a separate store whose names take a "-fatal" suffix; days and
     * exportDay merge its sizes and records with the day files.
     */
    private val fatalEvents = FatalEventStore(context, "$directoryName-fatal", "$keyAlias-fatal")
    private var fatalHandler: FatalEventHandler? = null
    /**
     * Together with sequence, this orders this instance's records; sequence restarts at 1 for each
     * new instance.
     */
    private val runId = UUID.randomUUID().toString()
    private val sequence = AtomicLong()
    private val mutableFailure = MutableStateFlow<String?>(null)
    val failure: StateFlow<String?> = mutableFailure.asStateFlow()
    private val health = context.getSharedPreferences("$directoryName-health", Context.MODE_PRIVATE)
    /**
     * Only init sets this. Once true, every day is reported incomplete and exportDay refuses
     * unless allowIncomplete is passed.
     */
    private var healthUnknown = false
    private val incompleteDays = ConcurrentHashMap.newKeySet<LocalDate>()
    /**
     * One thread and a bounded queue make tasks run in submission order. A 513th waiting task, or
     * any task after shutdown, makes execute throw RejectedExecutionException.
     */
    private val worker = ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, ArrayBlockingQueue(512))
    /**
     * Lazy, so the key is first looked up at the first encrypt or decrypt, not at construction.
     */
    private val cipher by lazy { JournalCipher.forKeyAlias(keyAlias) }

    init {
        val loaded = runCatching { health.getStringSet("incompleteDays", emptySet()).orEmpty() }
            .getOrElse { healthUnknown = true; emptySet() }
        loaded.forEach { raw ->
            val date = runCatching { LocalDate.parse(raw) }
            date.onSuccess { incompleteDays.add(it) }
            if (date.isFailure) healthUnknown = true
        }
        // Days the fatal store reports as incomplete are merged in; a failure to read them also
        // makes health unknown.
        runCatching { fatalEvents.incompleteDays() }.onSuccess(incompleteDays::addAll)
            .onFailure { healthUnknown = true }
        // An unknown health state takes precedence over a known list of incomplete days.
        if (healthUnknown) mutableFailure.value = "Nie odczytano informacji o kompletności dziennika. Pełny eksport nie jest potwierdzony."
        else if (incompleteDays.isNotEmpty()) mutableFailure.value = "Dziennik zawiera dni z niezapisanymi zdarzeniami. Nie można potwierdzić kompletnego eksportu."
    }

    @Synchronized fun installFatalHandler() {
        // Repeated calls are ignored, so only one handler is ever installed.
        if (fatalHandler != null) return
        fatalHandler = FatalEventHandler(fatalEvents, this, runId).also { it.install() }
    }

    /**
     * Synchronized so sequence numbers are handed out in the same order tasks enter the queue,
     * which keeps file order equal to sequence order. The day is fixed here, so a record made just
     * before midnight goes to that day's file even if it is written later.
     */
    @Synchronized override fun record(source: String, event: String, fields: Map<String, String>) {
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        val day = now.atZone(zone).toLocalDate()
        val record = JSONObject()
            .put("schema", 1)
            .put("run", runId)
            .put("sequence", sequence.incrementAndGet())
            .put("time", now.toString())
            .put("zone", zone.id)
            .put("elapsedMs", SystemClock.elapsedRealtime())
            .put("source", source)
            .put("event", event)
            .put("fields", JSONObject(fields))
            .toString()
        try {
            worker.execute {
                try {
                    // The directory is created on demand, so the first record after a purge
                    // recreates it.
                    check(directory.isDirectory || directory.mkdirs())
                    // exportDay must pass the same day string when it decrypts these bytes.
                    val encrypted = cipher.encrypt(record.toByteArray(), day.toString())
                    // Oversized records are dropped and their day is marked incomplete; exportDay
                    // enforces the same 1 MiB bound when reading.
                    require(encrypted.size <= MAX_RECORD_BYTES)
                    // Length-prefixed record, synced to disk before returning
                    FileOutputStream(file(day), true).use { stream ->
                        val data = DataOutputStream(stream)
                        // Each record is a 4-byte big-endian length followed by the ciphertext.
                        data.writeInt(encrypted.size)
                        data.write(encrypted)
                        data.flush()
                        stream.fd.sync()
                    }
                } catch (error: Exception) {
                    // Any failure here, including a cipher that fails to initialise, leaves a gap
                    // that only the incomplete-day mark records.
                    markIncomplete(day, error)
                }
            }
        } catch (error: RejectedExecutionException) {
            // Reached when the queue is full or the executor is shut down.
            markIncomplete(day, error)
        }
    }

    /**
     * Runs on either the worker or the caller thread. It rewrites the whole set each time, and a
     * failed preferences write is ignored, so the day stays marked only in memory.
     */
    private fun markIncomplete(day: LocalDate, error: Exception) {
        incompleteDays.add(day)
        synchronized(health) {
            runCatching {
                health.edit().putStringSet("incompleteDays", incompleteDays.map(LocalDate::toString).toSet()).apply()
            }
        }
        reportFailure(error)
    }

    /**
     * Deletes the day files and the crash records. Queued under the same lock as record, so the
     * records accepted before it are deleted too and later ones start the journal afresh.
     */
    @Synchronized fun purge() {
        worker.execute {
            try {
                check(directory.deleteRecursively() && fatalEvents.purge())
            } catch (error: Exception) {
                reportFailure(error)
            }
        }
    }

    /**
     * Returns up to limit days strictly before before, newest first. Size is the day file plus its
     * crash records, e.g. 120 + 40 = 160. Days known only as incomplete appear with size 0.
     */
    fun days(before: LocalDate? = null, limit: Int = 30): List<JournalDay> {
        require(limit in 1..100)
        val future = synchronized(this) {
            worker.submit<List<JournalDay>> {
                // A null listing throws, and the caller receives it wrapped in an
                // ExecutionException from get.
                val files = if (directory.exists()) checkNotNull(directory.listFiles()) else emptyArray()
                val sizes = files
                    .filter { it.isFile && it.name matches Regex("\\d{4}-\\d{2}-\\d{2}\\.agcm") }
                    .mapNotNull { runCatching { LocalDate.parse(it.name.removeSuffix(".agcm")) to it.length() }.getOrNull() }
                    .toMap()
                    .toMutableMap()
                fatalEvents.sizes().forEach { (date, size) -> sizes[date] = (sizes[date] ?: 0L) + size }
                val unknown = incompleteDays + fatalEvents.incompleteDays()
                (sizes.keys + unknown).filter { before == null || it < before }.sortedDescending().take(limit)
                    .map { day -> JournalDay(day, sizes[day] ?: 0L, healthUnknown || day in unknown) }
            }
        }
        // Blocks until the worker has finished everything queued earlier.
        return future.get()
    }

    @Throws(FileNotFoundException::class)
    fun exportDay(day: LocalDate, output: OutputStream, allowIncomplete: Boolean = false): Int {
        // The snapshot is taken on the worker so its length covers exactly the records queued
        // before this call. Bytes appended later are not read, and the reading itself happens on
        // the caller thread.
        val pending = synchronized(this) {
            worker.submit<DaySnapshot> {
                val incomplete = healthUnknown || day in incompleteDays || day in fatalEvents.incompleteDays()
                // The IllegalStateException reaches the caller wrapped in an ExecutionException,
                // after reportFailure.
                check(allowIncomplete || !incomplete) { "A record could not be saved for this day" }
                val source = file(day)
                // File.length() returns 0 for a missing file, so a day without records exports no
                // day-file entries.
                DaySnapshot(
                    source = source,
                    length = source.length(),
                    fatals = fatalEvents.snapshots(day),
                    incomplete = incomplete,
                )
            }
        }
        val snapshot = try {
            pending.get()
        } catch (error: Exception) {
            reportFailure(error)
            throw error
        }
        try {
            val incomplete = snapshot.incomplete
            // Counts bytes as stored, including the 4-byte length prefixes.
            val totalBytes = snapshot.length + snapshot.fatals.sumOf { it.second }
            var exported = 0
            // The summary line is written only in this mode and always states completeExport
            // false.
            if (allowIncomplete) {
                output.write(
                    JSONObject()
                        .put("schema", 1)
                        .put("source", "journal")
                        .put("event", "export.available_records")
                        .put("day", day.toString())
                        .put("incomplete", incomplete)
                        .put("completeExport", false)
                        .put("encryptedSnapshotBytes", totalBytes)
                        .put("fatalRecords", snapshot.fatals.size)
                        .put("time", Instant.now().toString())
                        .toString().toByteArray(),
                )
                output.write('\n'.code)
            }
            // For example, length 100 with one 96-byte record: the header leaves 96, the size 96
            // fits, and remaining reaches 0. Two stray trailing bytes would fail the header check.
            var remaining = snapshot.length
            if (remaining > 0) DataInputStream(FileInputStream(snapshot.source)).use { input ->
                while (remaining > 0) {
                    check(remaining >= Int.SIZE_BYTES) { "Incomplete journal header" }
                    val size = input.readInt()
                    remaining -= Int.SIZE_BYTES
                    // Reject lengths outside the valid encrypted record range
                    check(size in 28..MAX_RECORD_BYTES && size <= remaining) { "Incomplete journal record" }
                    val encrypted = ByteArray(size).also(input::readFully)
                    remaining -= size
                    output.write(cipher.decrypt(encrypted, day.toString()))
                    output.write('\n'.code)
                    exported++
                }
            }
            // Crash records follow the day's records, in the order the store returned them.
            snapshot.fatals.forEach { (file, size) ->
                output.write(fatalEvents.read(file, size, day))
                output.write('\n'.code)
                exported++
            }
            output.flush()
            // The summary line is not counted.
            return exported
        } catch (error: Exception) {
            reportFailure(error)
            throw error
        }
    }

    @Throws(InterruptedException::class)
    override fun close() {
        // Shut down under the lock so no record or purge submission interleaves. Already queued
        // tasks still run, and later records are rejected and mark their day incomplete.
        synchronized(this) { worker.shutdown() }
        check(worker.awaitTermination(30, TimeUnit.SECONDS)) { "Journal writer did not stop" }
    }

    /**
     * The name must keep matching the pattern that days filters on.
     */
    private fun file(day: LocalDate) = File(directory, "$day.agcm")
    private fun reportFailure(error: Exception) {
        // Only the exception's class name is logged, never its message.
        mutableFailure.value = "Wystąpił błąd dziennika. Nie potwierdzono kompletnego eksportu."
        Log.e("AiTrainer", "journal_failure type=${error::class.java.simpleName}")
    }

    private data class DaySnapshot(
        val source: File,
        val length: Long,
        val fatals: List<Pair<File, Long>>,
        val incomplete: Boolean,
    )

    private companion object {
        /**
         * 1,048,576 bytes, the bound for both writing and reading a record.
         */
        const val MAX_RECORD_BYTES = 1024 * 1024
    }
}
