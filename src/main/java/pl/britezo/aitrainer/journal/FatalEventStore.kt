package pl.britezo.aitrainer.journal

import android.content.Context
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONObject

/**
 * Fatal errors, one encrypted file per event, grouped in a folder per day under directoryName. A
 * file is written as .part and renamed to .agcm once synced, so a .part left behind (the process
 * ended while writing) marks its day incomplete.
 */
class FatalEventStore(
    context: Context,
    directoryName: String,
    private val keyAlias: String,
) {
    private val directory = File(context.filesDir, directoryName)
    /** The key under keyAlias is reused if it already exists. */
    private val cipher by lazy { JournalCipher.forKeyAlias(keyAlias) }

    /** Makes the folder and the key ahead of time, so persist has less to do while the process fails. */
    fun prepare() {
        check(directory.isDirectory || directory.mkdirs())
        cipher
    }

    fun persist(
        thread: Thread,
        error: Throwable,
        occurredAt: Instant,
        zone: ZoneId,
        elapsed: Long,
        parentRun: String,
    ) {
        val day = occurredAt.atZone(zone).toLocalDate()
        // Shaped like a journal record. Only class and method names are kept, never the message,
        // which may carry user data.
        val fields = JSONObject()
            .put("thread", thread.name)
            .put("type", error.javaClass.name)
            .put("stack", error.stackTrace.take(STACK_FRAMES).joinToString("\n") { "${it.className}.${it.methodName}:${it.lineNumber}" })
        error.cause?.let { fields.put("cause", it.javaClass.name) }
        val record = JSONObject()
            .put("schema", 1)
            .put("run", parentRun)
            .put("time", occurredAt.toString())
            .put("zone", zone.id)
            .put("elapsedMs", elapsed)
            .put("source", "app")
            .put("event", "fatal.uncaught")
            .put("fields", fields)
            .toString()
        val encrypted = cipher.encrypt(record.toByteArray(), context(day))
        require(encrypted.size <= MAX_RECORD_BYTES)
        val folder = File(directory, day.toString())
        check(folder.isDirectory || folder.mkdirs())
        val name = "${occurredAt.toEpochMilli()}-${UUID.randomUUID()}"
        val part = File(folder, "$name$PART")
        FileOutputStream(part).use { stream ->
            stream.write(encrypted)
            stream.flush()
            stream.fd.sync()
        }
        check(part.renameTo(File(folder, "$name$DONE")))
    }

    fun purge(): Boolean = directory.deleteRecursively()

    fun incompleteDays(): Set<LocalDate> =
        dayFolders().filter { (_, folder) -> folder.listFiles()?.any { it.name.endsWith(PART) } ?: true }.keys

    fun sizes(): Map<LocalDate, Long> =
        dayFolders().mapValues { (day, _) -> snapshots(day).sumOf { it.second } }.filterValues { it > 0 }

    /** The day's records with their lengths at this moment, oldest first. */
    fun snapshots(day: LocalDate): List<Pair<File, Long>> =
        File(directory, day.toString()).listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith(DONE) }
            .sortedBy { it.name }
            .map { it to it.length() }

    /** Reads only the size captured by snapshots and returns the plaintext JSON record. */
    fun read(file: File, size: Long, day: LocalDate): ByteArray {
        check(size in 28..MAX_RECORD_BYTES.toLong() && size <= file.length()) { "Incomplete fatal record" }
        val encrypted = ByteArray(size.toInt())
        DataInputStream(file.inputStream()).use { it.readFully(encrypted) }
        return cipher.decrypt(encrypted, context(day))
    }

    private fun dayFolders(): Map<LocalDate, File> =
        directory.listFiles().orEmpty()
            .filter { it.isDirectory && it.name matches Regex("\\d{4}-\\d{2}-\\d{2}") }
            .mapNotNull { folder -> runCatching { LocalDate.parse(folder.name) to folder }.getOrNull() }
            .toMap()

    private fun context(day: LocalDate) = "fatal-v1:$day"

    private companion object {
        const val MAX_RECORD_BYTES = 1024 * 1024
        const val STACK_FRAMES = 20
        const val PART = ".part"
        const val DONE = ".agcm"
    }
}
