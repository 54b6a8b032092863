/*
 * Turns the outcome of a previous session into an AdaptationProposal that holds a kind, a possibly
 * changed copy of the plan and two text fields. The first evaluate checks its rules in a fixed
 * order and returns on the first match. Pain or an unfinished session gives regression, effort of
 * 9 or more gives maintenance with longer rest, and a completed, pain-free session with effort of
 * 5 or less gives progression. Anything else returns the plan unchanged. The second overload gets
 * the completion flag and the feedback from a stored WorkoutSnapshot and passes them to the first.
 */
package pl.britezo.aitrainer.training

import pl.britezo.aitrainer.SessionStatus
import pl.britezo.aitrainer.data.SessionFeedback
import pl.britezo.aitrainer.data.TrainerPreferences
import pl.britezo.aitrainer.data.WorkoutSnapshot

object AdaptivePlanAdvisor {

    /**
     * Ocenia poprzednie wykonanie planu i proponuje nowy, dostosowany do poziomu gotowości użytkownika.
     */
    fun evaluate(
        currentPlan: TrainerPreferences,
        sessionCompleted: Boolean,
        feedback: SessionFeedback?
    ): AdaptationProposal {
        // Null feedback (none given for the session) counts as no pain, and no effort rule applies.
        val pain = feedback?.pain == true
        val effort = feedback?.effort

        // 1. Bezpieczeństwo przede wszystkim: ból lub nieukończona sesja wymuszają regresję
        if (pain || !sessionCompleted) {
            // Sets drop by one but never below 1, so 3 becomes 2 and 1 stays 1.
            val newSets = if (currentPlan.sets > 1) currentPlan.sets - 1 else 1
            // Reps drop by two and are clamped to 1..10, so 2 becomes 1 and 15 becomes 10; the
            // clamp can also cap a value that was above the range.
            val newReps = (currentPlan.reps - 2).coerceIn(1, 10)
            // A clamp can raise as well as lower: 20 s becomes 15, but 10 s gives 0 and is clamped
            // up to 15, and 200 s is capped at 120.
            val newDuration = (currentPlan.durationSeconds - 10).coerceIn(15, 120)
            // Rest grows by 30 s up to 300, so 280 becomes 300.
            val newRest = (currentPlan.rest + 30).coerceIn(30, 300)

            // copy keeps the exercise and every field not named here.
            val proposedPlan = currentPlan.copy(
                sets = newSets,
                reps = newReps,
                rest = newRest,
                durationSeconds = newDuration
            )

            // When there is pain and the session is also unfinished, the pain text is used,
            // because pain is tested first.
            return AdaptationProposal(
                kind = AdaptationKind.REGRESSION,
                proposedPlan = proposedPlan,
                explanation = if (pain) {
                    "Zgłoszono ból podczas poprzedniej sesji. Bezpieczeństwo jest priorytetem — propozycja lżejszego planu i dłuższego odpoczynku."
                } else {
                    "Poprzednia sesja nie została w pełni ukończona. Propozycja łagodniejszego obciążenia, aby ułatwić wykonanie pełnego treningu."
                },
                reasonMetrics = "Ból: ${if (pain) "TAK" else "NIE"}, ukończenie: $sessionCompleted"
            )
        }

        // 2. Wysoki odczuwalny wysiłek (RPE >= 9) wymaga konsolidacji
        if (effort != null && effort >= 9) {
            // Only rest changes, and 290 + 15 is capped at 300. This rule comes after regression,
            // so a painful session with RPE 10 still regresses.
            val newRest = (currentPlan.rest + 15).coerceIn(30, 300)
            val proposedPlan = currentPlan.copy(rest = newRest)

            return AdaptationProposal(
                kind = AdaptationKind.MAINTENANCE,
                proposedPlan = proposedPlan,
                explanation = "Wysoki odczuwalny wysiłek (RPE $effort/10). Zalecam utrzymanie powtórzeń i wydłużenie przerwy o 15 s, aby uniknąć przemęczenia.",
                reasonMetrics = "RPE: $effort/10"
            )
        }

        // 3. Niski wysiłek i pełne ukończenie umożliwia progresję
        if (sessionCompleted && effort != null && effort <= 5 && feedback?.pain == false) {
            // Effort 6 to 8, or no effort at all, misses this branch and falls through to the
            // unchanged plan.
            var newSets = currentPlan.sets
            var newReps = currentPlan.reps
            var newDuration = currentPlan.durationSeconds

            // Timed exercises grow only in duration, by 5 s and up to 120, so 118 becomes 120.
            if (currentPlan.exercise.timed) {
                newDuration = (currentPlan.durationSeconds + 5).coerceIn(15, 120)
            } else {
                // Preferuj zwiększenie liczby powtórzeń, a następnie liczby serii
                if (currentPlan.reps < 10) {
                    // Below 10 reps, two are added and capped at 10: 6 becomes 8 and 9 becomes 10.
                    newReps = (currentPlan.reps + 2).coerceIn(1, 10)
                } else if (currentPlan.sets < 3) {
                    // At 10 or more reps with fewer than 3 sets, a set is added and reps restart
                    // at 8, so 2x10 becomes 3x8. At 3 or more sets the plan stays the same but the
                    // kind is still PROGRESSION.
                    newSets = currentPlan.sets + 1
                    newReps = 8
                }
            }

            val proposedPlan = currentPlan.copy(
                sets = newSets,
                reps = newReps,
                durationSeconds = newDuration
            )

            return AdaptationProposal(
                kind = AdaptationKind.PROGRESSION,
                proposedPlan = proposedPlan,
                explanation = "Trening ukończony z niskim odczuwalnym wysiłkiem (RPE $effort/10). Możesz bezpiecznie zwiększyć objętość lub czas.",
                reasonMetrics = "RPE: $effort/10, Ukończono: TAK"
            )
        }

        // 4. Domyślnie: utrzymaj parametry planu
        return AdaptationProposal(
            kind = AdaptationKind.MAINTENANCE,
            proposedPlan = currentPlan,
            explanation = "Obciążenie jest optymalnie dostosowane do Twoich możliwości. Zachowaj obecne parametry planu.",
            reasonMetrics = "RPE: ${if (effort != null) "$effort/10" else "brak"}, Ukończono: $sessionCompleted"
        )
    }

    /**
     * Evaluates the plan against the newest stored session: whether it was completed, and its
     * feedback. With no session stored, none was left unfinished.
     */
    fun evaluate(currentPlan: TrainerPreferences, latest: WorkoutSnapshot?): AdaptationProposal =
        evaluate(currentPlan, latest == null || latest.status == SessionStatus.COMPLETED.name, latest?.feedback)
}
