/*
 * Runs the app's single activity and its main coaching screen, and turns spoken commands and
 * session changes into speech and journal entries. MainActivity gets a TrainerViewModel and hands
 * it to TrainerApp. TrainerApp collects the journal, history and preference flows and creates one
 * OfflineCoachAudio and one ChatController per composition. Its LaunchedEffects react to
 * view-model state, such as session status, rep count, geometry status, form observations and
 * classifier proposals, by speaking CoachMessages. Lifecycle observers cancel chat and stop audio
 * on ON_STOP. The internal trainer* helpers get every dependency as a parameter, and the three
 * voice helpers write each request to the journal.
 */
package pl.britezo.aitrainer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.britezo.aitrainer.ai.ChatController
import pl.britezo.aitrainer.ai.LocalChatModel
import pl.britezo.aitrainer.ai.TrainingFacts
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.audio.FeedbackCommand
import pl.britezo.aitrainer.audio.OfflineCoachAudio
import pl.britezo.aitrainer.audio.PreferenceCommand
import pl.britezo.aitrainer.data.TrainerPreferences
import pl.britezo.aitrainer.journal.EncryptedEventJournal
import pl.britezo.aitrainer.training.GeometryStatus
import pl.britezo.aitrainer.vision.CameraInput
import pl.britezo.aitrainer.vision.CameraXCatalog
import pl.britezo.aitrainer.vision.LocalCameraEndpoint

/**
 * The app's only activity: builds TrainerViewModel through AppContainer's factory and shows the
 * main screen.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the application object is not a
        // TrainerApplication.
        val app = application as TrainerApplication
        // A new AppContainer is built on every onCreate, but ViewModelProvider returns the
        // TrainerViewModel it already holds after a configuration change, so the factory is used
        // only when none exists yet.
        val vm = ViewModelProvider(this, AppContainer(app.journal, app.workouts).viewModelFactory)[TrainerViewModel::class.java]
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) { TrainerApp(vm) }
            }
        }
    }
}

/**
 * Applies a spoken preference change. Plan fields are refused while a session is in progress, and
 * other fields are applied at any time. Before applying, the function cancels chat and stops
 * current speech so the confirmation is not talked over.
 */
internal fun trainerChangePreferenceByVoice(
    vm: TrainerViewModel,
    journal: EncryptedEventJournal,
    audio: OfflineCoachAudio,
    chat: ChatController,
    context: Context,
    lifecycle: Lifecycle,
    command: PreferenceCommand,
) {
    val app = context.applicationContext as TrainerApplication
    // Matches the field name exactly. For example, field "rest" gives true and field "rate" gives
    // false.
    val altersPlan = command.field in setOf("sets", "reps", "rest", "exercise", "duration")
    // Any status other than IDLE, ABORTED or COMPLETED counts as in progress, including REST and
    // PAUSED. So changing "sets" during a rest is refused and the user hears that plan parameters
    // change after the session.
    if (altersPlan && vm.session.status !in setOf(SessionStatus.IDLE, SessionStatus.ABORTED, SessionStatus.COMPLETED)) {
        journal.record("voice", "preferences.rejected.session_active", mapOf("field" to command.field))
        audio.speak(CoachMessage("Parametry planu zmienisz po zakończeniu sesji.", AudioCue.READY), true)
    } else {
        chat.cancel("preference_command")
        audio.stop("preference_command")
        journal.record(
            "user", "preferences.voice.requested",
            mapOf("field" to command.field, "value" to command.value)
        )
        // changePreferences gets the field name, a transform built from command.apply and a
        // completion callback. The callback speaks only if the activity is at least STARTED when
        // it runs, so nothing is said after the app has gone to the background.
        app.workouts.changePreferences(command.field, { command.apply(it) }) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                audio.speak(
                    CoachMessage(
                        command.confirmation() + if (altersPlan)
                            " Powiedz użyj planu, aby wybrać zapisane parametry następnej sesji." else "",
                        AudioCue.READY
                    ), true
                )
            }
        }
    }
}

/**
 * Stores spoken effort or pain feedback, but only for this view model's trainingId and only after
 * its session has ended as ABORTED or COMPLETED. Any other state is refused with a spoken warning,
 * and reported pain also pauses the session.
 */
internal fun trainerSaveFeedback(
    chat: ChatController,
    audio: OfflineCoachAudio,
    vm: TrainerViewModel,
    journal: EncryptedEventJournal,
    context: Context,
    lifecycle: Lifecycle,
    command: FeedbackCommand,
) {
    val app = context.applicationContext as TrainerApplication
    chat.cancel("feedback_command")
    audio.stop("feedback_command")
    val id = vm.trainingId
    // The journal map holds strings only, so a missing id is written as "none" and a null effort
    // or pain as "unchanged".
    journal.record(
        "user", "feedback.voice.requested",
        mapOf(
            "trainingId" to (id ?: "none"),
            "effort" to (command.effort?.toString() ?: "unchanged"),
            "pain" to (command.pain?.toString() ?: "unchanged")
        )
    )
    if (id != null && vm.session.status in setOf(SessionStatus.ABORTED, SessionStatus.COMPLETED)) {
        // The callback's saved flag picks both the text and the cue: READY for a confirmed save,
        // WARNING otherwise.
        app.workouts.changeFeedback(id, { command.apply(it) }) { saved ->
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                audio.speak(
                    CoachMessage(
                        if (saved) "Odpowiedź zapisana dla zakończonej sesji."
                        else "Nie potwierdzono zapisu odpowiedzi.",
                        if (saved) AudioCue.READY else AudioCue.WARNING
                    ), true
                )
            }
        }
        // Returning here keeps the rejection path below from running once a save has been handed
        // to the workouts store.
        return
    }
    // Only pain == true pauses the session, and it does so before the warning is spoken. A false
    // or null pain just gets the rejection message.
    if (command.pain == true) vm.pause()
    journal.record("feedback", "voice.rejected", mapOf("reason" to "no_terminal_session"))
    audio.speak(
        CoachMessage(
            if (command.pain == true)
                "Przerwij ćwiczenia przy bólu. Odpowiedź zapiszesz po zakończeniu sesji."
            else "Ocena głosowa dotyczy zakończonej sesji tego uruchomienia. Starszą sesję wybierz w historii.",
            AudioCue.WARNING
        ), true
    )
}

/**
 * Sends a question to the local chat model. There are three outcomes: refused while the session
 * status is observing, refused when no model file is present, or asked with a snapshot of the
 * current training.
 */
internal fun trainerAskCoach(
    vm: TrainerViewModel,
    journal: EncryptedEventJournal,
    audio: OfflineCoachAudio,
    context: Context,
    chat: ChatController,
    preferences: State<TrainerPreferences>,
    question: String,
) {
    // The refusal tells the user that conversation is available during a break, while during
    // exercise the coach tracks the counter and commands.
    if (vm.session.status.isObserving()) {
        journal.record("llm", "request.rejected.session_active")
        audio.speak(
            CoachMessage(
                "Rozmowa jest dostępna podczas przerwy. W czasie ćwiczeń śledzę licznik i polecenia.",
                AudioCue.READY
            )
        )
    } else if (!LocalChatModel.file(context).isFile) {
        // isFile is false both for an absent path and for a directory, so either case asks the
        // user to import the model first.
        journal.record("llm", "request.rejected.model_missing")
        audio.speak(
            CoachMessage("Najpierw zaimportuj lokalny model rozmowy na głównym ekranie.", AudioCue.WARNING)
        )
    } else {
        // Current speech is stopped before asking, so the answer is not queued behind an earlier
        // announcement.
        audio.stop("chat_question")
        journal.record("user", "chat.ask", mapOf("question" to question))
        // TrainingFacts is a snapshot taken at call time. The goal is reps per set times planned
        // sets, so 10 reps and 3 sets give 30.
        chat.ask(
            question,
            TrainingFacts(
                vm.session.status.name,
                vm.totalReps,
                vm.repetitions.target * vm.plannedSets,
                vm.geometry.status.name,
                preferences.value.style,
                vm.exercise.name,
                vm.exercise.countUnit
            )
        )
    }
}

/**
 * Checked just before starting a device camera. A false result makes trainerStartCameraSetup ask
 * for the permission instead.
 */
internal fun trainerHasCameraPermission(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Starts the camera session for the selected input. WIFI needs a parsed endpoint but no
 * permission. Other inputs need the CAMERA permission; if it is not yet granted, the launcher
 * requests it and TrainerApp's result callback starts the session.
 */
internal fun trainerStartCameraSetup(
    chat: ChatController,
    focus: FocusManager,
    vm: TrainerViewModel,
    wifiEndpoint: LocalCameraEndpoint?,
    audio: OfflineCoachAudio,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    permissionDenied: MutableState<Boolean>,
    context: Context,
) {
    chat.cancel("camera_start")
    focus.clearFocus()
    // Clears an earlier denial first, so stale denial text is not shown while a new attempt runs.
    permissionDenied.value = false
    if (vm.cameraInput == CameraInput.WIFI) {
        if (wifiEndpoint != null) {
            // With WIFI selected, a null endpoint means the typed address failed to parse, and the
            // user is asked for a valid local IPv4 MJPEG address instead.
            vm.start(true)
        } else {
            audio.speak(
                CoachMessage("Podaj poprawny lokalny adres IPv4 strumienia HTTP MJPEG.", AudioCue.WARNING),
                true
            )
        }
    } else if (trainerHasCameraPermission(context)) {
        vm.start(true)
    } else launcher.launch(Manifest.permission.CAMERA)
}

/**
 * Main screen: camera session, spoken coaching and voice commands. This function holds the state
 * and the effects; the layout is TrainerApp(...) in TrainerAppContent.kt.
 */
@Composable
fun TrainerApp(vm: TrainerViewModel) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val app = context.applicationContext as TrainerApplication
    val journal = app.journal
    val journalFailure = journal.failure.collectAsState()
    val historyFailure = app.workouts.failure.collectAsState()
    val preferences = app.workouts.preferences.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // remember without keys keeps one audio and one chat instance for as long as TrainerApp stays
    // in composition. The DisposableEffects below close them.
    val audio = remember { OfflineCoachAudio(context, journal) }
    val chatController = remember { ChatController(context, journal) }

    // Re-runs whenever the preferred speech rate changes, including the first composition.
    LaunchedEffect(preferences.value.rate) { audio.updateRate(preferences.value.rate) }
    // On ON_STOP only the running chat is cancelled. onDispose removes the observer and closes the
    // controller when the effect leaves composition.
    DisposableEffect(chatController, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) chatController.cancel("background")
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); chatController.close() }
    }
    // Any change of session status cancels a chat answer still being generated.
    LaunchedEffect(vm.session.status) { chatController.cancel("session_state_changed") }
    // Keyed on the failure value, so the warning is spoken once per new non-null failure.
    // Recomposing with the same failure does not repeat it.
    LaunchedEffect(historyFailure.value) {
        if (historyFailure.value != null) audio.speak(
            CoachMessage("Wystąpił błąd historii. Nie potwierdzono kompletnego zapisu treningu.", AudioCue.WARNING),
            true
        )
    }
    LaunchedEffect(journalFailure.value) {
        if (journalFailure.value != null) audio.speak(
            CoachMessage("Wystąpił błąd dziennika. Nie potwierdzono kompletnego eksportu.", AudioCue.WARNING),
            true
        )
    }
    // Mirrors the chat observer: speech stops when the app is stopped, and the audio object is
    // closed on dispose.
    DisposableEffect(audio, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) audio.stop("background")
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); audio.close() }
    }
    // Drives the rest countdown by calling tick every 250 ms while the status is REST. A status
    // change restarts the effect, and the loop ends on its next check once REST is over.
    LaunchedEffect(vm.session.status) {
        while (vm.session.status == SessionStatus.REST) { vm.tick(); delay(250) }
    }
    // Speaks the end-of-rest message once restSeconds reaches 0 during REST, because both keys
    // must change before it runs again.
    LaunchedEffect(vm.restSeconds, vm.session.status) {
        if (vm.session.status == SessionStatus.REST && vm.restSeconds == 0)
            audio.speak(
                CoachMessage(
                    "Czas przerwy minął. Jeśli jesteś gotowy, powiedz wznów lub wybierz rozpoczęcie następnej serii. Nie musisz kontynuować.",
                    AudioCue.READY
                ), true
            )
    }
    // rememberSaveable keeps these values across configuration changes, unlike the remember calls
    // above.
    val inSession = rememberSaveable { mutableStateOf(false) }
    val wifiAddress = rememberSaveable { mutableStateOf("") }
    // The address is re-parsed only when its text changes. Any exception from parse becomes null,
    // and trainerStartCameraSetup treats null as an invalid address.
    val wifiEndpoint = remember(wifiAddress.value) {
        runCatching { LocalCameraEndpoint.parse(wifiAddress.value) }.getOrNull()
    }
    val permissionDenied = rememberSaveable { mutableStateOf(false) }
    // Readings of the BLE heart-rate sensor go to the view model, which shows them in the cockpit.
    val heartRate = app.heartRateSensor.currentReading?.bpm
    // A null bpm is passed on as well, so the view model also learns when no reading is available.
    LaunchedEffect(heartRate) { vm.updateHeartRate(heartRate) }
    // Calibration prompts are spoken only while in session and CALIBRATING. The talk setting
    // "Mniej" silences the guide and calibrating hints, but never the three problem states
    // UNSUPPORTED_VIEW, INVALID_GEOMETRY and CAMERA_MOVED.
    LaunchedEffect(inSession.value, vm.geometry.status) {
        if (inSession.value && vm.session.status == SessionStatus.CALIBRATING) {
            val message = when (vm.geometry.status) {
                GeometryStatus.UNSUPPORTED_VIEW ->
                    "Nie mogę potwierdzić ujęcia: ${vm.exercise.view}. ${vm.exercise.guide}"
                GeometryStatus.INVALID_GEOMETRY -> "Punkty sylwetki są niepewne. Sprawdź ustawienie kamery."
                GeometryStatus.CAMERA_MOVED -> "Położenie sylwetki lub kamery zmieniło się. Powtórzę kalibrację."
                GeometryStatus.CALIBRATING, GeometryStatus.STAND_STILL ->
                    "${vm.exercise.guide} Kalibruję pozycję początkową."
                GeometryStatus.READY -> null
                GeometryStatus.NO_POSE -> null
            }
            if (message != null && (preferences.value.talk != "Mniej" ||
                    vm.geometry.status in setOf(
                        GeometryStatus.UNSUPPORTED_VIEW,
                        GeometryStatus.INVALID_GEOMETRY,
                        GeometryStatus.CAMERA_MOVED
                    ))
            ) {
                // Give the speech channel up to ten seconds to become free.
                repeat(40) { if (!audio.canSpeakFeedback) delay(250) }
                // The channel is checked again after the wait, because the loop can end with it
                // still busy. In that case the prompt is dropped, not queued.
                if (audio.canSpeakFeedback && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    audio.speak(CoachMessage(message, AudioCue.READY))
                }
            }
        }
    }
    // Announces every status transition while in session. The when is an expression over all seven
    // SessionStatus values, so a new status will not compile until it gets a message here.
    LaunchedEffect(inSession.value, vm.session.status) {
        if (inSession.value && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            val message = when (vm.session.status) {
                SessionStatus.IDLE -> CoachMessage(
                    "Wybierz kamerę i naciśnij rozpocznij, zanim odejdziesz od telefonu. Będę mówić, czy widzę całą sylwetkę. Polecenia głosowe włączysz osobnym przyciskiem.",
                    AudioCue.READY
                )
                SessionStatus.CALIBRATING -> CoachMessage(
                    "Kalibruję ćwiczenie ${vm.exercise.name}. ${vm.exercise.guide} Poczekaj na potwierdzenie. Pomiar eksperymentalny.",
                    AudioCue.READY
                )
                SessionStatus.ACTIVE -> CoachMessage(
                    "Kalibracja zakończona. Licznik eksperymentalny gotowy. Jeśli chcesz, zacznij w swoim tempie. Przy bólu lub złym samopoczuciu zatrzymaj trening.",
                    AudioCue.READY
                )
                // The rest message reads currentSet, totalReps and restSeconds when the status
                // changes, so it reports the full rest length before any tick.
                SessionStatus.REST -> CoachMessage(
                    "Seria ${vm.currentSet} zakończona. Zapisano ${vm.totalReps} ${vm.exercise.countUnit} łącznie. Kamera wyłączona. Przerwa ${vm.restSeconds} sekund; następną serię rozpoczniesz samodzielnie.",
                    AudioCue.READY
                )
                SessionStatus.COMPLETED -> CoachMessage(
                    "Zapisano ${vm.totalReps} ${vm.exercise.countUnit}. Cel sesji osiągnięty. Po sesji możesz ponownie włączyć mikrofon i powiedzieć zapisz wysiłek siedem lub zapisz brak bólu po sesji. Kamera została wyłączona. To wynik eksperymentalnego licznika.",
                    AudioCue.STOP
                )
                SessionStatus.PAUSED -> CoachMessage("Sesja wstrzymana. Kamera została wyłączona.", AudioCue.STOP)
                SessionStatus.ABORTED -> CoachMessage("Sesja zatrzymana. Kamera została wyłączona.", AudioCue.STOP)
            }
            audio.speak(message, true)
        }
    }
    // Keyed on count only, so preferences are read when the count changes. Counting is spoken only
    // when counting aloud is on, the session is ACTIVE and the count is positive.
    LaunchedEffect(vm.repetitions.count) {
        if (inSession.value && preferences.value.countAloud && vm.session.status == SessionStatus.ACTIVE &&
            vm.repetitions.count > 0
        ) {
            val count = vm.repetitions.count
            // Branch order decides the text. A timed exercise always says "N sekund". "Mniej" says
            // the bare number. "Więcej" gives a summary only on multiples of 5, so a count of 10
            // gets the summary while 7 falls through to the style branches.
            val text = when {
                vm.exercise.timed -> "$count sekund"
                preferences.value.talk == "Mniej" -> count.toString()
                preferences.value.talk == "Więcej" && count % 5 == 0 ->
                    "Zapisano $count z ${vm.repetitions.target} ${vm.exercise.countUnit} tej serii. Łącznie ${vm.totalReps}. To pomiar eksperymentalny."
                preferences.value.style == "Techniczny" -> "Licznik: $count."
                preferences.value.style == "Motywujący" -> "Kolejne powtórzenie zapisane. Licznik: $count."
                preferences.value.style == "Wymagający" ->
                    "Zapisano $count. Utrzymuj własne tempo; przy bólu przerwij."
                else -> count.toString()
            }
            audio.speak(CoachMessage(text, AudioCue.READY), true)
        }
    }
    // A form cue is spoken only when the channel is free. A busy channel skips it, and the effect
    // runs again only when a different observation object arrives.
    LaunchedEffect(vm.latestFormObservation) {
        val obs = vm.latestFormObservation
        if (inSession.value && obs != null && preferences.value.talk != "Mniej" &&
            vm.session.status == SessionStatus.ACTIVE && audio.canSpeakFeedback &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            // A priority of 75 or more plays the WARNING cue, so 80 warns and 74 plays READY.
            audio.speak(CoachMessage(obs.cue, if (obs.priority >= 75) AudioCue.WARNING else AudioCue.READY))
        }
    }
    // A detected exercise is offered only during CALIBRATING. The spoken text asks the user to
    // confirm it by voice or with the button.
    LaunchedEffect(vm.classifierProposal) {
        val prop = vm.classifierProposal
        if (inSession.value && prop != null && vm.session.status == SessionStatus.CALIBRATING &&
            audio.canSpeakFeedback && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            audio.speak(
                CoachMessage(
                    "Wykryto ćwiczenie ${prop.name}. Powiedz potwierdź ćwiczenie lub wybierz przycisk, aby przełączyć.",
                    AudioCue.READY
                )
            )
        }
    }

    // The result callback records the outcome. On a grant it starts the session, and on a denial
    // it sets the flag and speaks a warning.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        journal.record("permission", "camera.result", mapOf("granted" to granted.toString()))
        // The denial flag drives the text above the cockpit. A grant starts the session directly.
        permissionDenied.value = !granted
        if (granted) vm.start(granted)
        else audio.speak(CoachMessage("Brak zgody na kamerę. Podgląd nie został uruchomiony.", AudioCue.WARNING), true)
    }

    // Back is intercepted only during a session. It stops everything and returns to the main
    // screen, without leaving the app.
    BackHandler(enabled = inSession.value) {
        // Chat and audio are stopped before vm.stop, so no ongoing answer or message outlasts the
        // session.
        chatController.cancel("back")
        audio.stop()
        journal.record("user", "back")
        vm.stop()
        // Setting inSession to false also disables this handler, so the next back press goes to
        // the system.
        inSession.value = false
    }
    // Hands all state holders to the layout overload. It gets the MutableState objects themselves,
    // so it can change inSession, the Wi-Fi address and the denial flag.
    TrainerApp(
        chat = chatController,
        audio = audio,
        journal = journal,
        historyFailure = historyFailure,
        journalFailure = journalFailure,
        inSession = inSession,
        vm = vm,
        context = context,
        preferences = preferences,
        lifecycle = lifecycle,
        focus = focusManager,
        permissionDenied = permissionDenied,
        wifiEndpoint = wifiEndpoint,
        launcher = permissionLauncher,
        wifiUrl = wifiAddress,
    )
}

/**
 * Shows one button per CameraInput entry, even when the catalog does not report that source.
 * Pressing one records the choice, selects the source on the view model and speaks a confirmation.
 * The catalog is queried once without announcement when the picker first appears, and again when
 * the refresh button is pressed.
 */
@Composable
fun CameraPicker(vm: TrainerViewModel, audio: CoachAudio) {
    val context = LocalContext.current
    val journal = (context.applicationContext as TrainerApplication).journal
    val catalog = remember { CameraXCatalog(context) }
    val scope = rememberCoroutineScope()
    // null means the catalog has not answered yet.
    val available = remember { mutableStateOf<Set<CameraInput>?>(null) }

    // Keyed on Unit, so it runs once each time the picker enters composition, with announce set to
    // false.
    LaunchedEffect(Unit) { cameraPickerRefresh(journal, catalog, audio, available, announce = false) }
    Text("Źródło obrazu: ${vm.cameraInput.label}")
    CameraInput.entries.forEach { source ->
        OutlinedButton(
            onClick = {
                journal.record("user", "camera.select", mapOf("source" to source.name))
                vm.selectCamera(source)
                audio.speak(
                    CoachMessage(
                        "Wybrane źródło: ${source.label}. Rozpocznij podgląd, zanim odejdziesz od telefonu.",
                        AudioCue.READY
                    ), true
                )
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(source.label) }
    }
    // The null check comes first, so the external-camera hint stays hidden until the first catalog
    // result. It then appears only if EXTERNAL is missing.
    if (available.value != null && !available.value!!.contains(CameraInput.EXTERNAL)) {
        Text("Brak kamery zewnętrznej udostępnionej przez Androida. USB/OTG wymaga zgodności telefonu i kamery. Podłącz USB przed uruchomieniem aplikacji; po późniejszym podłączeniu może być konieczne wymuszenie zatrzymania aplikacji i ponowne otwarcie.")
    }
    // The refresh runs in the picker's coroutine scope, so it is cancelled if the picker leaves
    // composition before it finishes.
    OutlinedButton(
        onClick = {
            journal.record("user", "camera.catalog.refresh")
            scope.launch { refreshCameraPicker(journal, catalog, audio, available) }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Odśwież listę kamer") }
}
