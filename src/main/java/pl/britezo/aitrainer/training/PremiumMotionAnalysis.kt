/*
 * Derives per-rep tempo, stability and optional asymmetry metrics from a saved rep's phase
 * durations and knee range. summarize runs analyzeRep on every rep, averages the rounded results
 * and picks a verdict and recommendations from fixed thresholds.
 */
package pl.britezo.aitrainer.training

import pl.britezo.aitrainer.data.SavedRep

/**
 * Deterministyczna analiza ruchu z pełnego przebiegu powtórzeń.
 *
 * Wskaźniki służą jako automatyczne wskazówki treningowe.
 */
object PremiumMotionAnalysis {

    /**
     * Both phases are floored at 100 ms so no ratio divides by zero; descent 2000 ms and ascent
     * 1000 ms give tempoRatio 2.0 and stability 0.75.
     */
    fun analyzeRep(rep: SavedRep, exerciseId: String, bilateralKneeDiff: Double? = null): PremiumRepMetrics {
        val descentMs = rep.rep.descentMs.coerceAtLeast(100L)
        val ascentMs  = rep.rep.ascentMs.coerceAtLeast(100L)
        val tempoRatio = descentMs.toDouble() / ascentMs
        // Maps the shorter/longer phase ratio into 0.5 to 1.0, so equal phases score 1.0.
        val stability  = (minOf(descentMs, ascentMs).toDouble() / maxOf(descentMs, ascentMs) * 0.5 + 0.5).coerceIn(0.0, 1.0)
        // Knee difference as a percent of knee range, with the range floored at 1 degree; a
        // difference of 9 on a range of 90 gives 10.0.
        val asymmetry  = bilateralKneeDiff?.let { diff ->
            (kotlin.math.abs(diff) / (rep.rep.kneeRange.coerceAtLeast(1.0)) * 100.0).coerceIn(0.0, 100.0)
        }
        return PremiumRepMetrics(
            repNumber        = rep.rep.number,
            exerciseId       = exerciseId,
            romDegrees       = rep.rep.kneeRange,
            descentTempoMs   = descentMs,
            ascentTempoMs    = ascentMs,
            tempoRatio       = Math.rint(tempoRatio * 10.0) / 10.0,
            asymmetryIndex   = asymmetry?.let { Math.rint(it * 10.0) / 10.0 },
            stabilityScore   = Math.rint(stability * 100.0) / 100.0,
            confidence       = 0.85,
        )
    }

    fun summarize(reps: List<SavedRep>, exerciseId: String): PremiumMotionSummary {
        // With no reps, return zeros and no recommendations, because average() of an empty list
        // yields NaN.
        if (reps.isEmpty()) return PremiumMotionSummary(
            exerciseId = exerciseId, totalReps = 0,
            avgRomDegrees = 0.0, avgTempoRatio = 0.0,
            avgAsymmetryPercent = null, avgStabilityScore = 0.0,
            qualitySummary = "Brak zarejestrowanych powtórzeń do analizy.",
            recommendations = emptyList(),
        )
        // The averages below use the already rounded per-rep values.
        val perRep = reps.map { analyzeRep(it, exerciseId) }
        val avgRom  = perRep.map { it.romDegrees }.average()
        val avgTempo = perRep.map { it.tempoRatio }.average()
        val avgStab  = perRep.map { it.stabilityScore }.average()
        val avgAsym  = perRep.mapNotNull { it.asymmetryIndex }.let { if (it.isEmpty()) null else it.average() }
        // Tempo advice is skipped for ratios from 1.0 up to 1.5; the other rules add
        // independently.
        val recs = buildList {
            if (avgTempo < 1.0) add("Zwolnij fazę opuszczania. Faza ekscentryczna powinna trwać dłużej niż unoszenie.")
            if (avgTempo >= 1.5) add("Bardzo dobra kontrola ekscentryczna — tempo kontrolowane.")
            if (avgRom < 65.0) add("Płytki średni zakres ruchu. Skup się na pełnym, ale bezpiecznym zakresie.")
            if (avgAsym != null && avgAsym > 15.0) add("Wykryto asymetrię między stronami (~${avgAsym.toInt()}%). Zwróć uwagę na równomierne rozłożenie ciężaru.")
        }
        // First match wins: stability 0.75 with tempo 2.0 misses the first branch and gets the
        // second.
        val summary = if (avgStab >= 0.8 && avgTempo >= 1.2) "Wysoka płynność i równomierne tempo całego ruchu."
        else if (avgStab >= 0.65) "Dobra kontrola, stabilny tor powtórzeń."
        else "Ruch zmienny tempowo — zalecane spokojniejsze, powtarzalne serie."
        return PremiumMotionSummary(
            exerciseId = exerciseId, totalReps = reps.size,
            avgRomDegrees = Math.rint(avgRom * 10.0) / 10.0,
            avgTempoRatio = Math.rint(avgTempo * 10.0) / 10.0,
            avgAsymmetryPercent = avgAsym?.let { Math.rint(it * 10.0) / 10.0 },
            avgStabilityScore = Math.rint(avgStab * 100.0) / 100.0,
            qualitySummary = summary, recommendations = recs,
        )
    }
}
