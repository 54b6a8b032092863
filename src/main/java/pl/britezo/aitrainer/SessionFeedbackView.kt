/*
 * Shows and edits the optional answers given after a workout session: perceived effort from 0 to
 * 10, and pain as yes, no or not given. Each pick is held in local Compose state, seeded from the
 * session's saved feedback, and is logged to the app journal and spoken by the coach audio. Saving
 * sends a SessionFeedback to the workouts store and disables every form button until the store's
 * callback reports the result, which is then shown and spoken. The read-back button uses the
 * stored feedback, not unsaved picks.
 */
package pl.britezo.aitrainer

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.data.SessionFeedback
import pl.britezo.aitrainer.data.WorkoutSnapshot

@Composable
fun SessionFeedbackView(session: WorkoutSnapshot, audio: CoachAudio) {
    val context = LocalContext.current
    // The `as` cast throws ClassCastException unless the application object is a
    // TrainerApplication.
    val app = context.applicationContext as TrainerApplication
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both the session id and its stored feedback, so a new session or a freshly saved
    // answer resets the pick to the stored value, and any unsaved pick is dropped.
    var effort by remember(session.id, session.feedback) { mutableStateOf<Int?>(session.feedback?.effort) }
    var pain by remember(session.id, session.feedback) { mutableStateOf<Boolean?>(session.feedback?.pain) }
    // Keyed only on the session id, so the save message stays visible after the saved feedback
    // updates the snapshot.
    var saving by remember(session.id) { mutableStateOf(false) }
    var saveStatus by remember(session.id) { mutableStateOf("") }
    Text(session.feedback?.description() ?: "Brak zapisanych odpowiedzi po sesji.")
    // Only sessions in one of these three statuses get the form; any other status sees just the
    // stored text and the read-back button.
    if (session.status in setOf("COMPLETED", "ABORTED", "INTERRUPTED")) {
        Text("Jak odczuwasz wysiłek tej sesji? 0 = brak wysiłku, 10 = maksymalny odczuwany wysiłek. Odpowiedź jest opcjonalna.")
        Text("Wybrany wysiłek: ${effort?.toString() ?: "nie podano"}")
        (0..10).toList().chunked(4).forEach { group ->
            Row {
                // The 11 values 0..10 are split into rows of four, so the rows hold 0–3, 4–7 and
                // 8–10.
                group.forEach { value ->
                    OutlinedButton(
                        onClick = {
                            effort = value
                            app.journal.record("user", "feedback.effort.selected", mapOf("trainingId" to session.id, "value" to value.toString()))
                            audio.speak(CoachMessage("Wybrany wysiłek $value z 10. Zapisz odpowiedź, aby zachować ją w historii.", AudioCue.READY), true)
                        },
                        enabled = !saving
                    ) { Text((if (effort == value) "✓ " else "") + value) }
                }
            }
        }
        // Clears the effort pick to null, which is logged as "unknown" under the same event name
        // as a numeric pick.
        OutlinedButton(
            onClick = {
                effort = null
                app.journal.record("user", "feedback.effort.selected", mapOf("trainingId" to session.id, "value" to "unknown"))
                audio.speak(CoachMessage("Wysiłek pozostanie bez odpowiedzi po zapisaniu.", AudioCue.READY), true)
            },
            enabled = !saving
        ) { Text("Wysiłek bez odpowiedzi") }

        Text("Czy podczas tej sesji wystąpił ból? Nie wnioskujemy tego z obrazu.")
        // null is a third choice, meaning not answered, and is kept apart from false.
        listOf(true, false, null).forEach { value ->
            val label = when (value) {
                true -> "Ból — tak"
                false -> "Ból — nie"
                null -> "Ból — nie podano"
            }
            OutlinedButton(
                onClick = {
                    pain = value
                    app.journal.record("user", "feedback.pain.selected", mapOf("trainingId" to session.id, "value" to (value?.toString() ?: "unknown")))
                    audio.speak(CoachMessage("Wybrano: $label. Zapisz odpowiedź.${if (value == true) " Przerwij ćwiczenia przy bólu." else ""}", AudioCue.READY), true)
                },
                enabled = !saving
            ) { Text((if (pain == value) "✓ " else "") + label) }
        }
        Button(
            onClick = {
                if (effort == null && pain == null) {
                    // Rejects a save when both answers are unanswered, and speaks the message with
                    // a warning cue.
                    saveStatus = "Podaj co najmniej jedną odpowiedź."
                    app.journal.record("feedback", "save.rejected.empty", mapOf("trainingId" to session.id))
                    audio.speak(CoachMessage(saveStatus, AudioCue.WARNING), true)
                } else {
                    // Built before the call, so the lambda passed to changeFeedback returns these
                    // values even if the state changes later.
                    val feedback = SessionFeedback(effort, pain)
                    saving = true
                    saveStatus = "Zapisywanie odpowiedzi…"
                    app.journal.record("user", "feedback.save.requested", mapOf("trainingId" to session.id, "effort" to (effort?.toString() ?: "unknown"), "pain" to (pain?.toString() ?: "unknown")))
                    // The callback clears the saving flag and sets the status from the saved flag.
                    app.workouts.changeFeedback(session.id, { feedback }) { saved ->
                        saving = false
                        saveStatus = if (saved) "Odpowiedź zapisana." else "Nie potwierdzono zapisu odpowiedzi."
                        // Speaks the result only while the screen is at least STARTED, so a result
                        // that arrives in the background stays silent.
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) audio.speak(CoachMessage(saveStatus, if (saved) AudioCue.READY else AudioCue.WARNING), true)
                    }
                }
            },
            enabled = !saving && (effort != null || pain != null)
        ) { Text("Zapisz odpowiedź") }
        if (saveStatus.isNotBlank()) Text(saveStatus)
    }
    // Always shown, for every status, and reads the stored feedback with a fallback sentence when
    // none exists.
    OutlinedButton(
        onClick = {
            app.journal.record("user", "feedback.read", mapOf("trainingId" to session.id))
            audio.speak(CoachMessage(session.feedback?.description() ?: "Nie masz zapisanej odpowiedzi po tej sesji.", AudioCue.READY), true)
        }
    ) { Text("Odczytaj odpowiedź") }
}
