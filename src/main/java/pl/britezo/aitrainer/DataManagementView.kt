/*
 * Runs a collapsible panel for creating and restoring password-encrypted backups. When either
 * button is pressed, the typed password is copied into a char array held in secretState, both
 * fields are cleared, busy is set and a system document picker opens. The picker callback either
 * zero-fills the array and reports cancellation, hands the array to exportBackup, or stores the
 * chosen restore URI, which opens a confirmation dialog whose confirm button is RestoreButton.
 * Status and busy live in MutableState objects passed to helpers, and finishDataManagementView
 * resets busy and speaks the result.
 */
package pl.britezo.aitrainer

import android.app.Activity
import android.net.Uri
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage

@Composable
fun DataManagementView(
    vm: TrainerViewModel,
    audio: CoachAudio,
) {
    // Throws ClassCastException if the application context is not a TrainerApplication.
    val app = LocalContext.current.applicationContext as TrainerApplication
    val scope = rememberCoroutineScope()
    // The state object is kept alongside the delegate so SecureFlagRelease can read it.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    // A char array rather than a String, so it can be zero-filled after use; null means no
    // operation holds a password.
    val secretState = remember { mutableStateOf<CharArray?>(null) }
    var secret by secretState
    val restoreUriState = remember { mutableStateOf<Uri?>(null) }
    var restoreUri by restoreUriState
    val replaceProfileState = remember { mutableStateOf(false) }
    var replaceProfile by replaceProfileState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    // Gates both buttons, and RestoreButton also receives it, so no backup work starts during an
    // active session.
    val allowed = vm.session.status in setOf(
        SessionStatus.IDLE,
        SessionStatus.ABORTED,
        SessionStatus.COMPLETED,
    )
    // Null when the context is not an Activity; the secure-flag effect then touches no window.
    val activity = LocalContext.current as? Activity
    fun finish(text: String, success: Boolean) = finishDataManagementView(audio, statusState, busyState, text, success)
    // Keep password fields out of screenshots while the panel is open.
    DisposableEffect(expanded, activity) {
        val window = activity?.window
        // Records whether FLAG_SECURE was already set. With no window the comparison is null != 0,
        // so wasSecure is true.
        val wasSecure = window?.attributes?.flags?.and(WindowManager.LayoutParams.FLAG_SECURE) != 0
        if (expanded) window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Keyed on expanded, so every toggle disposes the previous result before the effect runs
        // again; leaving composition disposes it too.
        SecureFlagRelease(wasSecure, window, expandedState)
    }
    DisposableEffect(Unit) {
        // Keyed on Unit, so disposal happens only when the panel leaves composition, covering a
        // password still held there.
        SecretWipe(secretState)
    }
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val chars = secret
        secret = null
        if (uri == null || chars == null) {
            chars?.fill('\u0000')
            app.journal.record("user", "backup.cancelled")
            finish("Kopia anulowana.", false)
        } else scope.launch {
            exportBackup(app, chars, uri, audio, statusState, busyState)
        }
    }
    // A chosen file keeps the secret and busy flag alive for the confirmation dialog; only
    // cancellation wipes them here.
    val chooseLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            secret?.fill('\u0000')
            secret = null
            app.journal.record("user", "restore.cancelled")
            finish("Przywracanie anulowane.", false)
        } else {
            restoreUri = uri
            app.journal.record("user", "restore.file.selected")
        }
    }
    // The logged value is the already toggled state.
    OutlinedButton(onClick = { expanded = !expanded; app.journal.record("user", "data.management.toggle", mapOf("expanded" to
            expanded.toString()
        )
        ) }) { Text("…") }
    if (expanded) {
    Text("Kopia obejmuje historię i profil, jest szyfrowana hasłem. Dziennik zdarzeń eksportujesz osobno. Modele i nagrania nie są częścią kopii.")
    Text("Hasło ma 12–256 znaków. Bez niego nie odtworzysz pliku. Kopia trafia wyłącznie do miejsca wybranego w systemowym oknie zapisu.")
    // Input longer than 256 characters is rejected outright, not truncated, so pasting 300
    // characters leaves the field unchanged. The log records that an edit happened, never its
    // content.
    OutlinedTextField(password, { if (it.length <= 256) { password = it; app.journal.record("user", "backup.password.edited") } }, enabled = !busy, label = { Text("Hasło") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password))
    OutlinedTextField(confirmation, { if (it.length <= 256) { confirmation = it; app.journal.record("user", "backup.password.confirmation.edited") } }, enabled = !busy, label = { Text("Powtórz hasło") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password))
    // Enabled only when allowed, not busy, the password has at least 12 characters and matches the
    // confirmation; an 11-character password keeps it disabled.
    Button({ secret = password.toCharArray(); password = ""; confirmation = ""; busy = true; app.journal.record("user", "backup.requested"); createLauncher.launch("AiTrainer-kopia.aitbackup") }, enabled = allowed && !busy && password.length >= 12 && password == confirmation) { Text("Utwórz kopię") }
    // Restoring needs only the length check; the confirmation field is not compared.
    Button({ secret = password.toCharArray(); password = ""; confirmation = ""; busy = true; app.journal.record("user", "restore.requested"); chooseLauncher.launch(arrayOf("application/octet-stream", "*/*")) }, enabled = allowed && !busy && password.length >= 12) { Text("Przywróć kopię") }
    if (!allowed) Text("Zakończ sesję przed przywracaniem lub tworzeniem kopii.")
    if (status.isNotEmpty()) Text(status)
    }
    // Dismissing the dialog and pressing Anuluj do the same thing: wipe the secret, clear the URI
    // and reset busy, leaving status unchanged.
    restoreUri?.let { uri -> AlertDialog({ restoreUri = null; secret?.fill('\u0000'); secret = null; busy = false; app.journal.record("user", "restore.confirmation.cancelled") }, confirmButton = {
        RestoreButton(app, allowed, audio, scope, uri, secretState, restoreUriState, replaceProfileState, statusState, busyState)
    }, dismissButton = { TextButton({ restoreUri = null; secret?.fill('\u0000'); secret = null; busy = false; app.journal.record("user", "restore.confirmation.cancelled") }) { Text("Anuluj") } }, title = { Text("Przywrócić historię?") }, text = { Column { Text("Nowe sesje zostaną scalone. Sesje o istniejącym identyfikatorze pozostają bez zmian. Kamera i mikrofon nie uruchomią się.")
        Row(verticalAlignment = Alignment.Top) { Checkbox(replaceProfile, { replaceProfile = it; app.journal.record("user", "restore.profile.option", mapOf("replace" to it.toString())) }); Text("Zastąp mój profil i zapisany plan danymi z kopii") }
    } }) }
}

/**
 * Shared ending for every outcome: it sets the message, re-enables the buttons by clearing busy,
 * and speaks the text with the READY cue on success or WARNING otherwise.
 */
internal fun finishDataManagementView(
    audio: CoachAudio,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    text: String,
    success: Boolean,
) {
    status.value = text; busy.value = false
    audio.speak(CoachMessage(text, if (success) AudioCue.READY else AudioCue.WARNING), true)
}
