/*
 * Shows a collapsible activity report for a chosen day range and exercise. The filter buttons edit
 * one HistoryReportRequest. A LaunchedEffect keyed on that request, the expanded and foreground
 * flags and a refresh counter builds the report on the IO dispatcher. The result is listed per day
 * and per exercise under one ActivityMetric. A lifecycle observer keeps the foreground flag in
 * step with STARTED. The shown report can be exported as JSON through a document picker or read
 * aloud through CoachAudio, and user actions and outcomes are recorded in the app journal.
 */
package pl.britezo.aitrainer

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.data.HistoryReport
import pl.britezo.aitrainer.data.HistoryReportRequest
import pl.britezo.aitrainer.training.ExerciseCatalog

/**
 * Activity report over the last 14, 30 or 90 days. It is built only while expanded and in the
 * foreground; collapsing or leaving the screen stops a running build.
 */
@Composable
fun HistoryReportView(audio: CoachAudio) {
    // The application context is cast, so a host application of any other class makes this throw
    // ClassCastException.
    val app = LocalContext.current.applicationContext as TrainerApplication
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Kept as a State object rather than delegated, because the State itself is handed to
    // loadHistoryReport; foreground below is kept the same way and also goes to
    // HistoryObserverRelease.
    val expanded = remember { mutableStateOf(false) }
    // Seeded from the lifecycle's current state, so the first composition knows whether the screen
    // is started without waiting for an event.
    val foreground = remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    var request by remember { mutableStateOf(HistoryReportRequest()) }
    var metric by remember { mutableStateOf(ActivityMetric.SESSIONS) }
    var report by remember { mutableStateOf<HistoryReport?>(null) }
    var status by remember { mutableStateOf("") }
    var trigger by remember { mutableStateOf(0) }
    DisposableEffect(lifecycle) {
        // Reads currentState instead of the event: during ON_STOP the state is already CREATED, so
        // foreground turns false, and during ON_START it is STARTED. A lifecycle also replays
        // missed events to an observer as it is added, which brings foreground in step.
        val observer = LifecycleEventObserver { _, _ ->
            foreground.value = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        lifecycle.addObserver(observer)
        // Returned as the effect's result, so its dispose runs when the lifecycle key changes or
        // the view leaves composition.
        HistoryObserverRelease(lifecycle, observer, foreground)
    }
    // Any key change cancels the running build and starts again: picking 30 days while a 14-day
    // build runs drops the 14-day one. Tapping the already ticked 14 copies an equal data class,
    // so the state does not change and nothing restarts; trigger exists to force a rebuild.
    LaunchedEffect(expanded.value, foreground.value, request, trigger) {
        // Collapsed or in the background, nothing is built and the last report stays in place.
        if (!expanded.value || !foreground.value) return@LaunchedEffect
        status = "Przygotowywanie raportu…"
        runCatching { withContext(Dispatchers.IO) { loadHistoryReport(app, request, coroutineContext, foreground, expanded) } }
            .onFailure { if (it is CancellationException) throw it }
            .onSuccess {
                report = it; status = ""
                app.journal.record("history", "report.built", mapOf("days" to request.days.toString(), "queryMs" to it.queryMs.toString()))
            }
            .onFailure {
                report = null; status = "Nie przygotowano raportu. Spróbuj ponownie."
                app.journal.record("history", "report.failed", mapOf("type" to it.javaClass.simpleName))
            }
    }
    // The file gets the report shown at the moment of the request.
    var exported by remember { mutableStateOf<HistoryReport?>(null) }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        val value = exported
        // Cleared first, so a later picker result never writes a report held from an earlier
        // request.
        exported = null
        // A null uri means the picker was dismissed; a null value means no report was held for
        // this result.
        if (uri == null || value == null) {
            app.journal.record("user", "history.report.export.cancelled")
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates whatever the chosen document held. A null stream from
                    // the resolver throws at !!, and runCatching turns that into the failure
                    // status.
                    app.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(value.json().toByteArray(Charsets.UTF_8)) }
                }
            }.onFailure { if (it is CancellationException) throw it }
            // On failure some bytes may already be in the file, which the failure text warns
            // about.
            status = if (result.isSuccess) "Raport zapisany jako JSON." else "Nie zapisano raportu. Plik może być niepełny."
            app.journal.record("history", if (result.isSuccess) "report.export.completed" else "report.export.failed")
            audio.speak(CoachMessage(status, if (result.isSuccess) AudioCue.READY else AudioCue.WARNING), interrupt = true)
        }
    }
    OutlinedButton({
        expanded.value = !expanded.value
        app.journal.record("user", "history.report.toggle", mapOf("expanded" to expanded.value.toString()))
    }) { Text(if (expanded.value) "Zwiń raport aktywności" else "Raport aktywności") }
    if (!expanded.value) return
    Row {
        listOf(14, 30, 90).forEach { days ->
            OutlinedButton({ request = request.copy(days = days) }) { Text((if (request.days == days) "✓ " else "") + "$days dni") }
        }
    }
    OutlinedButton({ request = request.copy(exerciseId = null) }) { Text((if (request.exerciseId == null) "✓ " else "") + "Wszystkie ćwiczenia") }
    ExerciseCatalog.all.forEach {
        OutlinedButton({ request = request.copy(exerciseId = it.id) }) { Text((if (request.exerciseId == it.id) "✓ " else "") + it.name) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(request.includeOngoing, { request = request.copy(includeOngoing = it) })
        Text("Uwzględnij sesje w toku")
    }
    Row {
        ActivityMetric.entries.forEach {
            OutlinedButton({ metric = it }) { Text((if (metric == it) "✓ " else "") + it.label) }
        }
    }
    // Only the counter changes, so the same request is built again.
    OutlinedButton({ trigger += 1 }) { Text("Odśwież raport") }
    if (status.isNotBlank()) Text(status)
    report?.let { shown ->
        val totals = shown.totals
        Text("Raport ${shown.first} – ${shown.last}: sesje ${totals.sessions}, ukończone ${totals.completed}, " +
            "powtórzenia ${totals.reps}, sekundy pozycji ${totals.holdSeconds}")
        // Only days with activity in the chosen metric are listed.
        shown.days.filter { metric.value(it.totals) > 0 }.forEach { Text("${it.day}: ${metric.label} ${metric.value(it.totals)}") }
        // Unlike the day list, every exercise in the report is listed, including those at zero for
        // the metric.
        shown.exercises.forEach { Text("${ExerciseCatalog.get(it.exerciseId).name}: ${metric.label} ${metric.value(it.totals)}") }
        OutlinedButton({
            exported = shown
            app.journal.record("user", "history.report.export.requested")
            // The picker offers a name built from the report's last day, and the user may change
            // it.
            export.launch("AiTrainer-raport-${shown.last}.json")
        }) { Text("Eksportuj raport JSON") }
        OutlinedButton({
            app.journal.record("user", "history.report.read")
            // Says the day count of the request the shown report was built for, which can differ
            // from the ticked button while a new build runs.
            audio.speak(CoachMessage("Raport z ${shown.request.days} dni. ${totals.spoken()}", AudioCue.READY), interrupt = true)
        }) { Text("Odczytaj raport") }
    }
}
