package pl.britezo.aitrainer.training

/**
 * Category of an AdaptivePlanAdvisor.evaluate result; MAINTENANCE may still lengthen rest.
 */
enum class AdaptationKind { PROGRESSION, REGRESSION, MAINTENANCE }
