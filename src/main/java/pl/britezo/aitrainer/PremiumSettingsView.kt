/*
 * Builds a collapsible Compose settings panel that reads shared objects from TrainerApplication
 * and shows four cards: the BLE heart-rate sensor, the detected device performance profile, local
 * model packs and offline licence activation. A toggle button decides whether the cards are
 * composed at all, and each toggle is written to the app journal. Sensor scans go through a
 * permission check first. If the runtime Bluetooth permissions are already granted, the scan
 * starts at once; otherwise a permission launcher asks for them and starts the scan from its
 * result callback. Spoken feedback for sensor and licence actions goes through the CoachAudio
 * passed in.
 */
package pl.britezo.aitrainer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.data.LicenseTier
import pl.britezo.aitrainer.diagnostics.DevicePerformanceProfiles
import pl.britezo.aitrainer.sensors.SensorConnectionState

/**
 * Settings sections for BLE Sensor connections,
 * dynamic device performance profiles, local model packs
 * and offline licences.
 */
@Composable
fun PremiumSettingsView(audio: CoachAudio) {
    val context: Context = LocalContext.current
    // The cast requires the manifest's application class to be TrainerApplication; any other
    // Application subclass makes it throw ClassCastException here.
    val app = context.applicationContext as TrainerApplication
    val license = app.licenseManager
    // Both the pack list and the profile are computed once per composition instance inside
    // remember, so packs installed while the panel is on screen do not appear until it leaves
    // composition and is rebuilt.
    val modelPacks = remember { app.modelPacks.listPacks() }
    val profile = remember { DevicePerformanceProfiles.detectProfile() }
    val sensor = app.heartRateSensor
    // UI-only state held with remember. The message stays null until the first activation attempt,
    // so no result text is shown before that.
    var expanded by remember { mutableStateOf(false) }
    var licenseInput by remember { mutableStateOf("") }
    var licenseMessage by remember { mutableStateOf<String?>(null) }

    // From API 31 (S), BLE scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
    // Older releases instead require fine location for BLE scans, so the requested set depends on
    // the running SDK.
    val blePermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    // The launcher must be registered during composition, not inside a click handler. The scan
    // starts only if every requested permission comes back granted, and the outcome is journaled
    // as the string "true" or "false".
    val bleLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { grantedMap ->
            val allGranted = grantedMap.values.all { it }
            app.journal.record("sensor", "ble.permission_result", mapOf("granted" to allGranted.toString()))
            if (allGranted) {
                sensor.startScan()
                audio.speak(CoachMessage("Rozpoczęto wyszukiwanie pulsometru Bluetooth.", AudioCue.READY), interrupt = true)
            } else {
                audio.speak(CoachMessage("Wymagane uprawnienia Bluetooth do połączenia z pulsometrem.", AudioCue.WARNING), interrupt = true)
            }
        }
    )

    // expanded is flipped before the journal call, so the logged value is the new state. Opening a
    // collapsed panel records "true".
    OutlinedButton(onClick = {
        expanded = !expanded
        app.journal.record("user", "premium_settings.toggle", mapOf("expanded" to expanded.toString()))
    }) {
        Text(if (expanded) "Zwiń ustawienia sprzętu i modeli" else "Sprzęt, modele i licencje (Stage 17-19)")
    }

    // When collapsed, none of the cards are composed.
    if (expanded) {
        // --- BLE Sensor Settings ---
        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Czujniki BLE — Pulsometr (Stage 18)", style = MaterialTheme.typography.titleMedium)
                // Used as an expression with no else branch, so adding a SensorConnectionState
                // value will not compile until it gets a label here.
                val stateStr = when (sensor.state) {
                    SensorConnectionState.DISCONNECTED -> "Rozłączony"
                    SensorConnectionState.SCANNING -> "Wyszukiwanie urządzenia…"
                    SensorConnectionState.CONNECTING -> "Łączenie…"
                    // A connected device without a name is shown as "BLE".
                    SensorConnectionState.CONNECTED -> "Połączono (${sensor.connectedDeviceName ?: "BLE"})"
                    SensorConnectionState.PERMISSION_REQUIRED -> "Wymagane uprawnienia Bluetooth"
                    SensorConnectionState.UNSUPPORTED -> "Bluetooth wyłączony lub brak modułu BLE"
                }
                Text("Stan: $stateStr")
                // With no current reading, the live heart-rate line is omitted.
                sensor.currentReading?.let { reading ->
                    Text(
                        "Aktualne tętno: ${reading.bpm} BPM (odczyt na żywo)",
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The action button depends on state. DISCONNECTED or PERMISSION_REQUIRED
                    // offers connect, SCANNING offers cancel and CONNECTED offers disconnect.
                    // CONNECTING and UNSUPPORTED leave the row empty.
                    if (sensor.state == SensorConnectionState.DISCONNECTED || sensor.state == SensorConnectionState.PERMISSION_REQUIRED) {
                        // Permissions are rechecked on every click rather than cached, because the
                        // user may revoke them in system settings between clicks.
                        Button(onClick = {
                            val hasPerms = blePermissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
                            if (hasPerms) {
                                sensor.startScan()
                                audio.speak(CoachMessage("Wyszukiwanie pulsometru BLE.", AudioCue.READY), interrupt = true)
                            } else {
                                // The scan does not start here. It starts in the launcher's
                                // onResult once the user responds.
                                bleLauncher.launch(blePermissions)
                            }
                        }) {Text("Połącz z pulsometrem (BLE)")}
                    } else if (sensor.state == SensorConnectionState.SCANNING) {
                        OutlinedButton(onClick = { sensor.stopScan() }) {Text("Anuluj wyszukiwanie")}
                    } else if (sensor.state == SensorConnectionState.CONNECTED) {
                        OutlinedButton(onClick = {
                            sensor.disconnect()
                            audio.speak(CoachMessage("Rozłączono pulsometr.", AudioCue.READY), interrupt = true)
                        }) {Text("Rozłącz pulsometr")}
                    }
                }
                Text("Dane z pulsometru pozostają wyłącznie w pamięci telefonu.", style = MaterialTheme.typography.bodySmall)
            }
        }

        // --- Device Perf Profile ---
        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Profil wydajności urządzenia (Stage 19)", style = MaterialTheme.typography.titleMedium)
                // These values come from the single profile detected when the panel was first
                // composed.
                Text("Wykryty profil: ${profile.profileName}")
                Text("Kamera: ${profile.targetCameraFps} FPS • Wątki inferencji: ${profile.inferenceThreads}")
                Text("Kontekst LLM: ${profile.llmContextTokens} tokenów • Samplowanie: ${profile.diagnosticsIntervalSeconds} s")
                Text("Rekomendowany widok: ${profile.recommendedViewMode}")
            }
        }

        // --- Model Packs Manager ---
        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Lokalne pakiety modeli AI (Stage 17)", style = MaterialTheme.typography.titleMedium)
                // Each pack gets a block followed by a divider, so the last pack also ends with a
                // divider. An empty list leaves only the title.
                modelPacks.forEach { info ->
                    Column(modifier = Modifier.padding(vertical = 4.dp)) {
                        Text("${info.name} (${info.category})", style = MaterialTheme.typography.bodyMedium)
                        // Dividing by 1024 twice converts bytes to MB, so 52,428,800 bytes shows
                        // as 50 MB. Size is shown only for installed packs.
                        val statusStr = if (info.isInstalled) "Zainstalowany (${info.sizeBytes / 1024 / 1024} MB)" else "Brak pliku"
                        Text("Status: $statusStr • Licencja: ${info.license}", style = MaterialTheme.typography.bodySmall)
                        Text(info.description, style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider()
                }
            }
        }

        // --- Premium Offline Licensing ---
        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Licencje offline (Stage 19)", style = MaterialTheme.typography.titleMedium)
                // Any tier other than PREMIUM_OFFLINE is labelled as the free community tier.
                Text("Poziom: ${if (license.status.tier == LicenseTier.PREMIUM_OFFLINE) "PREMIUM OFFLINE" else "COMMUNITY (Bezpłatna)"}")
                Text("Licencjonowano dla: ${license.status.licensedTo}")
                Text("Wszystkie funkcje treningu podstawowego są w 100% darmowe i niezależne od internetu.", style = MaterialTheme.typography.bodySmall)

                // The key field, button and result message appear only while the tier is not
                // PREMIUM_OFFLINE.
                if (license.status.tier != LicenseTier.PREMIUM_OFFLINE) {
                    OutlinedTextField(
                        value = licenseInput,
                        onValueChange = { licenseInput = it },
                        label = {Text("Wpisz klucz licencji offline")},
                        singleLine = true,
                    )
                    // The field text is passed exactly as typed, with no trimming. Only a
                    // successful activation is spoken; a failure just sets the error message.
                    Button(onClick = {
                        val success = license.activatePremiumOffline(licenseInput)
                        if (success) {
                            licenseMessage = "Aktywowano pakiet Premium Offline!"
                            audio.speak(CoachMessage("Aktywowano lokalną licencję Premium.", AudioCue.READY), interrupt = true)
                        } else {
                            licenseMessage = "Nieprawidłowy klucz licencji offline."
                        }
                    }) {Text("Aktywuj licencję offline Premium")}
                    // Colour is chosen by substring. The success text contains "Aktywowano" and is
                    // shown in the primary colour, while the invalid-key text does not and is
                    // shown in the error colour.
                    licenseMessage?.let { msg ->
                        Text(msg, color = if (msg.contains("Aktywowano")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
