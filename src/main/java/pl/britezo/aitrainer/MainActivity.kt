package pl.britezo.aitrainer

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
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
import pl.britezo.aitrainer.audio.VisibilityGuidance
import pl.britezo.aitrainer.training.GeometryStatus
import pl.britezo.aitrainer.vision.CameraInput
import pl.britezo.aitrainer.vision.CameraXCatalog
import pl.britezo.aitrainer.vision.LocalCameraEndpoint

/**
 * Main screen: camera session, spoken coaching and voice commands.
 */
@Composable
fun TrainerApp(vm: TrainerViewModel) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Assumes the application class is TrainerApplication. Any other class throws
    // ClassCastException here.
    val appContainer = context.applicationContext as pl.britezo.aitrainer.TrainerApplication
    val journal = appContainer.journal
    val journalFailure = journal.failure.collectAsState()
    val historyFailure = appContainer.workouts.failure.collectAsState()
    val preferences = appContainer.workouts.preferences.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val audio = remember { OfflineCoachAudio(context, journal) }
    val chatController = remember { pl.britezo.aitrainer.ai.ChatController(context, journal) }

    fun changePreference(command: PreferenceCommand) {
        val altersPlan = command.field in setOf("sets", "reps", "rest", "exercise", "duration")
        // Plan fields such as sets, reps, rest, exercise and duration can only change when the
        // status is IDLE, ABORTED or COMPLETED. Any other status, including PAUSED and REST,
        // rejects them. Fields outside this set, like style or rate, are applied at any time.
        if (altersPlan && vm.session.status !in setOf(SessionStatus.IDLE, SessionStatus.ABORTED, SessionStatus.COMPLETED)) {
            journal.record("voice", "preferences.rejected.session_active", mapOf("field" to command.field))
            audio.speak(CoachMessage("Parametry planu zmienisz po zakończeniu sesji.", AudioCue.READY), true)
        } else {
            // Ongoing chat and speech are stopped first, so the confirmation is not queued behind
            // older output.
            chatController.cancel("preference_command")
            audio.stop("preference_command")
            journal.record(
                "user", "preferences.voice.requested",
                mapOf("field" to command.field, "value" to command.value)
            )
            appContainer.workouts.changePreferences(command.field, { command.apply(it) }) {
                // The save callback may run after the screen has stopped, so the confirmation is
                // spoken only while the lifecycle is at least STARTED.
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

    fun saveFeedback(command: FeedbackCommand) {
        chatController.cancel("feedback_command")
        audio.stop("feedback_command")
        val id = vm.trainingId
        journal.record(
            "user", "feedback.voice.requested",
            mapOf(
                "trainingId" to (id ?: "none"),
                "effort" to (command.effort?.toString() ?: "unchanged"),
                "pain" to (command.pain?.toString() ?: "unchanged")
            )
        )
        // Feedback is saved only for this run's trainingId, and only once that session is ABORTED
        // or COMPLETED. Everything else falls through to the rejection below.
        if (id != null && vm.session.status in setOf(SessionStatus.ABORTED, SessionStatus.COMPLETED)) {
            appContainer.workouts.changeFeedback(id, { command.apply(it) }) { saved ->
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
            return
        }
        // A pain report pauses the session before it is rejected, so training stops even though
        // nothing is saved.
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

    fun askCoach(question: String) {
        // Chat is refused whenever isObserving holds for the current status. Other requests then
        // also need the model file to exist.
        if (isObserving(vm.session.status)) {
            journal.record("llm", "request.rejected.session_active")
            audio.speak(
                CoachMessage(
                    "Rozmowa jest dostępna podczas przerwy. W czasie ćwiczeń śledzę licznik i polecenia.",
                    AudioCue.READY
                )
            )
        } else if (!LocalChatModel.file(context).isFile) {
            journal.record("llm", "request.rejected.model_missing")
            audio.speak(
                CoachMessage("Najpierw zaimportuj lokalny model rozmowy na głównym ekranie.", AudioCue.WARNING)
            )
        } else {
            audio.stop("chat_question")
            journal.record("user", "chat.ask", mapOf("question" to question))
            chatController.ask(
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

    LaunchedEffect(preferences.value.rate) { audio.updateRate(preferences.value.rate) }
    // Stopping the app cancels chat. Leaving composition also shuts the controller down, so it
    // cannot be reused after dispose.
    DisposableEffect(chatController, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) chatController.cancel("background")
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); chatController.shutdown() }
    }
    // Any status change cancels an in-flight chat answer, including the run on first composition.
    LaunchedEffect(vm.session.status) { chatController.cancel("session_state_changed") }
    // The warning is spoken each time the failure changes to a non-null value. Returning to null
    // is silent.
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
    // Audio follows the same pattern: it stops on ON_STOP and is shut down when this screen leaves
    // composition.
    DisposableEffect(audio, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) audio.stop("background")
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); audio.shutdown() }
    }
    LaunchedEffect(vm.session.status) {
        // Ticks every 250 ms only while the status is REST. Because the effect is keyed on the
        // status, any status change cancels this loop and starts a new one, so at most one tick
        // loop runs at a time.
        while (vm.session.status == SessionStatus.REST) { vm.tick(); delay(250) }
    }
    LaunchedEffect(vm.restSeconds, vm.session.status) {
        // Keyed on both values, so this speaks once when the countdown reaches 0 during REST. It
        // does not repeat while restSeconds stays at 0.
        if (vm.session.status == SessionStatus.REST && vm.restSeconds == 0)
            audio.speak(
                CoachMessage(
                    "Czas przerwy minął. Jeśli jesteś gotowy, powiedz wznów lub wybierz rozpoczęcie następnej serii. Nie musisz kontynuować.",
                    AudioCue.READY
                ), true
            )
    }
    var inSession by rememberSaveable { mutableStateOf(false) }
    var wifiAddress by rememberSaveable { mutableStateOf("") }
    // The address is re-parsed on every edit. Any parse exception becomes null, which startCamera
    // treats as an invalid address.
    val wifiEndpoint = remember(wifiAddress) {
        runCatching { LocalCameraEndpoint.parse(wifiAddress) }.getOrNull()
    }
    var permissionDenied by rememberSaveable { mutableStateOf(false) }
    val visibilityGuidance = remember(vm.session.status, vm.cameraInput) {
        VisibilityGuidance()
    }
    LaunchedEffect(inSession, vm.geometry.status) {
        if (inSession && vm.session.status == SessionStatus.CALIBRATING) {
            // This `when` covers every GeometryStatus, so adding a new status forces a decision
            // here.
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
            // With talk set to "Mniej", only the three problem statuses are announced. Routine
            // calibration prompts are skipped. READY and NO_POSE produce no message at all.
            if (message != null && (preferences.value.talk != "Mniej" ||
                    vm.geometry.status in setOf(
                        GeometryStatus.UNSUPPORTED_VIEW,
                        GeometryStatus.INVALID_GEOMETRY,
                        GeometryStatus.CAMERA_MOVED
                    ))
            ) {
                // Give the speech channel up to ten seconds to become free.
                repeat(40) { if (!audio.canSpeakFeedback) delay(250) }
                // Re-checks after the wait because the loop above ends after forty polls even if
                // the channel is still busy, and the screen may have stopped during those ten
                // seconds.
                if (audio.canSpeakFeedback && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    audio.speak(CoachMessage(message, AudioCue.READY))
                }
            }
        }
    }
    LaunchedEffect(inSession, vm.session.status) {
        if (inSession && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            // Every status has a spoken message, so each transition is announced while in session
            // and started.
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
    // Keyed on the count, and a count of 0 is never spoken. The branches are checked in order: a
    // timed exercise always says seconds, and "Mniej" always gives the bare number. "Więcej"
    // speaks the long summary only on multiples of 5, for example 5, 10 and 15. Other counts under
    // "Więcej" fall through to the style lines.
    LaunchedEffect(vm.repetitions.count) {
        if (inSession && preferences.value.countAloud && vm.session.status == SessionStatus.ACTIVE &&
            vm.repetitions.count > 0
        ) {
            val count = vm.repetitions.count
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
    LaunchedEffect(vm.latestFormObservation) {
        val obs = vm.latestFormObservation
        // A form cue is spoken only if the feedback channel is free at that moment. Otherwise it
        // is dropped, not queued.
        if (inSession && obs != null && preferences.value.talk != "Mniej" &&
            vm.session.status == SessionStatus.ACTIVE && audio.canSpeakFeedback &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        ) {
            // Observations with priority 75 or more use the warning cue, so 74 still gets READY.
            audio.speak(CoachMessage(obs.cue, if (obs.priority >= 75) AudioCue.WARNING else AudioCue.READY))
        }
    }
    LaunchedEffect(vm.classifierProposal) {
        val prop = vm.classifierProposal
        if (inSession && prop != null && vm.session.status == SessionStatus.CALIBRATING &&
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

    fun cameraGranted(): Boolean =
        context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        journal.record("permission", "camera.result", mapOf("granted" to granted.toString()))
        // The denial flag drives the text under the picker. A grant starts the session directly.
        permissionDenied = !granted
        if (granted) vm.start(allowAutoOpen = true)
        else audio.speak(CoachMessage("Brak zgody na kamerę. Podgląd nie został uruchomiony.", AudioCue.WARNING), true)
    }

    fun startCamera() {
        chatController.cancel("camera_start")
        focusManager.clearFocus()
        // Cleared on each attempt, so a message about an earlier denial does not stay on screen.
        permissionDenied = false
        // The Wi-Fi source needs no camera permission, only a parsed endpoint.
        if (vm.cameraInput == CameraInput.WIFI) {
            if (wifiEndpoint != null) {
                vm.start(allowAutoOpen = true)
            } else {
                audio.speak(
                    CoachMessage("Podaj poprawny lokalny adres IPv4 strumienia HTTP MJPEG.", AudioCue.WARNING),
                    true
                )
            }
        } else if (cameraGranted()) {
            vm.start(allowAutoOpen = true)
        } else permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Back is intercepted only during a session. It stops everything and returns to the picker,
    // without leaving the screen.
    BackHandler(enabled = inSession) {
        chatController.cancel("back")
        audio.stop()
        journal.record("user", "back")
        vm.stop()
        inSession = false
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)) {
            historyFailure.value?.let { Text(it) }
            journalFailure.value?.let { Text(it) }

            if (!inSession) {
                CameraPicker(vm, audio)
                if (vm.cameraInput == CameraInput.WIFI) {
                    OutlinedTextField(
                        value = wifiAddress,
                        onValueChange = { wifiAddress = it },
                        label = { Text("Adres strumienia HTTP MJPEG") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                if (permissionDenied) {
                    Text("Brak zgody na kamerę. Aplikacja nie uruchomi podglądu.")
                }
                Button({ inSession = true; startCamera() }, Modifier.fillMaxWidth()) {
                    Text("Rozpocznij eksperymentalny licznik")
                }
            } else {
                OutlinedButton(
                    { chatController.cancel("pause"); vm.pause() }, Modifier.fillMaxWidth(),
                    enabled = vm.session.status == SessionStatus.ACTIVE
                ) { Text("Wstrzymaj i zostaw telefon") }
                OutlinedButton({ chatController.cancel("stop"); vm.stop(); inSession = false }, Modifier.fillMaxWidth()) {
                    Text("Zatrzymaj")
                }
            }
            pl.britezo.aitrainer.ui.VoiceCommandControls(
                audio,
                onPreference = { changePreference(it) },
                onFeedback = { saveFeedback(it) },
                onQuestion = { askCoach(it) }
            )
        }
    }
}

@Composable
fun CameraPicker(vm: TrainerViewModel, audio: CoachAudio) {
    val context = LocalContext.current
    val journal = (context.applicationContext as TrainerApplication).journal
    val catalog = remember { CameraXCatalog(context) }
    val scope = rememberCoroutineScope()
    // Null means the catalog has not loaded yet. A failed refresh keeps the previous value.
    var available by remember { mutableStateOf<Set<CameraInput>?>(null) }

    suspend fun refresh(speak: Boolean) {
        journal.record("camera", "catalog.requested")
        // A failure is logged only by exception type, and it leaves the source list unchanged.
        runCatching { catalog.available() }
            .onSuccess { sources ->
                available = sources
                journal.record(
                    "camera", "catalog.completed",
                    mapOf("sources" to sources.joinToString { source -> source.name })
                )
                if (speak) {
                    audio.speak(
                        CoachMessage(
                            if (CameraInput.EXTERNAL in sources)
                                "Android udostępnia kamerę zewnętrzną. Możesz wybrać USB i rozpocząć podgląd."
                            else "Android nie udostępnia obecnie kamery zewnętrznej. Podłącz kamerę przez OTG przed uruchomieniem aplikacji. Po późniejszym podłączeniu może być konieczne wymuszenie zatrzymania aplikacji i ponowne otwarcie. Nie każda kamera USB jest obsługiwana przez system tego telefonu.",
                            AudioCue.READY
                        ), true
                    )
                }
            }
            .onFailure { e ->
                journal.record("camera", "catalog.failed", mapOf("type" to e.javaClass.simpleName))
                if (speak) {
                    audio.speak(
                        CoachMessage("Nie można odczytać listy kamer. Spróbuj ponownie.", AudioCue.WARNING),
                        true
                    )
                }
            }
    }

    // The first load is silent. Only the refresh button reports the result by voice.
    LaunchedEffect(Unit) { refresh(false) }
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
    // The missing-camera hint appears only after a successful catalog load without EXTERNAL, never
    // while loading.
    if (available != null && !available!!.contains(CameraInput.EXTERNAL)) {
        Text("Brak kamery zewnętrznej udostępnionej przez Androida. USB/OTG wymaga zgodności telefonu i kamery. Podłącz USB przed uruchomieniem aplikacji; po późniejszym podłączeniu może być konieczne wymuszenie zatrzymania aplikacji i ponowne otwarcie.")
    }
    OutlinedButton(
        onClick = {
            journal.record("user", "camera.catalog.refresh")
            scope.launch { refresh(true) }
        },
        modifier = Modifier.fillMaxWidth()
    ) { Text("Odśwież listę kamer") }
}
