/*
 * Holds a user's post-session effort and pain answers, checks them when the object is created, and
 * renders them as a Polish description.
 */
package pl.britezo.aitrainer.data

import java.time.Instant

data class SessionFeedback(
        val effort: Int?,
        val pain: Boolean?,
        val updated: String = Instant.now().toString()
) {
    /**
     * Construction throws if effort is outside 0..10, if both answers are null, or if updated is
     * over 40 characters or not a parseable instant.
     */
    init {
        require(effort == null || effort in 0..10)
        require(effort != null || pain != null)
        require(updated.length <= 40)
        Instant.parse(updated)
    }

    fun description(): String {
        val wysiłek = if (effort == null) "nie podano" else "$effort z 10"
        val bolStan =
                when (pain) {
                    true -> "zgłoszony"
                    false -> "nie zgłoszono"
                    null -> "nie podano"
                }
        return "Wysiłek: $wysiłek. Ból: $bolStan. To odpowiedzi użytkownika, nie ocena kamery."
    }
}
