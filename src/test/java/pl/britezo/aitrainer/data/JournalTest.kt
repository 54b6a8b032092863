/*
 * Checks the application's encrypted event journal: recorded events appear under today's date and
 * export as one JSON object per line. The fatal exception handler stores a record that keeps the
 * exception's type but not its message. A record too large to store marks its day incomplete.
 * export() writes today's day into memory and parses each non-empty line; for an incomplete day it
 * throws unless allowIncomplete is set, and then a header line comes first.
 */
package pl.britezo.aitrainer.journal

import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.britezo.aitrainer.TrainerApplication

@RunWith(RobolectricTestRunner::class)
class JournalTest {
    private val app = RuntimeEnvironment.getApplication() as TrainerApplication
    private val today = LocalDate.now()

    private fun export(allowIncomplete: Boolean = false): List<JSONObject> =
        ByteArrayOutputStream().also { app.journal.exportDay(today, it, allowIncomplete) }
            .toString().lines().filter { it.isNotEmpty() }.map(::JSONObject)

    @Test fun recordedEventsListTheirDayAndExportAsJsonLines() {
        app.journal.record("test", "one", mapOf("k" to "v"))
        app.journal.record("test", "two")
        // single() requires that the journal holds only today's day.
        val day = app.journal.days().single()
        assertEquals(today, day.day)
        assertFalse(day.incomplete)
        assertTrue(day.encryptedBytes > 0)
        val lines = export()
        // process.created is already first, written by the journal itself before the test's own
        // records; sequence numbers start at 1 and rise by one per line.
        assertEquals(listOf("process.created", "one", "two"), lines.map { it.getString("event") })
        assertEquals("v", lines[1].getJSONObject("fields").getString("k"))
        assertEquals(listOf(1L, 2L, 3L), lines.map { it.getLong("sequence") })
    }

    @Test fun fatalErrorPersistedByTheHandlerShowsInTheDayExport() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is FatalEventHandler)
        // The handler is called directly instead of by throwing, so the test thread keeps running.
        handler!!.uncaughtException(Thread.currentThread(), IllegalStateException("secret text"))
        val fatal = export().single { it.getString("event") == "fatal.uncaught" }
        assertEquals(IllegalStateException::class.java.name, fatal.getJSONObject("fields").getString("type"))
        // The exception message must not appear anywhere in the stored record, and storing it must
        // not mark the day incomplete.
        assertFalse(fatal.toString().contains("secret text"))
        assertFalse(app.journal.days().single().incomplete)
    }

    @Test fun dayWithALostRecordIsExportedOnlyAsAvailableRecords() {
        // Over 1 MiB encrypted: the record is not written and its day is marked incomplete.
        app.journal.record("test", "huge", mapOf("blob" to "x".repeat(1_100_000)))
        assertTrue(app.journal.days().single().incomplete)
        assertThrows(Exception::class.java) { export() }
        val lines = export(allowIncomplete = true)
        assertEquals("export.available_records", lines[0].getString("event"))
        assertTrue(lines[0].getBoolean("incomplete"))
        // After the header come only the records that were stored, so the huge one is absent.
        assertEquals(listOf("process.created"), lines.drop(1).map { it.getString("event") })
    }
}
