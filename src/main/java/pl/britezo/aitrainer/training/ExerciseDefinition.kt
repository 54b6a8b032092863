/*
 * Describes one exercise: its labels, tracked point indices, guide text, two measurement names
 * with units and a timed flag. countUnit and measurements turn these into display text.
 */
package pl.britezo.aitrainer.training

data class ExerciseDefinition(
    val id: String,
    val name: String,
    val view: String,
    val points: List<Int>,
    val guide: String,
    val primary: String,
    val secondary: String,
    val unitA: String = "°",
    val unitB: String = "°",
    val timed: Boolean = false,
    val validated: Boolean = false,
    val ruleVersion: Int = 1,
) {
    val countUnit: String
        get() = if (timed) "sekund" else "powtórzeń"

    fun measurements(a: Double?, b: Double?): String {
        // A null reading shows as a dash. The value 92.345 prints as 92.3, using the default
        // locale's decimal separator.
        val formattedA = a?.let { "%.1f".format(it) } ?: "—"
        val formattedB = b?.let { "%.1f".format(it) } ?: "—"
        return "$primary: $formattedA$unitA • $secondary: $formattedB$unitB"
    }
}
