/*
 * Writes the backup off the main thread, journals success or failure with the record count, and
 * passes a status message and success flag to finishDataManagementView; the password buffer is
 * zeroed afterwards on every path.
 */
package pl.britezo.aitrainer

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.britezo.aitrainer.audio.CoachAudio

/** Writes the backup, journals and reports the outcome, then wipes the password buffer. */
internal suspend fun exportBackup(
    app: TrainerApplication,
    chars: CharArray,
    uri: Uri,
    audio: CoachAudio,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) = try {
    val result = runCatching { withContext(Dispatchers.IO) { writeBackup(app, uri, chars) } }
        .onFailure { if (it is CancellationException) throw it }
    // On failure, the records value is the string unknown.
    app.journal.record("backup", if (result.isSuccess) "export.completed" else "export.failed", mapOf("records" to (result.getOrNull()?.toString() ?: "unknown")))
    finishDataManagementView(audio, status, busy, if (result.isSuccess) "Kopia zapisana. Zawiera ${result.getOrThrow()} sesji i zapisany profil. Zachowaj hasło; aplikacja go nie przechowuje." else "Nie zapisano kompletnej kopii. Docelowy plik może być niepełny.", result.isSuccess)
} finally {
    chars.fill('\u0000')
}
