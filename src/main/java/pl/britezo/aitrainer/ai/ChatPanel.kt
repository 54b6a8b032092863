/*
 * Shows the local chat panel: it lets the user pick a model file to import, type a question of up
 * to 500 characters and send it through onAsk, and it shows the ChatController status and the
 * streamed answer. The picker result, field edits and import requests are written to the
 * application journal. A coroutine polls chat state every 100 ms, cuts newly arrived answer text
 * into sentences and passes them to OfflineCoachAudio. modelPresent is checked again on every
 * status change, so a finished import hides the import button and can enable sending.
 */
package pl.britezo.aitrainer.ai

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import pl.britezo.aitrainer.TrainerApplication
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.audio.OfflineCoachAudio

@Composable
fun ChatPanel(chat: ChatController, audio: OfflineCoachAudio, canAsk: Boolean, onAsk: (String) -> Unit) {
    val context = LocalContext.current
    val journal = (context.applicationContext as TrainerApplication).journal
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val state by chat.state.collectAsState()
    var question by remember { mutableStateOf("") }
    // Remembered so recomposition does not touch the disk; the effect on status changes refreshes
    // it.
    var modelPresent by remember { mutableStateOf(LocalChatModel.file(context).isFile) }
    // A null uri means the user closed the picker without choosing; otherwise the import is handed
    // to the controller.
    val durableSelection = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) {
            journal.record("user", "model.import.cancelled")
        } else {
            journal.record("user", "model.import.selected", mapOf("uri" to uri.toString()))
            chat.importModel(uri)
        }
    }

    LaunchedEffect(state.status) { modelPresent = LocalChatModel.file(context).isFile }

    // Reads the streamed answer aloud sentence by sentence while the screen is at least started.
    LaunchedEffect(chat, audio, lifecycle) {
        // spokenUntil counts characters of the current answer already spoken; it returns to 0
        // whenever requestId changes, so a new answer is read from its start.
        var spokenRequestId: String? = null
        var spokenUntil = 0
        while (true) {
            val current = chat.state.value
            if (current.requestId != spokenRequestId) {
                spokenRequestId = current.requestId
                spokenUntil = 0
            }
            // When any condition fails, spokenUntil stays put, so text that arrives meanwhile is
            // read later if the same request is still showing.
            if (current.status in setOf(ChatStatus.GENERATING, ChatStatus.COMPLETE) && audio.canSpeakFeedback &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            ) {
                val pending = current.text.drop(spokenUntil)
                val boundary = pending.indexOfFirst { it == '.' || it == '!' || it == '?' || it == '\n' }
                // Example: pending "Dobrze. Teraz" has '.' at 6, so 7 characters are cut and
                // "Dobrze." is spoken. With 300 characters and no punctuation, the cut is at the
                // last space in the first 240, or at 240 if there is none. Once COMPLETE, any
                // remainder is flushed; otherwise 0 waits for more text.
                val limitedBoundary = when {
                    // Punctuation found past position 240 is still cut at 240, so one spoken piece
                    // never exceeds that length.
                    boundary >= 0 -> (boundary + 1).coerceAtMost(240)
                    pending.length >= 240 -> pending.take(240).lastIndexOf(' ').takeIf { it > 0 } ?: 240
                    current.status == ChatStatus.COMPLETE -> pending.length
                    else -> 0
                }
                if (limitedBoundary > 0) {
                    val sentence = pending.take(limitedBoundary).trim()
                    // Advances even when the trimmed piece is empty, so whitespace-only pieces are
                    // skipped, not retried.
                    spokenUntil += limitedBoundary
                    if (sentence.isNotEmpty()) audio.speak(
                        CoachMessage(sentence, AudioCue.READY)
                    )
                }
            }
            // Only one piece is spoken per tick, so several buffered sentences go out over
            // successive ticks.
            delay(100)
        }
    }

    Text("Rozmowa lokalna • odpowiedź eksperymentalna", style = MaterialTheme.typography.titleMedium)
    Text("Wynik licznika pochodzi z silnika treningu. Model wyjaśnia dostępne fakty; nie ocenia poprawności ćwiczenia. Rozmowa jest dostępna podczas przerwy.")
    if (!modelPresent) {
        Text("Potrzebny Qwen3.5-0.8B-Q4_0.gguf (563 MB). Import sprawdza zgodność pliku; model pozostaje na telefonie.")
        OutlinedButton(
            onClick = {
                journal.record("user", "model.import.requested")
                durableSelection.launch(arrayOf("application/octet-stream", "*/*"))
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Wybierz lokalny plik modelu") }
    }
    OutlinedTextField(
        value = question,
        onValueChange = {
            if (it.length <= 500) {
                question = it
                journal.record("user", "chat.question.changed", mapOf("text" to it))
            } else {
                journal.record("user", "chat.question.rejected.too_long", mapOf("characters" to it.length.toString()))
            }
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Pytanie do rozmowy (maks. 500 znaków)") },
    )
    // Disabled while the controller is importing, loading or generating, so a second question
    // cannot start mid-answer.
    Button(
        onClick = { onAsk(question.trim()) },
        enabled = canAsk && modelPresent && question.isNotBlank() && state.status !in setOf(ChatStatus.LOADING, ChatStatus.GENERATING, ChatStatus.IMPORTING),
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Wyślij pytanie") }
    Text(
        when (state.status) {
            ChatStatus.IDLE -> if (modelPresent) "Model dostępny • możesz zapytać głosem lub wpisać pytanie" else "Model niezaimportowany"
            ChatStatus.IMPORTING -> "Kopiowanie i sprawdzanie modelu…"
            ChatStatus.LOADING -> "Przygotowanie odpowiedzi na telefonie…"
            ChatStatus.GENERATING -> "Odpowiedź powstaje…"
            ChatStatus.COMPLETE -> "Odpowiedź zakończona"
            ChatStatus.CANCELLED -> "Odpowiedź przerwana"
            // Shows the controller's error message, with a fixed fallback when it is null.
            ChatStatus.FAILED -> state.error ?: "Model niedostępny"
        },
    )
    // The test tag lets UI tests find the answer text.
    if (state.text.isNotEmpty()) Text(state.text, modifier = Modifier.testTag("llm-response"))
}
