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

/**
 * Writes the requested day's events to uri, then sets status, records the attempt in the journal,
 * clears busy and speaks the result.
 */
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
            // "wt" truncates an existing file so a shorter export leaves no old bytes; a null
            // stream throws here and is reported as a failed export.
            app.contentResolver.openOutputStream(uri, "wt")!!.use { output ->
                journal.exportDay(
                    day = LocalDate.parse(requestedDay.value),
                    output = output,
                    availableOnly = requestedAvailableOnly.value,
                )
            }
        }
    }
    // Cancellation must propagate instead of being reported as a failed export.
    val cancellation = result.exceptionOrNull() as? CancellationException
    if (cancellation != null) throw cancellation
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
    // Every finished attempt is journaled; on failure the record count is "unknown" and errorType
    // names the exception class.
    journal.record(
        domain = "export",
        status = if (result.isSuccess) "completed" else "failed",
        metadata = mapOf(
            "day" to requestedDay.value,
            "availableOnly" to requestedAvailableOnly.value.toString(),
            "records" to (result.getOrNull()?.toString() ?: "unknown"),
            "errorType" to (result.exceptionOrNull()?.javaClass?.simpleName ?: "none"),
        ),
    )
    // Busy is cleared only after the status text and journal record are set.
    busy.value = false
    audio.speak(
        CoachMessage(
            status.value,
            if (result.isSuccess) AudioCue.READY else AudioCue.WARNING,
        ),
        interrupt = true,
    )
}
