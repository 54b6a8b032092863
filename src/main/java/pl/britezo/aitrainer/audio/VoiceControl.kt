/*
 * Turns voice commands on and off from a Compose screen and sends what is recognized to the
 * caller's latest callbacks. A single remembered VoiceInputController does the listening, and one
 * `enabled` flag decides whether it runs. That flag is changed by the button, the microphone
 * permission result, a STOP intent, a terminal session, a FAILED status or the screen reaching
 * ON_STOP. An effect keyed on the flag then starts or stops the controller. Prompts are spoken
 * through the shared OfflineCoachAudio, and user and permission actions are written to the
 * application journal.
 */
package pl.britezo.aitrainer.audio

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import pl.britezo.aitrainer.TrainerApplication

@Composable
fun VoiceControl(
    audio: OfflineCoachAudio,
    terminal: Boolean,
    onQuestion: (String) -> Unit = {},
    onPreference: (PreferenceCommand) -> Unit = {},
    onFeedback: (FeedbackCommand) -> Unit = {},
    onCommand: (VoiceIntent) -> Unit
) {
    val context = LocalContext.current
    val journal = (context.applicationContext as TrainerApplication).journal
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The controller is built once, so it calls these updated-state delegates to reach whichever
    // callbacks the latest recomposition passed, not the ones captured at first composition.
    val currentCommand by rememberUpdatedState(onCommand)
    val currentQuestion by rememberUpdatedState(onQuestion)
    val currentPreference by rememberUpdatedState(onPreference)
    val currentFeedback by rememberUpdatedState(onFeedback)
    var enabled by remember { mutableStateOf(false) }
    // The controller is remembered for the composition's lifetime. The `outputMayEcho` lambda is
    // read on each call, so the controller always sees the audio's current state.
    val controller = remember {
        VoiceInputController(context, journal, { intent ->
            currentCommand(intent)
            // A STOP intent also clears the toggle, so the effect keyed on `enabled` stops the
            // controller.
            if (intent == VoiceIntent.STOP) enabled = false
        }, {
            // The unclear-command prompt is spoken only while the audio allows feedback speech, so
            // it does not cut across other output.
            if (audio.canSpeakFeedback) {
                audio.speak(CoachMessage("Nie jestem pewien polecenia. Powtórz krótko lub użyj przycisku.", AudioCue.WARNING))
            }
        }, { question -> currentQuestion(question) }, { audio.outputMayEcho }, { preference -> currentPreference(preference) }, { feedback -> currentFeedback(feedback) })
    }
    val state by controller.state.collectAsState()
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        journal.record("permission", "microphone.result", mapOf("granted" to granted.toString()))
        enabled = granted
        if (!granted) audio.speak(CoachMessage("Nie przyznano dostępu do mikrofonu.", AudioCue.WARNING), interrupt = true)
    }
    // Leaving composition removes the observer and closes the controller. Going to background
    // clears the flag and stops the controller at once with reason "background".
    DisposableEffect(controller, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                enabled = false
                controller.stop("background")
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            controller.close()
        }
    }
    // When `terminal` becomes true, listening is forced off with reason "session_terminal".
    LaunchedEffect(terminal) { if (terminal) { enabled = false; controller.stop("session_terminal") } }
    // A new value of `enabled` cancels the pending run. When enabling, the instructions are spoken
    // immediately, then the code polls every 100 ms until `canSpeakFeedback` is true and waits 600
    // ms more, so listening starts only after the instructions finish.
    LaunchedEffect(enabled) {
        if (enabled) {
            audio.speak(CoachMessage("Polecenia: stop, pauza, wznów, ile powtórzeń, cisza. Mikrofon włączę po instrukcji.", AudioCue.READY), interrupt = true)
            while (!audio.canSpeakFeedback) delay(100)
            delay(600)
            // Only start listening while the screen is still at least started.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) controller.start()
            else enabled = false
        } else controller.stop("user_or_session")
    }
    // LISTENING is announced. FAILED clears the toggle and speaks the controller's error, or a
    // fallback text when the error is null.
    LaunchedEffect(state.status) {
        if (state.status == VoiceInputStatus.LISTENING) audio.speak(CoachMessage("Słucham poleceń lokalnie.", AudioCue.READY))
        if (state.status == VoiceInputStatus.FAILED) {
            enabled = false
            audio.speak(CoachMessage(state.error ?: "Rozpoznawanie niedostępne.", AudioCue.WARNING), interrupt = true)
        }
    }
    OutlinedButton(onClick = {
        if (enabled) {
            enabled = false
            controller.stop("user")
            journal.record("user", "microphone.disable")
        } else {
            journal.record("user", "microphone.enable.requested")
            // With RECORD_AUDIO already granted the flag is set directly. Otherwise the launcher
            // asks for it, and its result sets the flag.
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) enabled = true
            else permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }, modifier = Modifier.fillMaxWidth()) { Text(if (enabled) "Wyłącz mikrofon" else "Włącz polecenia głosowe") }
    val status = when (state.status) {
        VoiceInputStatus.DISABLED -> "Mikrofon wyłączony"
        VoiceInputStatus.PREPARING -> "Przygotowanie lokalnego rozpoznawania…"
        VoiceInputStatus.LISTENING -> "Mikrofon słucha • rozpoznawanie na telefonie"
        // A FAILED status shows the controller's own error text when one is present.
        VoiceInputStatus.FAILED -> state.error ?: "Mikrofon niedostępny"
    }
    Text(status)
}
