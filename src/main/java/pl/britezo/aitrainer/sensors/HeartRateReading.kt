package pl.britezo.aitrainer.sensors

/**
 * One Heart Rate Measurement notification, in beats per minute.
 */
data class HeartRateReading(val bpm: Int)
