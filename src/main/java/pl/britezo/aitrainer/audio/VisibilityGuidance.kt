/*
 * Turns a per-frame full-body visibility flag into occasional Polish coach messages, debouncing
 * changes and rate-limiting repeats.
 */
package pl.britezo.aitrainer.audio

internal class VisibilityGuidance {
    private var candidate: Boolean? = null
    private var since = 0L
    private var announced: Boolean? = null
    private var lastMessage: Long? = null
    fun update(visible: Boolean, nowMs: Long): CoachMessage? {
        // The visibility state must stay stable for a second before it is announced
        if (candidate != visible || nowMs < since) { candidate = visible; since = nowMs }
        // Visible is never re-announced, while not visible repeats after 15 s; e.g. announced at 0
        // and still hidden at 15 000 gives another warning.
        if (nowMs - since < 1_000L || announced == visible && (visible || lastMessage?.let { nowMs - it < 15_000L } == true)) return null
        // Any two messages stay at least 4 s apart.
        if (lastMessage?.let { nowMs - it < 4_000L } == true) return null
        announced = visible; lastMessage = nowMs
        return if (visible) CoachMessage("Widzę punkty całej sylwetki. Pomiar wymaga ujęcia bocznego. Widoczność nie jest oceną techniki.", AudioCue.READY)
        else CoachMessage("Nie widzę dobrze całej sylwetki. Odsuń się tak, żebym widział głowę i stopy.", AudioCue.WARNING)
    }
}
