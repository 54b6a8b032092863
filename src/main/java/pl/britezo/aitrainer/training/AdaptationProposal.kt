package pl.britezo.aitrainer.training

import pl.britezo.aitrainer.data.TrainerPreferences

/**
 * Propozycja adaptacji planu treningowego opracowana przez silnik adaptacyjny.
 */
data class AdaptationProposal(
    val kind: AdaptationKind,
    val proposedPlan: TrainerPreferences,
    val explanation: String,
    val reasonMetrics: String
)
