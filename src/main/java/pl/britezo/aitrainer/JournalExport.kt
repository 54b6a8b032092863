/*
 * Exports one journal day to a chosen uri on the IO dispatcher and reports the outcome through
 * shared Compose state, the journal and speech. exportJournal reads the day and mode from
 * MutableState and turns the record count or the failure into a Polish status text. It then
 * records an export event, clears busy and speaks the status. exportJournalFileResult does the
 * actual writing.
 */
package pl.britezo.aitrainer

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.journal.EncryptedEventJournal

internal suspend fun exportJournal(
    journal: EncryptedEventJournal,
    audio: CoachAudio,
    app: TrainerApplication,
    uri: Uri,
    requestedDay: MutableState<String>,
    requestedAvailableOnly: MutableState<Boolean>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            // Only the count is kept; the missing list is never consulted, so the availableOnly
            // text appears whether or not the day was incomplete.
            exportJournalFileResult(app, requestedDay.value, uri, requestedAvailableOnly.value).records
        }
    }
    // Cancellation must propagate instead of being reported as a failed export.
    val cancellation = result.exceptionOrNull() as? CancellationException
    if (cancellation != null) throw cancellation
    // availableOnly takes precedence even at count 0; otherwise 0 gives the empty-file text and,
    // say, 5 gives the snapshot text.
    val message = result.fold(
        onSuccess = { count ->
            if (requestedAvailableOnly.value) {
                "Zapisano $count dostępnych zdarzeń za ${requestedDay.value}. Ten eksport nie potwierdza kompletności dziennika."
            } else if (count == 0) {
                "Brak zapisanych zdarzeń za ${requestedDay.value}. Zapisano pusty plik."
            } else {
                "Zapisano $count zdarzeń za ${requestedDay.value}, do chwili migawki eksportu."
            }
        },
        onFailure = { "Eksport nieudany. Plik może być niepełny; ponów eksport." },
    )
    status.value = message
    // The event logs records as unknown on failure and stores the exception's simple class name,
    // never its message.
    journal.record(
        source = "export",
        event = if (result.isSuccess) "completed" else "failed",
        fields = mapOf(
            "day" to requestedDay.value,
            "availableOnly" to requestedAvailableOnly.value.toString(),
            "records" to (result.getOrNull()?.toString() ?: "unknown"),
            "errorType" to (result.exceptionOrNull()?.javaClass?.simpleName ?: "none"),
        ),
    )
    busy.value = false
    audio.speak(
        CoachMessage(
            status.value,
            if (result.isSuccess) AudioCue.READY else AudioCue.WARNING,
        ),
        interrupt = true,
    )
}

/** What one day's export wrote: the record count and the days whose records are known to be missing. */
internal class JournalFileResult(val records: Int, val missing: List<LocalDate>) {
    val isComplete: Boolean get() = missing.isEmpty()
}

/**
 * Writes one day of the journal to uri. Without availableOnly an incomplete day throws from
 * exportDay; with it, the available records are written and the day is listed as missing.
 */
internal fun exportJournalFileResult(app: TrainerApplication, day: String, uri: Uri, availableOnly: Boolean): JournalFileResult {
    val date = LocalDate.parse(day)
    // Mode wt truncates any existing file. A null stream from the resolver throws here and ends as
    // a failed export, and use closes the stream even if exportDay throws.
    val records = app.contentResolver.openOutputStream(uri, "wt")!!.use { output ->
        app.journal.exportDay(day = date, output = output, allowIncomplete = availableOnly)
    }
    // Queries with before set to the following day so that date itself can be included, then keeps
    // only an entry for date that is flagged incomplete.
    val missing = app.journal.days(before = date.plusDays(1), limit = 1).filter { it.day == date && it.incomplete }.map { it.day }
    return JournalFileResult(records, missing)
}
