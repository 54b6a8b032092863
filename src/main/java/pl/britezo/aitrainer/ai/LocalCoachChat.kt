/*
 * Chat contract: ask with a question and facts, cancel with a reason, and close.
 */
package pl.britezo.aitrainer.ai

interface LocalCoachChat : AutoCloseable {
    fun ask(question: String, facts: TrainingFacts)
    fun cancel(reason: String)
}
