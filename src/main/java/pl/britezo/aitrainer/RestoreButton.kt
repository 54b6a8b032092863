/*
 * Renders a restore button whose click takes the pending password and clears the shared password
 * and URI state before doing anything else, so the confirmation cannot be reused. It logs the
 * confirmation, then either cancels or restores workouts from the file on the IO dispatcher.
 * Status and busy are updated through finishDataManagementView on both paths.
 */
package pl.britezo.aitrainer

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.britezo.aitrainer.audio.CoachAudio

@Composable
internal fun RestoreButton(
    app: TrainerApplication,
    allowed: Boolean,
    audio: CoachAudio,
    scope: CoroutineScope,
    uri: Uri,
    secret: MutableState<CharArray?>,
    restoreUri: MutableState<Uri?>,
    replaceProfile: MutableState<Boolean>,
    status: MutableState<String>,
    busy: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            val chars = secret.value
            secret.value = null
            restoreUri.value = null
            val replace = replaceProfile.value
            app.journal.record("user", "restore.confirmed", mapOf("replaceProfile" to replace.toString()))
            if (chars == null || !allowed) {
                // Zeroes the password here too, because a denied attempt may still hold one after
                // secret was cleared above.
                chars?.fill('\u0000')
                finishDataManagementView(audio, status, busy, "Przywracanie anulowane: sesja lub hasło niedostępne.", false)
            } else scope.launch {
                val result = runCatching {
                    // A null stream from the !! or any error thrown by restore becomes a failed
                    // result instead of escaping the coroutine.
                    withContext(Dispatchers.IO) { app.contentResolver.openInputStream(uri)!!.use { app.workouts.restore(it, chars, replace) } }
                }
                try {
                    if (result.isFailure) app.journal.record("backup", "restore.failed", mapOf("records" to (result.getOrNull()?.toString() ?: "unknown"))) else app.journal.record("backup", "restore.completed", mapOf("records" to result.getOrThrow().toString()))
                    // On success the count returned by restore fills the message, while on failure
                    // a generic message is shown.
                    val message = result.fold({ "Przywrócono $it nowych sesji. Istniejące sesje zachowano." }, { "Nie potwierdzono zakończenia przywracania. Sprawdź hasło, plik, miejsce w pamięci i stan historii." })
                    finishDataManagementView(audio, status, busy, message, result.isSuccess)
                } finally {
                    // Wipe the password from memory
                    chars.fill('\u0000')
                }
            }
        },
        content = { Text("Przywróć") }
    )
}
