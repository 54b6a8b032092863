/*
 * Renders the collapsible plan settings panel and keeps two kinds of edits apart. Voice and
 * communication choices are written through changePreferences as soon as they are tapped. Plan
 * fields such as goal, exercise, sets, reps, rest, duration and days only change a local draft
 * until the save button persists it. The stored preferences, the saved flag and the session
 * history come from app.workouts flows, and every user action is also written to app.journal.
 * Below the editors, cards show an adaptive proposal built from the saved plan and an offline
 * guide for the drafted exercise.
 */
package pl.britezo.aitrainer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage
import pl.britezo.aitrainer.data.TrainerPreferences
import pl.britezo.aitrainer.training.AdaptationKind
import pl.britezo.aitrainer.training.AdaptivePlanAdvisor
import pl.britezo.aitrainer.training.ExerciseCatalog
import pl.britezo.aitrainer.training.ExerciseCatalogGuide
import kotlin.math.max
import kotlin.math.min

@Composable
fun PlanView(vm: TrainerViewModel, audio: CoachAudio) {
    // The cast requires the application object to be a TrainerApplication; any other Application
    // subclass fails here with a ClassCastException.
    val app = LocalContext.current.applicationContext as TrainerApplication
    val stored by app.workouts.preferences.collectAsState()
    val hasStored by app.workouts.hasPreferences.collectAsState()
    val history by app.workouts.history.collectAsState()
    // Held with plain remember, so the panel starts collapsed and goes back to collapsed whenever
    // this composable leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    // The key covers only plan fields, not style, countAloud, rate or talk. Voice changes
    // therefore keep the current draft, while any change to a saved plan field, from a save or an
    // accepted proposal, throws away unsaved draft and name edits.
    val planKey = listOf(
        stored.goal,
        stored.experience,
        stored.planName,
        stored.sets,
        stored.reps,
        stored.rest,
        stored.days,
        stored.exerciseId,
        stored.durationSeconds
    )
    var draft by remember(planKey) { mutableStateOf(stored) }
    var planName by remember(planKey) { mutableStateOf(stored.planName) }
    // Updates only the in-memory draft and journals it; nothing is persisted until the save button
    // is pressed.
    fun change(value: TrainerPreferences) {
        draft = value
        app.journal.record("user", "plan.changed", mapOf("draft" to value.json()))
    }
    // The journal entry reads expanded after it has been flipped, so it records the new state.
    OutlinedButton(onClick = {
        expanded = !expanded
        app.journal.record("user", "plan.toggle", mapOf("expanded" to expanded.toString()))
    }) { Text("Ustawienia planu") }
    // The early return skips everything below, including the remembered proposal and guide, so
    // those are computed again after the panel is reopened.
    if (!expanded) return

    // Shows the stored values, which update once changePreferences has taken effect, not any draft
    // values.
    Text("Komunikacja: ${stored.style} • tempo ${stored.rate} • ${stored.talk}")
    // The style is persisted straight away; because style is not part of planKey, tapping it does
    // not reset the draft.
    listOf("Spokojny", "Techniczny", "Motywujący", "Wymagający").forEach {
        OutlinedButton(onClick = {
            app.journal.record("user", "preferences.style", mapOf("value" to it))
            app.workouts.changePreferences("style", { value -> value.copy(style = it) })
        }) { Text("Styl: $it") }
    }
    OutlinedButton(onClick = {
        app.journal.record("user", "preferences.count.toggle")
        app.workouts.changePreferences("count", { value -> value.copy(countAloud = !value.countAloud) })
    }) { Text(if (stored.countAloud) "Wyłącz liczenie głosem" else "Włącz liczenie głosem") }
    listOf(0.8f, 0.95f, 1.1f).forEach {
        OutlinedButton(onClick = {
            app.journal.record("user", "preferences.rate", mapOf("value" to it.toString()))
            app.workouts.changePreferences("rate", { value -> value.copy(rate = it) })
        }) { Text("Tempo głosu: $it") }
    }
    listOf("Mniej", "Normalnie", "Więcej").forEach {
        OutlinedButton(onClick = {
            app.journal.record("user", "preferences.talk", mapOf("value" to it))
            app.workouts.changePreferences("talk", { value -> value.copy(talk = it) })
        }) { Text("Komunikaty: $it") }
    }
    // Input longer than 80 characters is dropped and the previous text stays. Pasting 81
    // characters leaves the field unchanged and journals length 81. Each accepted keystroke is
    // journaled.
    OutlinedTextField(
        value = planName,
        onValueChange = {
            if (it.length <= 80) planName = it.also { value ->
                app.journal.record("user", "plan.name.changed", mapOf("value" to value))
            } else app.journal.record("user", "plan.name.rejected", mapOf("length" to it.length.toString()))
        },
        label = { Text("Nazwa planu") }
    )
    Text(if (hasStored) "Zapisany plan: ${stored.planName}, ${stored.description()}" else "Plan nie został jeszcze zapisany")
    Text("Cel: ${draft.goal}")
    listOf("Regularność", "Ruch", "Technika").forEach {
        OutlinedButton(onClick = { change(draft.copy(goal = it)) }) { Text(it) }
    }
    Text("Doświadczenie: ${draft.experience}")
    // Any value other than "Początkujący", including an unexpected one, becomes "Początkujący";
    // only "Początkujący" becomes "Doświadczony".
    OutlinedButton(onClick = { change(draft.copy(experience = if (draft.experience == "Początkujący") "Doświadczony" else "Początkujący")) }) {
        Text("Przełącz poziom")
    }
    Text(draft.description())
    Text("Ćwiczenia eksperymentalne — bez oceny techniki")
    // Choosing an exercise also reads its name and guide aloud, so the user hears the instructions
    // without saving.
    ExerciseCatalog.all.forEach {
        OutlinedButton(onClick = {
            change(draft.copy(exerciseId = it.id))
            audio.speak(CoachMessage("${it.name}. ${it.guide}", AudioCue.READY), true)
        }) { Text((if (draft.exerciseId == it.id) "✓ " else "") + it.name) }
    }
    Text("Ujęcie: ${draft.exercise.view}. ${draft.exercise.guide}")
    // Duration can only be edited for timed exercises and is clamped to 15–120 s. From 17 s, one
    // tap of -5 gives max(15, 12) = 15.
    if (draft.exercise.timed) {
        Row {
            OutlinedButton(onClick = { change(draft.copy(durationSeconds = max(15, draft.durationSeconds - 5))) }) { Text("-5 s czasu") }
            OutlinedButton(onClick = { change(draft.copy(durationSeconds = min(120, draft.durationSeconds + 5))) }) { Text("+5 s czasu") }
        }
    }
    Row {
        // Sets stay within 1–3.
        OutlinedButton(onClick = { change(draft.copy(sets = max(1, draft.sets - 1))) }) { Text("-1 seria") }
        OutlinedButton(onClick = { change(draft.copy(sets = min(3, draft.sets + 1))) }) { Text("+1 seria") }
    }
    // Repetitions are hidden for timed exercises and clamped to 1–10 for the others.
    if (!draft.exercise.timed) Row {
        OutlinedButton(onClick = { change(draft.copy(reps = max(1, draft.reps - 1))) }) { Text("-1 wykonanie") }
        OutlinedButton(onClick = { change(draft.copy(reps = min(10, draft.reps + 1))) }) { Text("+1 wykonanie") }
    }
    Row {
        // Rest moves in 30 s steps within 30–300 s.
        OutlinedButton(onClick = { change(draft.copy(rest = max(30, draft.rest - 30))) }) { Text("-30 s") }
        OutlinedButton(onClick = { change(draft.copy(rest = min(300, draft.rest + 30))) }) { Text("+30 s") }
    }
    // Training days are a bitmask, Monday is bit 0; at least one day must stay selected
    listOf("Poniedziałek", "Wtorek", "Środa", "Czwartek", "Piątek", "Sobota", "Niedziela").forEachIndexed { index, day ->
        val bit = 1 shl index
        // XOR toggles only this day's bit. For days = 0b101 (Monday and Wednesday), tapping
        // Wednesday (bit 4) leaves 0b001. Tapping Monday then would give 0, which is refused with
        // a spoken warning, and the draft is left as it was.
        OutlinedButton(onClick = {
            val days = draft.days xor bit
            if (days != 0) change(draft.copy(days = days)) else {
                app.journal.record("user", "plan.day.rejected", mapOf("day" to day, "reason" to "last_day"))
                audio.speak(CoachMessage("Zostaw co najmniej jeden dzień w planie.", AudioCue.WARNING), true)
            }
        }) { Text(((if (draft.days and bit != 0) "✓ " else "") + day)) }
    }
    Text("Najbliższy dzień: ${draft.nextDay()}. Harmonogram nie uruchamia samodzielnie treningu.")
    Text("Plan obejmuje jedno wybrane ćwiczenie w kilku seriach. Cel i doświadczenie nie zmieniają automatycznie obciążenia ani zaleceń zdrowotnych.")
    // The proposal is built from the saved plan, not the draft, and the newest stored session. It
    // is recomputed only when the stored plan or that session changes.
    val latest = history.firstOrNull()
    val adaptiveProposal = remember(stored, latest) {
        AdaptivePlanAdvisor.evaluate(stored, latest)
    }
    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            val kindStr = when (adaptiveProposal.kind) {
                AdaptationKind.PROGRESSION -> "Propozycja progresji"
                AdaptationKind.REGRESSION -> "Propozycja regresji (regeneracja)"
                AdaptationKind.MAINTENANCE -> "Utrzymanie parametrów"
            }
            Text("Adaptacja planu (Stage 15): $kindStr", style = MaterialTheme.typography.titleMedium)
            Text(adaptiveProposal.explanation, style = MaterialTheme.typography.bodyMedium)
            Text(
                "Parametry: ${adaptiveProposal.proposedPlan.sets} serii × ${adaptiveProposal.proposedPlan.target} ${adaptiveProposal.proposedPlan.exercise.countUnit}, przerwa ${adaptiveProposal.proposedPlan.rest} s",
                style = MaterialTheme.typography.bodySmall
            )
            // Saves the proposed plan exactly as the advisor returned it. The save button below
            // instead merges in the stored voice settings. If the proposal changes any planKey
            // field, the draft and the typed name are reset.
            Button(onClick = {
                app.journal.record("user", "plan.adaptive.accepted", mapOf("kind" to adaptiveProposal.kind.name))
                app.workouts.savePreferences(adaptiveProposal.proposedPlan)
                audio.speak(
                    CoachMessage("Zastosowano propozycję adaptacji: ${adaptiveProposal.proposedPlan.description()}.", AudioCue.READY),
                    true
                )
            }) { Text("Zastosuj i zapisz nową propozycję") }
        }
    }

    // Looked up again only when the drafted exercise changes. A null result hides the guide card
    // entirely.
    val guideDetail = remember(draft.exerciseId) {
        ExerciseCatalogGuide.getDetail(draft.exerciseId)
    }
    if (guideDetail != null) {
        Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Instrukcja offline: ${draft.exercise.name}", style = MaterialTheme.typography.titleMedium)
                Text("Mięśnie: ${guideDetail.muscles.joinToString()}", style = MaterialTheme.typography.bodySmall)
                Text("Start: ${guideDetail.startingPosition}", style = MaterialTheme.typography.bodySmall)
                Text("Ruch: ${guideDetail.descentTechnique}", style = MaterialTheme.typography.bodySmall)
                Text("Powrót: ${guideDetail.ascentTechnique}", style = MaterialTheme.typography.bodySmall)
                Text("Błędy: ${guideDetail.commonErrors.joinToString("; ")}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                Text("Bezpieczeństwo: ${guideDetail.safetyWarnings.joinToString("; ")}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Plan fields come from the draft, but the voice settings are taken from stored. Voice changes
    // do not reset the draft, so its copies of those fields may be stale and would otherwise undo
    // them. A name of only spaces counts as blank and keeps the button disabled.
    Button(onClick = {
        val value = draft.copy(
            planName = planName.trim(),
            style = stored.style,
            countAloud = stored.countAloud,
            rate = stored.rate,
            talk = stored.talk
        )
        app.journal.record("user", "plan.save.requested")
        app.workouts.savePreferences(value)
    }, enabled = planName.isNotBlank()) { Text("Zapisz ten plan") }
    // Applies the saved plan, never the unsaved draft. The button is only enabled once a plan has
    // been stored and the session is idle, aborted or completed.
    Button(onClick = {
        vm.usePlan(stored)
        audio.speak(CoachMessage("Wybrany zapisany plan: ${stored.description()}.", AudioCue.READY), true)
    }, enabled = hasStored && vm.session.status in setOf(
        SessionStatus.IDLE, SessionStatus.ABORTED, SessionStatus.COMPLETED
    )) { Text("Użyj zapisanego planu") }
    // Reads the typed name and the draft, so unsaved edits are spoken even though they are not yet
    // stored.
    OutlinedButton(onClick = {
        app.journal.record("user", "plan.read")
        audio.speak(
            CoachMessage(
                "Plan $planName. ${draft.description()}. Najbliższy dzień ${draft.nextDay()}.",
                AudioCue.READY
            ), true
        )
    }) { Text("Przeczytaj dzisiejszy plan") }
}
