/*
 * Renders the live workout screen from the state held in TrainerViewModel, and sends user actions
 * back to it. Which panels appear depends on `vm.session.status`: setup controls while idle or
 * finished, the camera feed and geometry while observing, chat during pauses and rests, and a
 * report once the session is completed. Each pose from the camera or Wi-Fi view goes to
 * `vm.observePose`. Full-body visibility reports pass through one VisibilityGuidance instance,
 * which may return a message for OfflineCoachAudio to speak. Wi-Fi URL text, camera permission and
 * session closing are owned by the caller and passed in as values and callbacks.
 */
package pl.britezo.aitrainer

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pl.britezo.aitrainer.ai.ChatController
import pl.britezo.aitrainer.ai.ChatPanel
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.audio.OfflineCoachAudio
import pl.britezo.aitrainer.audio.VisibilityGuidance
import pl.britezo.aitrainer.training.GeometryStatus
import pl.britezo.aitrainer.training.SquatPhase
import pl.britezo.aitrainer.vision.CameraInput
import pl.britezo.aitrainer.vision.CameraPoseView
import pl.britezo.aitrainer.vision.LocalCameraEndpoint
import pl.britezo.aitrainer.vision.WifiPoseView

/**
 * `wifiUrl` is hoisted state: the field shows it, and edits only reach the caller through
 * `onWifiUrlChange`. `cameraGranted` is combined with `needsCameraPermission` wherever the view
 * model needs to know whether the camera may be used.
 */
@Composable
fun WorkoutCockpitView(
    vm: TrainerViewModel,
    audio: OfflineCoachAudio,
    chat: ChatController,
    wifiUrl: String,
    onWifiUrlChange: (String) -> Unit,
    cameraGranted: Boolean,
    onRequestCamera: () -> Unit,
    onCloseSession: () -> Unit,
    askCoach: (String) -> Unit
) {
    val wifiEndpoint = remember(wifiUrl) { runCatching { LocalCameraEndpoint.parse(wifiUrl) }.getOrNull() }
    // A new guidance object is made whenever the session status or camera input changes. Anything
    // it has tracked under the previous status or input is therefore dropped.
    val guidance = remember(vm.session.status, vm.cameraInput) { VisibilityGuidance() }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Top HUD panel
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Sesja: ${vm.exercise.name}", style = MaterialTheme.typography.titleLarge)
                    // Only ACTIVE, REST and COMPLETED get their own colour; PAUSED, ABORTED and
                    // any other status fall to `surfaceVariant`.
                    Badge(containerColor = when (vm.session.status) {
                        SessionStatus.ACTIVE -> MaterialTheme.colorScheme.primary
                        SessionStatus.REST -> MaterialTheme.colorScheme.tertiary
                        SessionStatus.COMPLETED -> MaterialTheme.colorScheme.secondary
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }) {
                        // Every status not listed, for example IDLE, is shown with the calibration
                        // label.
                        Text(when (vm.session.status) {
                            SessionStatus.ACTIVE -> "W TRAKCIE"
                            SessionStatus.REST -> "PRZERWA"
                            SessionStatus.PAUSED -> "PAUZA"
                            SessionStatus.COMPLETED -> "UKOŃCZONO"
                            SessionStatus.ABORTED -> "PRZERWANO"
                            else -> "KALIBRACJA"
                        })
                    }
                }

                // The `when` has no `else`, so it lists every SquatPhase, and adding a phase
                // requires a label here. The label is used twice below, in the phase card and in
                // the "Faza ruchu" line.
                val phaseLabel = when (vm.repetitions.phase) {
                    SquatPhase.WAITING_FOR_REFERENCE -> "oczekiwanie na pozycję startową"
                    SquatPhase.READY -> "gotowy do ruchu"
                    SquatPhase.DESCENDING -> "ruch w dół"
                    SquatPhase.BOTTOM -> "pozycja docelowa"
                    SquatPhase.ASCENDING -> "powrót w górę"
                    SquatPhase.COMPLETED -> "powtórzenie zaliczone"
                    SquatPhase.GOAL_REACHED -> "cel serii osiągnięty"
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each card in the row has weight 1f. Two cards split the width in half, and
                    // when the heart-rate card appears all three take a third each.
                    Card(modifier = Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text("SERIA", style = MaterialTheme.typography.labelSmall)
                            // Shows the current set against the planned sets, with the rep count
                            // against the target for this set underneath.
                            Text("${vm.currentSet} / ${vm.plannedSets}", style = MaterialTheme.typography.headlineMedium)
                            Text("POWT: ${vm.repetitions.count} / ${vm.repetitions.target}", style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    Card(modifier = Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text("FAZA / ECCENTRIC", style = MaterialTheme.typography.labelSmall)
                            Text(phaseLabel, style = MaterialTheme.typography.titleMedium)
                            // Shows a dash when no heart-rate reading is available. The separate
                            // pulse card below appears only when there is a reading.
                            Text("♥ ${vm.liveHeartRateBpm ?: "—"}", style = MaterialTheme.typography.titleMedium)
                        }
                    }

                    // This card is present only while `liveHeartRateBpm` is non-null, which
                    // changes the row from two cards to three.
                    vm.liveHeartRateBpm?.let { bpm ->
                        Card(modifier = Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                Text("PULS ♥", style = MaterialTheme.typography.labelSmall)
                                Text("$bpm BPM", style = MaterialTheme.typography.headlineMedium)
                                Text("THORACIC INTEGRATED", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }

                // The countdown and the next-set button appear only during REST.
                if (vm.session.status == SessionStatus.REST) {
                    Text("Pozostały czas przerwy: ${vm.restSeconds} s", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                    // The button stays disabled until `restSeconds` reaches exactly 0. The value
                    // passed to `nextSet` is true when this input needs no camera permission, or
                    // when permission has been granted.
                    Button(
                        onClick = { vm.nextSet(!vm.cameraInput.needsCameraPermission || cameraGranted) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = vm.restSeconds == 0
                    ) {
                        Text("NASTĘPNA SERIA")
                    }
                }

                Text("Faza ruchu: $phaseLabel", style = MaterialTheme.typography.bodyMedium)

                // There is no `lastRep` until the first repetition is recorded. The measurement
                // text comes from the exercise itself, using the rep's knee and hip ranges.
                vm.repetitions.lastRep?.let { lastRep ->
                    Text("Ostatnie powtórzenie: ${vm.exercise.measurements(lastRep.kneeRange, lastRep.hipRange)} • czas: ${lastRep.totalMs} ms", style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Real-time form correction
        vm.latestFormObservation?.let { obs ->
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                // The card is shown only while `latestFormObservation` is non-null, and it
                // displays that observation's cue text.
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Korekta Techniki Na Żywo (Stage 9)", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onErrorContainer)
                    Text(obs.cue, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
        }

        // Exercise autoclassification panel
        vm.classifierProposal?.let { proposal ->
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Confidence is treated as a fraction and truncated to a whole percent, so
                    // 0.876 is shown as 87%.
                    Text("Wykryto ćwiczenie (Stage 14): ${proposal.name} (${(proposal.confidence * 100).toInt()}%)", style = MaterialTheme.typography.titleMedium)
                    Text(proposal.reasoning, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The view model is switched to the proposed exercise first, and then the
                        // switch is announced. The announcement is passed with `interrupt = true`.
                        Button(onClick = {
                            vm.confirmClassifiedExercise()
                            audio.speak(CoachMessage("Przełączono na ${proposal.name}.", AudioCue.READY), interrupt = true)
                        }) {
                            Text("ZMIEŃ NA ${proposal.name.uppercase()}")
                        }
                        // Dismissing only tells the view model; no audio is played.
                        OutlinedButton(onClick = {
                            vm.dismissClassifiedExercise()
                        }) {
                            Text("IGNORUJ")
                        }
                    }
                }
            }
        }

        // Premium Motion report card
        if (vm.session.status == SessionStatus.COMPLETED) {
            // The summary is read only while the status is COMPLETED, so the report card appears
            // only after the session ends.
            val summary = vm.motionSummary
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Raport Analizy Ruchu Premium (Stage 16)", style = MaterialTheme.typography.titleMedium)
                    Text(summary.qualitySummary, style = MaterialTheme.typography.bodyMedium)
                    // Stability is a fraction turned into a truncated percent, so 0.93 is shown as
                    // 93%. ROM and the tempo ratio are printed as stored.
                    Text("Średni ROM: ${summary.avgRomDegrees}° • Stosunek tempa eksc/konc: ${summary.avgTempoRatio} • Stabilność: ${(summary.avgStabilityScore * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
                    // One bullet line is shown for each recommendation; an empty list shows no
                    // bullets.
                    summary.recommendations.forEach { rec ->
                        Text("• $rec", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // Live viewfinder panel
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Podgląd Sylwetki i Kamera", style = MaterialTheme.typography.titleMedium)
                // The pose view is added only when three things hold: the session is observing,
                // the user has given camera consent, and either no permission is needed or it has
                // been granted.
                if (vm.session.status.isObserving() && vm.session.cameraConsent && (!vm.cameraInput.needsCameraPermission || cameraGranted)) {
                    // If WIFI is selected but the URL did not parse, neither branch matches and no
                    // viewfinder is shown.
                    if (vm.cameraInput == CameraInput.WIFI && wifiEndpoint != null) {
                        WifiPoseView(
                            endpoint = wifiEndpoint,
                            onVisibility = { hasFullBody ->
                                if (audio.canSpeakFeedback) {
                                    // `SystemClock.elapsedRealtime` is a monotonic clock, so
                                    // wall-clock changes do not affect guidance timing. A message
                                    // is spoken only when `update` returns one and the audio
                                    // allows feedback.
                                    guidance.update(hasFullBody, SystemClock.elapsedRealtime())?.let(audio::speak)
                                }
                            },
                            onFailure = { message -> audio.speak(CoachMessage(message, AudioCue.WARNING), interrupt = true) }
                        ) { pose -> vm.observePose(pose) }
                    } else if (vm.cameraInput != CameraInput.WIFI) {
                        // Covers every non-Wi-Fi input. This view's failure callback speaks a
                        // fixed warning instead of the message text used by the Wi-Fi view.
                        CameraPoseView(
                            cameraInput = vm.cameraInput,
                            onVisibility = { hasFullBody ->
                                if (audio.canSpeakFeedback) {
                                    guidance.update(hasFullBody, SystemClock.elapsedRealtime())?.let(audio::speak)
                                }
                            },
                            onFailure = { audio.speak(CoachMessage("Kamera lub analiza sylwetki jest niedostępna. Zatrzymaj sesję i sprawdź telefon.", AudioCue.WARNING), interrupt = true) }
                        ) { pose -> vm.observePose(pose) }
                    }
                }
                // Geometry status and the recalibration button are shown whenever the session is
                // observing, even when the camera conditions above keep the viewfinder hidden.
                if (vm.session.status.isObserving()) {
                    // The `when` has no `else`, so it lists every GeometryStatus.
                    val geometryLabel = when (vm.geometry.status) {
                        GeometryStatus.NO_POSE -> "brak sylwetki w kadrze"
                        GeometryStatus.UNSUPPORTED_VIEW -> "niepewne ujęcie dla ćwiczenia"
                        GeometryStatus.INVALID_GEOMETRY -> "niepewne punkty sylwetki"
                        GeometryStatus.CAMERA_MOVED -> "zmiana położenia sylwetki"
                        GeometryStatus.CALIBRATING -> "kalibracja pozycji początkowej"
                        GeometryStatus.STAND_STILL -> "utrzymaj stabilną pozycję"
                        GeometryStatus.READY -> "gotowy do ćwiczenia"
                    }
                    // Calibration progress is a fraction shown as a truncated percent, so 0.5 is
                    // shown as 50%.
                    Text("Geometria: $geometryLabel • Kalibracja: ${(vm.geometry.progress * 100).toInt()}%", style = MaterialTheme.typography.bodyMedium)
                    OutlinedButton(onClick = { vm.resetGeometry() }, modifier = Modifier.fillMaxWidth()) {
                        Text("KALIBRUJ PONOWNIE")
                    }
                }

                // Camera selection, the Wi-Fi address and the start button are offered only before
                // a session or after it has ended or been aborted.
                if (vm.session.status in setOf(SessionStatus.IDLE, SessionStatus.ABORTED, SessionStatus.COMPLETED)) {
                    CameraPicker(vm, audio)
                    if (vm.cameraInput == CameraInput.WIFI) {
                        // The text field is bound to the caller's `wifiUrl`. Each edit changes the
                        // remember key above, which triggers a new parse.
                        OutlinedTextField(value = wifiUrl, onValueChange = onWifiUrlChange,
                            label = { Text("Adres Wi-Fi") }, singleLine = true,
                            placeholder = { Text("http://192.168.x.x:8080/video") })
                        Text("Wymagany lokalny adres MJPEG w tej samej sieci Wi-Fi.", style = MaterialTheme.typography.bodySmall)
                    }
                    // Starting goes through the caller's `onRequestCamera`; this screen does not
                    // start the session itself.
                    Button(onClick = onRequestCamera, modifier = Modifier.fillMaxWidth()) {
                        Text("ROZPOCZNIJ SESJĘ")
                    }
                }
            }
        }

        // AI coach chat panel
        if (vm.session.status in setOf(SessionStatus.PAUSED, SessionStatus.REST)) {
            // The chat is shown only in PAUSED or REST, when the user is not mid-set.
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Trener AI — Rozmowa w Przerwie", style = MaterialTheme.typography.titleMedium)
                    // Asking is always allowed while the panel is visible, and each question is
                    // forwarded to `askCoach`.
                    ChatPanel(chat, audio, canAsk = true) { askCoach(it) }
                }
            }
        }

        // Session control panel
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Resuming uses the same permission check as `nextSet`.
                if (vm.session.status == SessionStatus.PAUSED) {
                    Button(onClick = { vm.resume(!vm.cameraInput.needsCameraPermission || cameraGranted) }, modifier = Modifier.fillMaxWidth()) {
                        Text("WZNÓW TRENING")
                    }
                }
                // Shown in every status. It calls `vm.revokeCamera` and nothing else from this
                // screen.
                OutlinedButton(onClick = { vm.revokeCamera() }, modifier = Modifier.fillMaxWidth()) {
                    Text("COFNIJ ZGODĘ NA KAMERĘ I ZATRZYMAJ")
                }
                // Closing is handled entirely by the caller's callback.
                OutlinedButton(onClick = onCloseSession, modifier = Modifier.fillMaxWidth()) {
                    Text("ZAMKNIJ SESJĘ I ODBLOKUJ TELEFON")
                }
            }
        }
    }
}
