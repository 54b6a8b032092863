/*
 * Picks at most one coaching cue for a completed or rejected rep, with a cooldown shared by both
 * paths. analyzeRep builds candidate observations from rep tempo and ranges and returns the one
 * with the highest priority. analyzeRejection maps two rejection reasons to fixed cues. Each cue
 * it returns records its time and kind, and reset() clears both.
 */
package pl.britezo.aitrainer.training

class SquatFormAnalyzer(private val cooldownMs: Long = 7_000) {
    /**
     * A lastCueTime of -1 means no cue has been given yet, so no cooldown applies.
     */
    private var lastCueTime = -1L; private var lastEmittedKind: FormIssueKind? = null

    fun reset() {
        lastCueTime = -1L
        lastEmittedKind = null
    }

    fun analyzeRep(
        rep: SquatRep, 
        geometry: SquatGeometry, 
        nowMs: Long,
        talkLevel: String = "Standard"
    ): FormObservation? {
        // Only the status and the presence of a calibration are read from geometry.
        if (geometry.status != GeometryStatus.READY || geometry.calibration == null) return null
        // With a cue at 10000 and the default 7000 ms cooldown, the next cue can come no earlier
        // than 17000.
        if (lastCueTime >= 0 && nowMs - lastCueTime < cooldownMs) return null
        
        val candidates = mutableListOf<FormObservation>()
        
        // 1. Zbyt szybkie zejście
        if (rep.descentMs < 750L) {
            candidates += FormObservation(
                FormIssueKind.TEMPO_TOO_FAST_DESCENT,
                "Kontroluj ruch w dół. Schodź wolniej.",
                90, nowMs, rep.number, rep.descentMs.toDouble()
            )
        }
        
        // 2. Zbyt duże pochylanie tułowia
        val forwardLeanProxy = rep.hipRange - rep.kneeRange
        if (forwardLeanProxy > 28) {
            candidates += FormObservation(
                FormIssueKind.TORSO_LEAN_EXCESSIVE,
                "Utrzymuj klatkę piersiową uniesioną, unikaj nadmiernego pochylania.",
                80, nowMs, rep.number, forwardLeanProxy
            )
        }
        
        // 3. Zbyt płytkie przysiady
        if (rep.kneeRange < 62) {
            candidates += FormObservation(
                FormIssueKind.DEPTH_SHALLOW,
                "Zejdź nieco głębiej, jeśli pozwala na to Twój komfort.",
                70, nowMs, rep.number, rep.kneeRange
            )
        }
        
        // 4. Świetny i poprawny powtórzenie - krótki komunikat zachęcający
        if (candidates.isEmpty() && talkLevel != "Mniej" && rep.kneeRange >= 80 && rep.descentMs >= 1000L) {
            // Praise is never given twice in a row, although another cue in between allows it
            // again.
            if (lastEmittedKind != FormIssueKind.DEPTH_OPTIMAL) {
                candidates += FormObservation(
                    FormIssueKind.DEPTH_OPTIMAL,
                    "Dobra głębokość i tempo.",
                    20, nowMs, rep.number, rep.kneeRange
                )
            }
        }
        
        if (candidates.isEmpty()) return null
        
        // Wybór najwyższego priorytetu
        val selected = candidates.maxByOrNull { it.priority } ?: return null
        // The cooldown starts only when a cue is actually returned.
        lastCueTime = nowMs
        lastEmittedKind = selected.kind
        return selected
    }

    fun analyzeRejection(reason: String, geometry: SquatGeometry, nowMs: Long): FormObservation? {
        // Unlike analyzeRep, this ignores the geometry status.
        if (lastCueTime >= 0 && nowMs - lastCueTime < cooldownMs) return null
        
        // Any other reason gives no cue and does not start the cooldown.
        val obs = when (reason) {
            "descent_too_fast" -> FormObservation(
                FormIssueKind.TEMPO_TOO_FAST_DESCENT,
                "Zbyt gwałtowne zejście w dół. Prowadź ruch stabilnie.",
                95, nowMs
            )
            "insufficient_range" -> FormObservation(
                FormIssueKind.DEPTH_SHALLOW,
                "Ruch nie osiągnął pełnego zakresu powtórzenia.",
                65, nowMs
            )
            else -> null
        }
        if (obs != null) {
            lastCueTime = nowMs
            lastEmittedKind = obs.kind
        }
        return obs
    }
}
