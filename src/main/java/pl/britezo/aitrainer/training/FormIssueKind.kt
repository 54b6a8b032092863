/*
 * Kinds of technique observation, covering depth, tempo, torso lean and an uncertain view.
 */
package pl.britezo.aitrainer.training

/** Lista typów obserwacji technicznych. */
enum class FormIssueKind {
    DEPTH_OPTIMAL,
    DEPTH_SHALLOW,
    TEMPO_TOO_FAST_DESCENT,
    TEMPO_TOO_SLOW_ASCENT,
    TORSO_LEAN_EXCESSIVE,
    VIEW_UNCERTAIN,
}
