/*
 * Holds a status, count and target; construction rejects counts above target or targets outside
 * 1..360.
 */
package pl.britezo.aitrainer.ai

data class TrainingFacts(
    val status: String,
    val count: Int,
    val target: Int,
    val geometry: String,
    val style: String = "Spokojny", val exercise: String = "Przysiad", val unit: String = "powtórzeń",
) {
    init { require(count in 0..target && target in 1..360) }
}
