/*
 * A partial feedback update in which unset fields keep the previous values; at least one field is
 * required, and effort must be 0..10.
 */
package pl.britezo.aitrainer.audio

import pl.britezo.aitrainer.data.SessionFeedback

data class FeedbackCommand(val effort: Int? = null, val pain: Boolean? = null) {
    init {
        require(effort == null || effort in 0..10)
        require(effort != null || pain != null)
    }

    fun apply(previous: SessionFeedback?): SessionFeedback = SessionFeedback(
        effort = effort ?: previous?.effort,
        pain = pain ?: previous?.pain,
    )
}
