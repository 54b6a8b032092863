/*
 * Builds the trainer's main Compose screen. At the top are an interrupt button and error lines for
 * history and journal failures. Pause and stop buttons appear while a session is open, and a
 * scrolling body shows either the dashboard or the workout cockpit depending on inSession. Button
 * taps and recognized voice intents follow the same order: cancel the chat request, stop or speak
 * audio, change the view model, then write a journal entry. The caller owns the MutableState
 * holders (inSession, permissionDenied, wifiUrl), so a button or a voice command that flips
 * inSession recomposes which view appears.
 */
package pl.britezo.aitrainer

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import pl.britezo.aitrainer.ai.ChatController
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.audio.FeedbackCommand
import pl.britezo.aitrainer.audio.OfflineCoachAudio
import pl.britezo.aitrainer.audio.PreferenceCommand
import pl.britezo.aitrainer.audio.SpeechAvailability
import pl.britezo.aitrainer.audio.VoiceControl
import pl.britezo.aitrainer.audio.VoiceIntent
import pl.britezo.aitrainer.data.TrainerPreferences
import pl.britezo.aitrainer.journal.EncryptedEventJournal
import pl.britezo.aitrainer.training.AdaptivePlanAdvisor
import pl.britezo.aitrainer.vision.LocalCameraEndpoint

/**
 * Every collaborator comes in as a parameter and none is created here. Each callback is wrapped in
 * remember, keyed on the objects it captures, so it is rebuilt only when one of those objects
 * changes. The State holders are captured rather than their values, so a callback reads the
 * current value at call time.
 */
@Composable
internal fun TrainerApp(
    chat: ChatController,
    audio: OfflineCoachAudio,
    journal: EncryptedEventJournal,
    historyFailure: State<String?>,
    journalFailure: State<String?>,
    inSession: MutableState<Boolean>,
    vm: TrainerViewModel,
    context: Context,
    preferences: State<TrainerPreferences>,
    lifecycle: Lifecycle,
    focus: FocusManager,
    permissionDenied: MutableState<Boolean>,
    wifiEndpoint: LocalCameraEndpoint?,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    wifiUrl: MutableState<String>,
) {
    // safeDrawingPadding and imePadding keep the whole column clear of the system bars and the
    // on-screen keyboard.
    Column(modifier = Modifier.safeDrawingPadding().imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { 
        // Interrupt cancels the chat request, stops audio and records the tap. It never calls the
        // view model, so a running set keeps its status.
        OutlinedButton(onClick = remember(chat, audio, journal) { {
            chat.cancel("button_interrupt")
            audio.stop()
            journal.record("user", "speech.interrupt")
        } }, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
            Text("Przerwij mowę")
        }
        // Each failure line is drawn only while its message is non-null. Clearing the State hides
        // it again.
        historyFailure.value?.let { Text(it, modifier = Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.error) }
        journalFailure.value?.let { Text(it, modifier = Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.error) }
        if (inSession.value) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // Pause is enabled only while observing or resting. For example, with status
                // PAUSED canPause is false and the button is greyed out.
                val canPause = vm.session.status.isObserving() || vm.session.status == SessionStatus.REST
                Button(onClick = remember(chat, audio, vm, journal) { {
                    chat.cancel("button_pause")
                    audio.stop()
                    vm.pause()
                    journal.record("user", "pause")
                } }, modifier = Modifier.weight(1f), enabled = canPause) {
                    Text("Wstrzymaj")
                }
                // Stop has no enabled condition, so it works in any status while the session row
                // is shown.
                Button(onClick = remember(chat, audio, vm, journal) { {
                    chat.cancel("button_stop")
                    audio.stop()
                    vm.stop()
                    journal.record("user", "stop")
                } }, modifier = Modifier.weight(1f)) {
                    Text("Zatrzymaj")
                }
            }
        }
        // weight(1f) gives the body all height left under the button row, and verticalScroll lets
        // longer content scroll inside that space.
        Column(modifier = Modifier.weight(1f).padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) { 
            Text(text = "AI Trener", style = MaterialTheme.typography.headlineLarge)
            Text(text = "Lokalny prototyp • geometria i kalibracja", style = MaterialTheme.typography.labelLarge)
            // The when covers all three availability values without an else. A new
            // SpeechAvailability value would stop this from compiling until it gets its own text.
            val availabilityText = when (audio.availability) {
                SpeechAvailability.INITIALIZING -> "Uruchamianie głosu lokalnego…"
                SpeechAvailability.OFFLINE_POLISH -> "Polski głos lokalny gotowy"
                SpeechAvailability.UNAVAILABLE -> "Brak dostępnego polskiego głosu offline — działają tylko sygnały. Przed testem zainstaluj głos w ustawieniach syntezy mowy."
            }
            Text(text = availabilityText)
            // sessionEnded is true only for ABORTED or COMPLETED, and it is the value passed as
            // terminal to VoiceControl.
            val sessionEnded = vm.session.status in setOf(SessionStatus.ABORTED, SessionStatus.COMPLETED)
            // preferences is passed as State, so trainerAskCoach can read the latest preferences
            // on each question without rebuilding this lambda.
            val askCoach = remember(vm, journal, audio, context, chat, preferences) { { question: String -> 
                trainerAskCoach(vm = vm, journal = journal, audio = audio, context = context, chat = chat, preferences = preferences, question = question)
            } }
            val changePreference = remember(vm, journal, audio, chat, context, lifecycle) { { command: PreferenceCommand -> 
                trainerChangePreferenceByVoice(vm = vm, journal = journal, audio = audio, chat = chat, context = context, lifecycle = lifecycle, command = command)
            } }
            val saveFeedback = remember(chat, audio, vm, journal, context, lifecycle) { { command: FeedbackCommand -> 
                trainerSaveFeedback(chat = chat, audio = audio, vm = vm, journal = journal, context = context, lifecycle = lifecycle, command = command)
            } }
            // Maps a recognized voice command to a session action and journals the outcome.
            val handleVoiceIntent = remember(chat, vm, audio, journal, context, lifecycle, inSession, focus, permissionDenied, wifiEndpoint, launcher) { { intent: VoiceIntent ->
                if (intent in setOf(VoiceIntent.STOP, VoiceIntent.PAUSE, VoiceIntent.INTERRUPT_SPEECH, VoiceIntent.PAIN, VoiceIntent.START, VoiceIntent.RESUME)) {
                    // Only intents that change the session or silence speech cancel the pending
                    // chat request. Informational intents such as COUNT or HEART_RATE_READ leave
                    // it running. HISTORY_READ cancels it inside its own branch.
                    chat.cancel("voice_${intent.name.lowercase()}")
                }
                // The status is captured before any branch runs, so the journal entry can report
                // both the starting status and the status after the command.
                val before = vm.session.status
                when (intent) {
                    // START is honoured only from IDLE, ABORTED or COMPLETED. inSession is set
                    // first so the cockpit replaces the dashboard before camera setup begins.
                    VoiceIntent.START -> if (before in setOf(SessionStatus.IDLE, SessionStatus.ABORTED, SessionStatus.COMPLETED)) {
                        inSession.value = true
                        trainerStartCameraSetup(chat = chat, focus = focus, vm = vm, wifiEndpoint = wifiEndpoint, audio = audio, launcher = launcher, permissionDenied = permissionDenied, context = context)
                    }
                    // PAUSE has no status guard here; vm.pause is called whatever the current
                    // status is.
                    VoiceIntent.PAUSE -> {
                        audio.stop("voice_pause")
                        vm.pause()
                    }
                    VoiceIntent.RESUME -> if (before in setOf(SessionStatus.PAUSED, SessionStatus.REST)) {
                        when {
                            // During REST with seconds left, the coach only announces the
                            // remaining time and the session stays in REST. Otherwise resume gets
                            // true when the camera needs no permission or the permission is
                            // already granted. For example, if needsCameraPermission is true and
                            // the permission is missing, false is passed.
                            before == SessionStatus.REST && vm.restSeconds > 0 -> audio.speak(CoachMessage("Pozostało ${vm.restSeconds} sekund przerwy. Następną serię rozpoczniesz po jej zakończeniu, jeśli będziesz gotowy.", AudioCue.READY), true)
                            else -> vm.resume(!vm.cameraInput.needsCameraPermission || trainerHasCameraPermission(context))
                        }
                    }
                    VoiceIntent.STOP -> {
                        audio.stop("voice_stop")
                        vm.stop()
                    }
                    // The spoken total target is target times plannedSets. For example, a target
                    // of 10 over 3 planned sets is announced as 30.
                    VoiceIntent.COUNT -> audio.speak(CoachMessage("W serii ${vm.currentSet} zapisano ${vm.repetitions.count}. Łącznie ${vm.totalReps} z ${vm.repetitions.target * vm.plannedSets} ${vm.exercise.countUnit}.", AudioCue.READY), true)
                    VoiceIntent.HEART_RATE_READ -> {
                        // This assumes the application context is a TrainerApplication. If there
                        // is no current reading, bpm is null and the warning cue is spoken
                        // instead.
                        val heartRate = (context.applicationContext as TrainerApplication).heartRateSensor.currentReading?.bpm
                        if (heartRate != null) {
                            audio.speak(CoachMessage("Aktualne tętno wynosi $heartRate uderzeń na minutę.", AudioCue.READY), true)
                        } else {
                            audio.speak(CoachMessage("Brak aktywnego odczytu z pulsometru.", AudioCue.WARNING), true)
                        }
                    }
                    VoiceIntent.EXERCISE_CONFIRM -> {
                        // The proposal is read before confirmClassifiedExercise runs, so its name
                        // is still available for the confirmation message.
                        val candidate = vm.classifierProposal
                        if (candidate != null) {
                            vm.confirmClassifiedExercise()
                            audio.speak(CoachMessage("Ustawiono ćwiczenie ${candidate.name}.", AudioCue.READY), true)
                        } else {
                            audio.speak(CoachMessage("Brak oczekującego wykrytego ćwiczenia do potwierdzenia.", AudioCue.WARNING), true)
                        }
                    }
                    VoiceIntent.ADAPTATION_APPLY -> {
                        val repository = (context.applicationContext as TrainerApplication).workouts
                        // The proposal is built from the stored preferences and the newest stored
                        // session. The proposed plan is saved straight away and announced, with no
                        // separate confirmation step.
                        val proposal = AdaptivePlanAdvisor.evaluate(repository.preferences.value, repository.history.value.firstOrNull())
                        repository.savePreferences(proposal.proposedPlan)
                        audio.speak(CoachMessage("Zastosowano propozycję adaptacji: ${proposal.proposedPlan.description()}.", AudioCue.READY), true)
                    }
                    // Pain pauses rather than stops the session. Other speech is stopped first so
                    // the safety warning is heard at once.
                    VoiceIntent.PAIN -> {
                        audio.stop("voice_safety")
                        vm.pause()
                        audio.speak(CoachMessage("Przerwij ćwiczenia przy bólu lub złym samopoczuciu. Nie mogę ocenić przyczyny. Jeśli objawy są silne lub nie ustępują, skontaktuj się z pomocą medyczną.", AudioCue.WARNING), true)
                    }
                    VoiceIntent.HISTORY_READ -> {
                        chat.cancel("history_read")
                        audio.stop("history_read")
                        journal.record("user", "history.voice.read")
                        (context.applicationContext as TrainerApplication).workouts.readStatistics { stats ->
                            // The statistics arrive asynchronously; speak only while the screen is visible.
                            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                                audio.speak(CoachMessage("Zapisano ${stats.sessions} sesji, ${stats.completed} ukończonych. Łącznie ${stats.reps} powtórzeń i ${stats.holdSeconds} sekund pozycji. To eksperymentalny licznik.", AudioCue.READY), true)
                            }
                        }
                    }
                    VoiceIntent.PLAN_READ, VoiceIntent.PLAN_APPLY -> {
                        val repository = (context.applicationContext as TrainerApplication).workouts
                        // Without a saved plan, both PLAN_READ and PLAN_APPLY only say that no
                        // plan exists.
                        if (!repository.hasPreferences.value) {
                            audio.speak(CoachMessage("Nie masz jeszcze zapisanego planu.", AudioCue.READY), true)
                        } else {
                            val storedPlan = repository.preferences.value
                            // PLAN_APPLY switches the view model to the stored plan only when no
                            // session is active. Otherwise an explanation is spoken. In every case
                            // the plan description and next day are then read out, including for
                            // PLAN_READ.
                            if (intent == VoiceIntent.PLAN_APPLY && before in setOf(SessionStatus.IDLE, SessionStatus.ABORTED, SessionStatus.COMPLETED)) {
                                vm.usePlan(storedPlan)
                            } else if (intent == VoiceIntent.PLAN_APPLY) {
                                audio.speak(CoachMessage("Zmiana planu jest dostępna po zakończeniu sesji.", AudioCue.READY), true)
                            }
                            audio.speak(CoachMessage("Zapisany plan ${storedPlan.planName}: ${storedPlan.description()}. Najbliższy dzień ${storedPlan.nextDay()}.", AudioCue.READY), true)
                        }
                    }
                    // These intents carry no payload on this path; preference and feedback changes
                    // arrive through the onPreference and onFeedback callbacks. Here they are only
                    // journaled as rejected.
                    VoiceIntent.FEEDBACK_CHANGE -> journal.record("voice", "feedback.rejected.missing_payload")
                    VoiceIntent.PREFERENCE_CHANGE -> journal.record("voice", "preferences.rejected.missing_payload")
                    VoiceIntent.INTERRUPT_SPEECH -> audio.stop("voice_interrupt")
                }
                // rejected repeats the guards of START and RESUME. A RESUME during REST with
                // seconds remaining counts as applied, even though the status stays REST. For
                // example, before PAUSED and RESUME gives command.applied with before and after
                // both recorded.
                val rejected = (intent == VoiceIntent.START && before !in setOf(SessionStatus.IDLE, SessionStatus.ABORTED, SessionStatus.COMPLETED)) || (intent == VoiceIntent.RESUME && before !in setOf(SessionStatus.PAUSED, SessionStatus.REST))
                // The entry also stores the repetition count read after the command ran, as a
                // string.
                journal.record("voice", if (rejected) "command.state_rejected" else "command.applied", mapOf("intent" to intent.name, "before" to before.name, "after" to vm.session.status.name, "count" to vm.repetitions.count.toString()))
            } }
            // Free questions, preference commands and feedback go to the remembered helper
            // lambdas, and every other recognized intent goes to handleVoiceIntent.
            VoiceControl(audio = audio, terminal = sessionEnded, onQuestion = askCoach, onPreference = changePreference, onFeedback = saveFeedback, onCommand = handleVoiceIntent)
            DiagnosticsView(vm = vm, chat = chat, audio = audio)
            if (!inSession.value) {
                // Opening a session only records the tap and flips inSession. Camera setup starts
                // later, from the cockpit or from a START voice command.
                val openSession = remember(journal, inSession) { {
                    journal.record("user", "session.open")
                    inSession.value = true
                } }
                val testSpeech = remember(journal, audio) { {
                    journal.record("user", "speech.test")
                    // The test message is spoken with the READY cue and needs no session, so it
                    // can be used to check the voice before training.
                    audio.speak(CoachMessage("To test głosu trenera. Będę czytać instrukcje i informować o widoczności sylwetki. Polecenia głosowe włączysz osobnym przyciskiem.", AudioCue.READY), true)
                } }
                MainDashboardView(vm = vm, audio = audio, chat = chat, onOpenSession = openSession, onTestSpeech = testSpeech, onAskCoach = askCoach)
            } else {
                // Home stops the session and returns to the dashboard. The chat and audio are
                // silenced and the tap journaled before vm.stop, and inSession is cleared last.
                val home = remember(chat, audio, journal, vm, inSession) { {
                    chat.cancel("home")
                    audio.stop()
                    journal.record("user", "home")
                    vm.stop()
                    inSession.value = false
                } }
                val startCamera = remember(chat, focus, permissionDenied, vm, wifiEndpoint, audio, context, launcher) { { trainerStartCameraSetup(chat = chat, focus = focus, vm = vm, wifiEndpoint = wifiEndpoint, audio = audio, launcher = launcher, permissionDenied = permissionDenied, context = context) } }
                // The permission is checked on every recomposition, so the cockpit reflects a
                // permission granted or revoked outside the app.
                val cameraGranted = trainerHasCameraPermission(context)
                if (permissionDenied.value) Text("Brak zgody na kamerę. Aplikacja nie uruchomi podglądu.")
                // Each edit of the address updates wifiUrl and writes the new value to the
                // journal.
                WorkoutCockpitView(vm = vm, audio = audio, chat = chat, wifiUrl = wifiUrl.value, onWifiUrlChange = remember(wifiUrl, journal) { { it: String -> wifiUrl.value = it
                    journal.record("user", "camera.wifi.address.changed", mapOf("value" to it))
                } }, cameraGranted = cameraGranted, onRequestCamera = startCamera, onCloseSession = home, askCoach = askCoach)
            }
        } 
    } 
}
