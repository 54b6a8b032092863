/*
 * Maps exact Polish phrases, written without diacritics, to pain or effort feedback and returns
 * null for any other text.
 */
package pl.britezo.aitrainer.audio

object PolishFeedbackCommands {
    /** Parses the structured pain and effort utterances spoken after a session. */
    fun parse(text: String): FeedbackCommand? {
        if (text == "zapisz bol po sesji") return FeedbackCommand(pain = true)
        if (text == "zapisz brak bolu po sesji") return FeedbackCommand(pain = false)

        val match = Regex("zapisz wysilek ([a-z0-9]+)").matchEntire(text) ?: return null
        val values = listOf(
            "zero", "jeden", "dwa", "trzy", "cztery", "piec", "szesc", "siedem",
            "osiem", "dziewiec", "dziesiec",
        )
        val spoken = match.groupValues[1]
        // Accepts digits or a number word; an unknown word gives -1 from indexOf and fails the
        // 0..10 check, and so does "11".
        val value = spoken.toIntOrNull() ?: values.indexOf(spoken)
        return if (value in 0..10) FeedbackCommand(effort = value) else null
    }
}
