/*
 * Renders the local diagnostics panel and drives its sampling loop. A toggle button opens or
 * closes the panel, and each opening resets the counters and the monitor id. A lifecycle observer
 * keeps the foreground flag current. A LaunchedEffect keyed on the panel flags and a refresh
 * counter takes samples, updates the shown snapshot, peak PSS and failure text, and may speak one
 * result. Two buttons either just bump the counter or also arm that one-shot read-aloud.
 */
package pl.britezo.aitrainer

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import pl.britezo.aitrainer.ai.ChatController
import pl.britezo.aitrainer.ai.LocalChatModel
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.diagnostics.AndroidDiagnosticsSampler
import pl.britezo.aitrainer.diagnostics.DeviceDiagnostics
import pl.britezo.aitrainer.diagnostics.DiagnosticsSampler

/**
 * Local diagnostics panel. Samples are taken only while the panel is expanded and the app is
 * in the foreground; sampling runs on the IO dispatcher and each sample is recorded in the
 * event journal together with the current session context.
 */
@Composable
fun DiagnosticsView(vm: TrainerViewModel, chat: ChatController, audio: CoachAudio) {
    val app = LocalContext.current.applicationContext as TrainerApplication
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Remembered so that one sampler instance lives for the whole composition instead of being
    // rebuilt on every recomposition.
    val sampler: DiagnosticsSampler = remember { AndroidDiagnosticsSampler(app) }
    val chatState by chat.state.collectAsState()
    // The status is wrapped in updated state rather than used as an effect key, so the running
    // loop reads the newest chat status without being restarted when it changes.
    val currentChatStatus by rememberUpdatedState(chatState.status)
    // Only this flag and the automatic flag survive configuration changes; the counters, snapshot
    // and failure text below start fresh.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var automatic by rememberSaveable { mutableStateOf(false) }
    // Seeded from the current lifecycle state, so a composable that appears while the app is
    // already started counts as foreground before any event arrives.
    var foreground by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    // This counter is only an effect key: each increment restarts the effect, cancelling any
    // sample or delay in progress and taking a new sample at once.
    var trigger by remember { mutableStateOf(0) }
    // One-shot request, consumed and cleared by the next sample that completes while the panel
    // stays open.
    var speakNext by remember { mutableStateOf(false) }
    var snapshot by remember { mutableStateOf<DeviceDiagnostics?>(null) }
    var failure by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var samples by remember { mutableStateOf(0) }
    var peakPss by remember { mutableStateOf<Int?>(null) }
    var monitorId by remember { mutableStateOf(UUID.randomUUID().toString()) }

    // Clearing the foreground flag on dispose makes a running loop end even if no further
    // lifecycle event arrives.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        lifecycle.addObserver(observer)
        onDispose {
            foreground = false
            lifecycle.removeObserver(observer)
        }
    }

    // A change to any key cancels the running coroutine and starts this block again, so at most
    // one sampling loop is active.
    LaunchedEffect(expanded, foreground, automatic, trigger) {
        // Clearing speakNext here means a read request that was pending when the panel closed is
        // not spoken after a later reopening.
        if (!expanded || !foreground) {
            busy = false
            speakNext = false
            return@LaunchedEffect
        }
        // In manual mode this loop runs once and then leaves at the final check.
        while (expanded && foreground) {
            busy = true
            // Context attached to every journal record of this sample.
            val diagnosticContext = mapOf(
                "monitorId" to monitorId,
                "trainingId" to (vm.trainingId ?: "none"),
                "sessionStatus" to vm.session.status.name,
                "cameraSource" to vm.cameraInput.name,
                "geometry" to vm.geometry.status.name,
                "chatStatus" to currentChatStatus.name,
            )
            // Cancellation is rethrown so that a key change ends the coroutine without being
            // journaled or shown as a failed reading.
            val result = try {
                Result.success(withContext(Dispatchers.IO) { sampler.sample() })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Result.failure(error)
            }
            busy = false
            // The flags are read again after the IO call, so a panel that was closed or
            // backgrounded in the meantime gets no journal record and no speech.
            if (!expanded || !foreground) {
                speakNext = false
                return@LaunchedEffect
            }
            result.getOrNull()?.let { sampled ->
                snapshot = sampled
                failure = ""
                samples += 1
                // The first non-null reading sets the peak, and later ones only raise it: 120000
                // then 95000 KiB keeps 120000. A null reading leaves the peak unchanged.
                sampled.pssKiB?.let { peakPss = maxOf(peakPss ?: it, it) }
                // The maps are joined left to right, so a context or counter key that matches a
                // sampler field name overwrites that field.
                app.journal.record(
                    "diagnostics",
                    "snapshot",
                    sampled.fields() + diagnosticContext + mapOf(
                        "samples" to samples.toString(),
                        "peakPssKiB" to (peakPss?.toString() ?: "unknown"),
                    ),
                )
                if (speakNext) {
                    speakNext = false
                    // Reading aloud is refused while a session is observing.
                    if (!vm.session.status.isObserving()) {
                        audio.speak(CoachMessage(sampled.spoken(), AudioCue.READY), interrupt = true)
                    } else {
                        app.journal.record("diagnostics", "read.rejected.session_active")
                    }
                }
            }
            result.exceptionOrNull()?.let { error ->
                failure = "Nie odczytano diagnostyki. Spróbuj ponownie."
                app.journal.record(
                    "diagnostics",
                    "failed",
                    diagnosticContext + mapOf("type" to error.javaClass.simpleName),
                )
                // A failure is spoken without the session check used for a successful reading.
                if (speakNext) {
                    speakNext = false
                    audio.speak(CoachMessage(failure, AudioCue.WARNING), interrupt = true)
                }
            }
            // The delay can be cancelled, so pressing refresh or changing a flag during it
            // restarts sampling right away.
            if (automatic) delay(5_000)
            if (!automatic || !expanded || !foreground) return@LaunchedEffect
        }
        busy = false
    }

    OutlinedButton(
        onClick = {
            expanded = !expanded
            if (expanded) {
                // Each opening starts a new monitoring run.
                samples = 0
                // The peak and the snapshot are cleared so the panel shows no figures from the
                // previous opening before the first new sample arrives.
                peakPss = null
                snapshot = null
                monitorId = UUID.randomUUID().toString()
            }
            app.journal.record(
                "user",
                "diagnostics.toggle",
                mapOf("expanded" to expanded.toString(), "monitorId" to monitorId),
            )
        },
    ) { Text(if (expanded) "Zwiń diagnostykę" else "Diagnostyka lokalna") }

    if (expanded) {
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(
                checked = automatic,
                onCheckedChange = {
                    automatic = it
                    app.journal.record(
                        "user",
                        "diagnostics.automatic.changed",
                        mapOf("enabled" to it.toString(), "intervalMs" to "5000"),
                    )
                },
            )
            Text("Odświeżaj co 5 s na pierwszym planie")
        }
        OutlinedButton(
            enabled = !busy,
            onClick = {
                trigger += 1
                app.journal.record("user", "diagnostics.refresh")
            },
        ) { Text("Odśwież") }
        OutlinedButton(
            enabled = !busy && !vm.session.status.isObserving(),
            onClick = {
                speakNext = true
                trigger += 1
                app.journal.record("user", "diagnostics.read")
            },
        ) { Text("Odczytaj głosem") }
        if (vm.session.status.isObserving()) {
            Text("Odczyt głosem dostępny po wstrzymaniu sesji.")
        }
        if (busy) Text("Odczytywanie parametrów urządzenia…")
        if (failure.isNotBlank()) {
            Text(failure, color = MaterialTheme.colorScheme.error)
        }
        snapshot?.let { sampled ->
            Text(
                "${sampled.device} • Android API${sampled.api} • ${sampled.abis} • APK " +
                    (sampled.appVersion ?: "?"),
            )
            Text("Pomiar: ${sampled.time} • odczyt ${sampled.sampleMs} ms")
            // KiB are divided by 1024, so 153600 KiB shows as 150.0 MiB.
            Text("PSS aplikacji: ${sampled.pssKiB?.let { "%.1f MiB".format(it / 1024.0) } ?: "brak odczytu"}")
            Text(
                "Najwyższe PSS z $samples próbek tego otwarcia: " +
                    peakPss?.let { "%.1f MiB".format(it / 1024.0) }.orEmpty().ifEmpty { "brak odczytu" },
            )
            Text("Sterta Java: ${sampled.javaHeapBytes.mib()} • natywna: ${sampled.nativeHeapBytes.mib()}")
            Text(
                "RAM urządzenia: ${sampled.availableRamBytes.mib()} dostępne z " +
                    "${sampled.totalRamBytes.mib()} • lowMemory: ${sampled.lowMemory ?: "?"}",
            )
            Text("Wolne miejsce partycji danych: ${sampled.freeStorageBytes.mib()}")
            Text(
                "Bateria: ${sampled.batteryPercent?.let { "$it%" } ?: "brak odczytu"} • " +
                    "temperatura baterii: ${sampled.batteryTenthsCelsius
                        ?.let { "%.1f°C".format(it / 10.0) }
                        ?: "brak odczytu"}",
            )
            Text(
                "Systemowy status termiczny: ${sampled.thermalText} • " +
                    "oszczędzanie energii: ${sampled.powerSave ?: "?"}",
            )
            Text("Transport sieci: ${sampled.network ?: "brak odczytu"}")
            Text(
                "Pose Lite w APK: ${sampled.posePack.presence()} " +
                    "• pakiet Vosk PL: ${sampled.speechPack.presence()}",
            )
            Text(
                "${LocalChatModel.ID}: ${sampled.chatBytes?.let { "$it B" } ?: "brak pliku lub odczytu"}; " +
                    "oczekiwane ${LocalChatModel.BYTES} B",
            )
            if (sampled.failures.isNotEmpty()) {
                Text("Niedostępne odczyty: ${sampled.failures.joinToString()}")
            }
        }
        Text("Stan rozmowy: ${currentChatStatus.name} • geometrii: ${vm.geometry.status.name}")
        Text(
            "To odczyty systemowe. Temperatura baterii i status termiczny nie są " +
                "temperaturą CPU. PSS, sterty i RAM opisują różne miary; nie sumuj ich. " +
                "Obecność/rozmiar pliku nie potwierdza SHA ani jakości modelu. SHA sprawdzamy przy uruchomieniu modelu.",
        )
    }
}

/**
 * Divides bytes by 2^20, so 2147483648 shows as 2048.0 MiB; null gives the missing-reading text.
 * The format uses the default locale, so the decimal separator can be a comma.
 */
private fun Long?.mib(): String = this?.let { "%.1f MiB".format(it.toDouble() / 1_048_576.0) } ?: "brak odczytu"

/**
 * Maps three states: a file found, a file not found, and a check that could not be made.
 */
private fun Boolean?.presence(): String = when (this) {
    true -> "obecny"
    false -> "brak"
    null -> "brak odczytu"
}
