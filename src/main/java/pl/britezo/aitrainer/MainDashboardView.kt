/*
 * The main screen outside a session: a button opens the session, one tests the voice, and one per
 * screen opens the plan, history, journal, data, premium, legal and chat screens. One screen is
 * open at a time; "Wróć" or the Back key returns to the list.
 */
package pl.britezo.aitrainer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import pl.britezo.aitrainer.ai.ChatController
import pl.britezo.aitrainer.ai.ChatPanel
import pl.britezo.aitrainer.audio.OfflineCoachAudio

private val dashboardScreens = listOf(
    "plan" to "Plan treningowy",
    "history" to "Historia treningów",
    "journal" to "Dziennik zdarzeń",
    "data" to "Dane i kopia zapasowa",
    "premium" to "Premium i pulsometr",
    "legal" to "Prywatność i informacje prawne",
    "chat" to "Rozmowa z trenerem",
)

@Composable
fun MainDashboardView(
    vm: TrainerViewModel,
    audio: OfflineCoachAudio,
    chat: ChatController,
    onOpenSession: () -> Unit,
    onTestSpeech: () -> Unit,
    onAskCoach: (String) -> Unit,
) {
    var screen by rememberSaveable { mutableStateOf<String?>(null) }
    BackHandler(enabled = screen != null) { screen = null }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (screen == null) {
            Button(onClick = onOpenSession, modifier = Modifier.fillMaxWidth()) { Text("Otwórz sesję treningową") }
            OutlinedButton(onClick = onTestSpeech, modifier = Modifier.fillMaxWidth()) { Text("Test głosu") }
            dashboardScreens.forEach { (key, label) ->
                OutlinedButton(onClick = { screen = key }, modifier = Modifier.fillMaxWidth()) { Text(label) }
            }
        } else {
            OutlinedButton(onClick = { screen = null }, modifier = Modifier.fillMaxWidth()) { Text("Wróć") }
            when (screen) {
                "plan" -> PlanView(vm, audio)
                "history" -> WorkoutHistory(audio)
                "journal" -> JournalExport(audio)
                "data" -> DataManagementView(vm, audio)
                "premium" -> PremiumSettingsView(audio)
                // The legal center fills its height and scrolls inside, so it gets the screen's
                // height rather than the unbounded one of the scrolling main column.
                "legal" -> Box(Modifier.height(LocalConfiguration.current.screenHeightDp.dp)) {
                    LegalCenterView(audio) { screen = null }
                }
                "chat" -> ChatPanel(chat, audio, canAsk = !vm.session.status.isObserving(), onAsk = onAskCoach)
            }
        }
    }
}
