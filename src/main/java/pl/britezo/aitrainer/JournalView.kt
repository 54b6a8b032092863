/*
 * Shows a screen that lists journal days one page at a time, lets the user pick or type a day, and
 * exports that day to a document the user chooses. loadDays runs off the main thread and swaps in
 * a new page only when the load succeeds. pages is a stack of cursors that the newer and older
 * buttons pop and push. Export starts at the main button, which checks the date, copies the inputs
 * and sets busy; the launcher callback then writes the file and clears busy. Each action and
 * result is recorded in the journal and spoken through audio.
 */
package pl.britezo.aitrainer

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.journal.JournalDay

@Composable
fun JournalExport(audio: CoachAudio) {
    val app = LocalContext.current.applicationContext as TrainerApplication
    val journal = app.journal
    val failure by journal.failure.collectAsState()
    val scope = rememberCoroutineScope(); var day by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    // This holds a copy of day taken when export starts. The launcher callback reads this copy, so
    // edits made while the picker is open do not change which day is exported.
    var requestedDay by rememberSaveable { mutableStateOf(day) }
    var availableOnly by rememberSaveable { mutableStateOf(false) }; var requestedAvailableOnly by rememberSaveable { mutableStateOf(false) }
    // busy uses remember, not rememberSaveable, so it starts false again whenever this state is
    // recreated.
    var status by rememberSaveable { mutableStateOf("") }; var busy by remember { mutableStateOf(false) }
    // Stack of page cursors; null stands for the newest page.
    var days by remember { mutableStateOf(listOf<JournalDay>()) }; var pages by remember { mutableStateOf(listOf<LocalDate?>(null)) }
    // hasOlder is true only when the last load returned more rows than the 30 kept.
    var hasOlder by remember { mutableStateOf(false) }; var loadingDays by remember { mutableStateOf(false) }; var daysError by remember { mutableStateOf("") }
    // Calls made while a load is running are ignored. next is the cursor stack to adopt, and its
    // last entry is the cursor for the page to load. On failure, days and pages keep their
    // previous values.
    fun loadDays(next: List<LocalDate?>, reason: String) {
        if (loadingDays) return; loadingDays = true
        journal.record("journal", "inventory.requested", mapOf("reason" to reason, "before" to (next.last()?.toString() ?: "latest")))
        scope.launch {
            // Cancellation is rethrown before loadingDays is reset. Any other outcome clears the
            // flag before the success or failure handler runs.
            runCatching { withContext(Dispatchers.IO) { loadJournalDays(journal, next) } }.onFailure { if (it is CancellationException) throw it }.also { loadingDays = false }
                .onSuccess {
                    // For example, 31 rows leaves 30 on screen with hasOlder true, and exactly 30
                    // rows gives hasOlder false.
                    days = it.take(30); hasOlder = it.size > 30; pages = next; daysError = ""
                    journal.record("journal", "inventory.loaded", mapOf("days" to days.size.toString(), "page" to pages.size.toString()))
                }
                .onFailure { daysError = "Nie odczytano listy dni. Spróbuj ponownie."; journal.record("journal", "inventory.failed", mapOf("type" to it::class.java.simpleName)); audio.speak(CoachMessage(daysError, AudioCue.WARNING), true) }
        }
    }
    // A null uri means the picker was dismissed, so busy must be cleared here because no export
    // coroutine will run.
    val create = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/x-ndjson")) { uri ->
        if (uri == null) { journal.record("user", "export.cancelled"); busy = false; audio.speak(CoachMessage("Eksport anulowany.", AudioCue.READY), true); return@rememberLauncherForActivityResult }
        scope.launch {
            // The export uses the requested copies rather than the live fields. busy is cleared in
            // also, which runs before either handler.
            runCatching { withContext(Dispatchers.IO) { exportJournalFileResult(app, requestedDay, uri, requestedAvailableOnly) } }.also { busy = false }
                .onFailure { if (it is CancellationException) throw it }
                .onSuccess { completeness ->
                    val message = if (completeness.isComplete) "Dziennik dnia został zapisany w wybranej lokalizacji." else "Zapisano dostępny zapis, lecz wykryto brakujące wpisy. Plik nie jest kompletny."
                    // The event name depends on completeness, and the count of missing entries is
                    // logged in both cases.
                    journal.record("user", if (completeness.isComplete) "export.completed" else "export.incomplete", mapOf("missing" to completeness.missing.size.toString()))
                    status = message; audio.speak(CoachMessage(message, if (completeness.isComplete) AudioCue.READY else AudioCue.WARNING), true)
                }
                .onFailure {
                    val message = "Nie udało się zapisać pełnej kopii dziennika. Spróbuj ponownie lub zwolnij miejsce."
                    journal.record("user", "export.failed", mapOf("type" to it::class.java.simpleName))
                    status = message; audio.speak(CoachMessage(message, AudioCue.WARNING), true)
                }
        }
    }
    // Runs once when this enters composition and loads the newest page with the null cursor.
    LaunchedEffect(Unit) { loadDays(listOf(null), "screen.open") }
    Text("Dziennik interakcji i reakcji"); Text("Dane są szyfrowane na telefonie. Eksport dnia jest czytelnym plikiem JSONL. Wybierz miejsce, np. Pobrane.")
    if (loadingDays) Text("Odczytywanie dostępnych dni…")
    if (daysError.isNotBlank()) Text(daysError, color = MaterialTheme.colorScheme.error)
    if (!loadingDays && daysError.isBlank() && days.isEmpty()) Text("Brak dni w tej części listy.")
    // Selecting a day writes its ISO string into day. The check mark compares strings, so a typed
    // date in the same form is marked too.
    days.forEach { item -> OutlinedButton({ day = item.day.toString(); journal.record("user", "export.day.selected", mapOf("day" to day, "incomplete" to item.incomplete.toString())); audio.speak(CoachMessage("Wybrany dzień $day.${if (item.incomplete) " Wykryto brakujące wpisy; nie potwierdzimy kompletnego eksportu." else ""}", AudioCue.READY), true) }, enabled = !busy) { Text("${if (day == item.day.toString()) "✓ " else ""}${item.day} • ${item.encryptedBytes} B${if (item.incomplete) " • niepełny zapis" else ""}") } }
    Row(verticalAlignment = Alignment.Top) {
        // Pops the last cursor; for example, [null, d] becomes [null]. The button is off when only
        // the null cursor is left.
        OutlinedButton({ loadDays(pages.dropLast(1), "newer") }, enabled = !loadingDays && pages.size > 1 && !busy) { newerLabel() }
        // Pushes the last listed day as the next cursor. hasOlder can be true only when 30 days
        // were kept, so days is never empty here.
        OutlinedButton({ loadDays(pages + days.last().day, "older") }, enabled = !loadingDays && hasOlder && !busy) { olderLabel() }
    }
    OutlinedButton({ loadDays(listOf(null), "refresh") }, enabled = !loadingDays && !busy) { refreshLabel() }
    // Unlike the other list buttons, this one stays enabled during an export.
    OutlinedButton({ journal.record("user", "journal.days.read"); audio.speak(CoachMessage(if (days.isEmpty()) "Brak odczytanych dni dziennika." else "Dostępne dni na tej stronie: ${days.joinToString(". ") { item -> "${item.day}${if (item.incomplete) ", niepełny zapis" else ""}" }}", AudioCue.READY), true) }, enabled = !loadingDays) { listDaysLabel() }
    // Text longer than 32 characters is rejected, and the field keeps its previous value. Accepted
    // text is logged exactly as typed.
    OutlinedTextField(day, { if (it.length <= 32) { day = it; journal.record("user", "export.day.changed", mapOf("value" to it)) } else journal.record("user", "export.day.rejected", mapOf("reason" to "too_long")) }, label = { dayLabel() }, enabled = !busy, singleLine = true)
    Row(verticalAlignment = Alignment.Top) { Checkbox(availableOnly, { availableOnly = it; journal.record("user", "export.available_only.changed", mapOf("value" to it.toString())) }, enabled = !busy); Text("Zapisz dostępne wpisy bez potwierdzenia kompletności") }
    Button({
        // LocalDate.parse accepts only ISO year-month-day text. Anything else becomes null and no
        // document is requested.
        val parsed = runCatching { LocalDate.parse(day) }.getOrNull()
        if (parsed == null) {
            status = "Podaj poprawną datę, np. 2026-10-12."; journal.record("user", "export.invalid_day", mapOf("value" to day)); audio.speak(CoachMessage(status, AudioCue.WARNING), true)
        }
        else { requestedDay = parsed.toString(); requestedAvailableOnly = availableOnly; busy = true; journal.record("user", "export.requested", mapOf("day" to requestedDay, "availableOnly" to requestedAvailableOnly.toString())); create.launch("AiTrainer-$requestedDay${if (requestedAvailableOnly) "-dostepne-wpisy" else ""}.jsonl") }
    }, Modifier.fillMaxWidth(), enabled = !busy) { Text(if (availableOnly) "Pobierz dostępne wpisy dnia" else "Pobierz cały dziennik dnia") }
    // The journal's own failure message is shown in the error color, separately from the export
    // status.
    if (status.isNotBlank()) Text(status); failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/**
 * Button labels, kept as separate composables.
 */
@Composable private fun newerLabel() = Text("Nowsze dni")
@Composable private fun olderLabel() = Text("Starsze dni")
@Composable private fun refreshLabel() = Text("Odśwież listę dni")
@Composable private fun listDaysLabel() = Text("Odczytaj dni głosem")
@Composable private fun dayLabel() = Text("Dzień (RRRR-MM-DD)")
