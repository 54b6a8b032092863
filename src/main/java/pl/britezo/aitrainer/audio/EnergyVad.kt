/*
 * Turns per-frame RMS energy into speech turn start and end events, keeping state between update
 * calls until reset.
 */
package pl.britezo.aitrainer.audio

import kotlin.math.sqrt

/** RMS-based voice activity end-pointer. */
class EnergyVad(private val threshold: Double = 280.0) {
    private var onset: Long? = null
    private var started: Long? = null
    private var lastVoice = 0L
    private var lastTime = -1L

    init {
        require(threshold > 0 && threshold.isFinite())
    }

    fun reset() { onset = null; started = null; lastVoice = 0; lastTime = -1 }

    fun update(pcm16: ShortArray, count: Int, nowMs: Long): VadObservation {
        // Timestamps must strictly increase, so frames arrive in order.
        require(count in 1..pcm16.size && nowMs >= 0 && nowMs > lastTime)
        lastTime = nowMs
        val rms = sqrt(pcm16.take(count).sumOf { it.toLong() * it }.toDouble() / count)
        if (rms >= threshold) {
            lastVoice = nowMs
            if (onset == null) onset = nowMs
            // Speech starts only after 40 ms of sustained loud frames; a quiet frame before then
            // clears the onset.
            if (started == null && nowMs - onset!! >= 40) {
                started = nowMs
                return VadObservation(VadState.START, rms)
            }
        } else if (started == null) {
            onset = null
        }
        started?.let { turnStart ->
            if (nowMs - lastVoice >= 800 || nowMs - turnStart >= 7_000) {
                val reason = if (nowMs - lastVoice >= 800) "silence" else "max_duration"
                onset = null; started = null
                return VadObservation(VadState.END, rms, reason)
            }
        }
        return VadObservation(if (started == null) VadState.SILENCE else VadState.SPEAKING, rms)
    }
}
