/*
 * Renders the collapsible workout history section, driven by state flows on the application's
 * `workouts` object: the history page, the failure text, the loading flag, statistics and the
 * newer/older paging flags. Each user action first records a journal event and then calls a
 * `workouts` method. Results come back through callbacks or the flows and are spoken through
 * `CoachAudio`. Deletion goes through a confirmation dialog that is shown while `deleting` is
 * non-null. Export goes through the system document picker, and the records are written on the IO
 * dispatcher.
 */
package pl.britezo.aitrainer

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.data.WorkoutSnapshot

@Composable
fun WorkoutHistory(audio: CoachAudio) {
    // The cast throws if the application class is not `TrainerApplication`.
    val app = LocalContext.current.applicationContext as TrainerApplication
    val sessions by app.workouts.history.collectAsState()
    val failure by app.workouts.failure.collectAsState()
    val loading by app.workouts.loading.collectAsState()
    val statistics by app.workouts.statistics.collectAsState()
    val older by app.workouts.hasOlder.collectAsState()
    val newer by app.workouts.hasNewer.collectAsState()
    val scope = rememberCoroutineScope()
    // Disables the export button from the request until the picker result is handled; both the
    // cancel path and the completion path reset it.
    var busy by remember { mutableStateOf(false) }
    var exportStatus by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<String?>(null) }
    // While this is non-null the confirmation dialog below is composed for that session, and every
    // button and dismiss path sets it back to null.
    var deleting by remember { mutableStateOf<WorkoutSnapshot?>(null) }
    deleting?.let { target ->
        AlertDialog(
            onDismissRequest = {
                deleting = null
                app.journal.record("user", "history.delete.cancelled")
            },
            confirmButton = {
                TextButton({
                    // Clearing the target first closes the dialog at once; the callback's boolean
                    // decides which spoken message follows.
                    deleting = null
                    app.journal.record("user", "history.delete.confirmed", mapOf("trainingId" to target.id))
                    app.workouts.deleteSession(target.id) { deleted ->
                        audio.speak(
                            CoachMessage(
                                if (deleted) "Wskazana sesja usunięta z historii."
                                else "Nie usunięto wskazanej sesji. Mogła już zostać usunięta lub jest aktywna.",
                                AudioCue.READY,
                            ),
                            true,
                        )
                    }
                }) { Text("Usuń trwale") }
            },
            dismissButton = {
                TextButton({
                    deleting = null
                    app.journal.record("user", "history.delete.cancelled")
                }) { Text("Anuluj") }
            },
            title = { Text("Usunąć tę sesję?") },
            text = {
                Text(
                    "${target.started}: ${target.total} ${target.exercise.countUnit}. " +
                        "Usunięcie historii i pomiarów tej sesji jest trwałe. Dziennik zdarzeń i " +
                        "wcześniej wyeksportowane pliki pozostaną."
                )
            },
        )
    }
    // Registered before the early return below, so the launcher call happens on every composition
    // whether or not the history is expanded.
    val export = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/x-ndjson")
    ) { uri ->
        if (uri == null) {
            busy = false
            app.journal.record("user", "history.export.cancelled")
            audio.speak(CoachMessage("Eksport historii anulowany.", AudioCue.READY), true)
        } else {
            // A null uri means the picker was dismissed without choosing a file.
            scope.launch {
                val result = runCatching { withContext(Dispatchers.IO) {
                    // Mode "wt" truncates an existing file so no old content remains. A null
                    // stream throws inside `runCatching` and is reported as an ordinary export
                    // failure.
                    app.contentResolver.openOutputStream(uri, "wt")!!
                        .use { app.workouts.exportAll(it) }
                } }.onFailure { if (it is CancellationException) throw it }
                // On success the value returned by `exportAll` is used as the session count in the
                // message.
                exportStatus = result.fold(
                    { "Wyeksportowano $it sesji." },
                    { "Eksport nieudany. Plik może być niepełny; ponów zapis." },
                )
                // A failed export logs "unknown" as the record count, because there is no result
                // value.
                app.journal.record(
                    "history",
                    if (result.isSuccess) "export.completed" else "export.failed",
                    mapOf("records" to (result.getOrNull()?.toString() ?: "unknown"))
                )
                // The button is re-enabled only after the status and the journal entry are set.
                busy = false
                audio.speak(
                    CoachMessage(exportStatus, if (result.isSuccess) AudioCue.READY else AudioCue.WARNING),
                    true,
                )
            }
        }
    }
    var expanded by remember { mutableStateOf(false) }
    OutlinedButton({
        expanded = !expanded
        // `expanded` has already been flipped here, so the journal gets the new state.
        app.journal.record("user", "history.toggle", mapOf("expanded" to expanded.toString()))
    }) { Text(if (expanded) "Zwiń historię" else "Historia treningów") }
    // A failure stays visible even when the history is collapsed, because it is drawn before the
    // early return.
    failure?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (!expanded) return
    HistoryReportView(audio)
    // The empty-history notice needs both a finished load and no failure, so an error is not shown
    // as an empty history.
    if (loading) Text("Odczytywanie historii…")
    else if (sessions.isEmpty() && failure == null) Text("Brak zapisanych treningów w historii.")
    if (!loading && failure == null) Text(
        "Sesje: ${statistics.sessions} • ukończone: ${statistics.completed} • " +
            "zapisane powtórzenia: ${statistics.reps} • czas pozycji: ${statistics.holdSeconds} s"
    )
    // Integer division truncates the time, so 2500 ms is shown as 2 s.
    if (!loading && failure == null) Text(
        "Czas zarejestrowanych ruchów: ${statistics.movementMs / 1000} s • " +
            "wyniki eksperymentalne, bez oceny techniki"
    )
    OutlinedButton({
        app.journal.record("user", "history.statistics.read")
        app.workouts.readStatistics {
            audio.speak(
                CoachMessage(
                    "Historia zawiera ${it.sessions} sesji, ${it.completed} zakończonych. " +
                        "Zapisano ${it.reps} powtórzeń i ${it.holdSeconds} sekund pozycji. " +
                        "Zarejestrowany czas ruchów to ${it.movementMs / 1000} sekund. To eksperymentalne pomiary.",
                    AudioCue.READY,
                ),
                true,
            )
        }
    }) { Text("Głosowo: statystyki lokalne") }
    // Changing pages clears the selection, because the selected session may not appear on the new
    // page.
    OutlinedButton({
        app.journal.record("user", "history.latest")
        app.workouts.latestPage()
        selected = null
    }) { Text("Najnowsze 100") }
    OutlinedButton({
        app.journal.record("user", "history.newer")
        app.workouts.newerPage()
        selected = null
    }, enabled = newer) { Text("100 nowszych") }
    OutlinedButton({
        app.journal.record("user", "history.older")
        app.workouts.olderPage()
        selected = null
    }, enabled = older) { Text("100 starszych") }
    // `busy` is set before launching the picker so a second tap cannot open another one.
    Button({ busy = true; app.journal.record("user", "history.export.requested")
             export.launch("AiTrainer-historia.jsonl") }, enabled = !busy) {
        Text("Eksportuj całą historię")
    }
    if (exportStatus.isNotEmpty()) Text(exportStatus)
    Text("Strona: do 100 sesji. Eksport obejmuje wszystkie zapisane sesje.")
    // Any status not listed falls through to the "in progress" label.
    sessions.forEach { session ->
        val state = when (session.status) {
            "COMPLETED" -> "zakończony"
            "ABORTED" -> "zatrzymany"
            "INTERRUPTED" -> "przerwany po zamknięciu aplikacji"
            "PAUSED" -> "wstrzymany"
            "REST" -> "przerwa między seriami"
            else -> "w toku"
        }
        // Keeps the first 19 characters of `started`, which is date and time to the second in the
        // ISO form, and swaps 'T' for a space. The goal is `target * sets`, so a target of 10 over
        // 3 sets reads as "/30".
        Text("${session.started.take(19).replace('T', ' ')} UTC • ${session.exercise.name} • " +
            "$state • ${session.total}/${session.target * session.sets} ${session.exercise.countUnit}")
        OutlinedButton({
            // Tapping the open session closes it, and tapping another one moves the selection
            // there, so at most one session shows details.
            selected = if (selected == session.id) null else session.id
            // `selected` is already updated here, so "expanded" is true when this tap opened the
            // details.
            app.journal.record("user", "history.details",
                mapOf("trainingId" to session.id, "expanded" to (selected != null).toString()))
        }) { Text(if (selected == session.id) "Zwiń szczegóły" else "Szczegóły") }
        if (selected == session.id) {
            // Deletion is enabled only for COMPLETED, ABORTED and INTERRUPTED; sessions that are
            // paused, resting or in progress cannot be removed.
            OutlinedButton({
                deleting = session
                app.journal.record("user", "history.delete.requested", mapOf("trainingId" to session.id))
            }, enabled = session.status in setOf(
                "COMPLETED",
                "ABORTED",
                "INTERRUPTED",
            )) { Text("Usuń sesję z historii…") }
            Text("Źródło: ${session.source} • serie: ${session.sets} • " +
                "ostatnia aktualizacja: ${session.updated}")
            SessionFeedbackView(session, audio)
            if (session.repetitions.isEmpty()) Text("Brak zaliczonych pomiarów.")
            session.repetitions.forEach { rep ->
                val repetition = rep.rep
                // Timed exercises label each measurement as a second rather than a repetition.
                Text("Seria ${rep.set}, ${if (session.exercise.timed) "sekunda" else "powtórzenie"} " +
                    "${repetition.number}: ${session.exercise.measurements(
                        repetition.kneeRange,
                        repetition.hipRange,
                    )}; czas ${repetition.totalMs} ms. Pomiar 2D, nie ocena techniki.")
            }
        }
        OutlinedButton({
            app.journal.record("user", "history.read", mapOf("trainingId" to session.id))
            // When the session has no feedback, a fixed sentence takes the place of the feedback
            // description.
            val summary = "Trening $state. Zapisano ${session.total} z " +
                "${session.target * session.sets} ${session.exercise.countUnit}, " +
                "w ${session.sets} seriach. ${session.feedback?.description()
                ?: "Brak odpowiedzi po sesji."} To eksperymentalny pomiar bez oceny techniki."
            audio.speak(CoachMessage(summary, AudioCue.READY), true)
        }) { Text("Czytaj podsumowanie") }
    }
}
