/*
 * Holds one workout plan's settings as an immutable value whose constructor rejects out-of-range
 * fields, so every instance obeys the same limits, including one rebuilt from JSON. json writes
 * the fields out and parse feeds them back through that constructor. The exercise, target and next
 * training day are derived from the stored fields on each access.
 */
package pl.britezo.aitrainer.data

import java.time.LocalDate
import org.json.JSONObject
import pl.britezo.aitrainer.training.ExerciseCatalog
import pl.britezo.aitrainer.training.ExerciseDefinition

data class TrainerPreferences(
    val goal: String = "Regularność",
    val experience: String = "Początkujący",
    val planName: String = "Mój plan",
    val sets: Int = 1,
    val reps: Int = 10,
    val rest: Int = 60,
    val days: Int = 21,
    val style: String = "Spokojny",
    val countAloud: Boolean = true,
    val rate: Float = .95f,
    val talk: String = "Normalnie",
    val exerciseId: String = "squat",
    val durationSeconds: Int = 30
) {
    /**
     * Each failed require throws IllegalArgumentException, so bad input from parse or any caller
     * never yields an instance.
     */
    init {
        require(goal.length <= 80 && experience.length <= 80 && planName.isNotBlank() && planName.length <= 80)
        // With days in 1..127, at least one of the seven low bits is set and none above them, so
        // nextDay's scan of seven days from today always finds a match: days = 1 with a Wednesday
        // start gives the Monday five days later.
        require(sets in 1..3 && reps in 1..10 && rest in 30..300 && days in 1..127)
        // Look the exercise up in the catalog to validate the id
        ExerciseCatalog.get(exerciseId)
        require(durationSeconds in 15..120)
        require(style in listOf("Spokojny", "Techniczny", "Motywujący", "Wymagający"))
        require(rate.isFinite() && rate in 0.7f..1.3f && talk in listOf("Mniej", "Normalnie", "Więcej"))
    }

    val exercise: ExerciseDefinition
        get() = ExerciseCatalog.get(exerciseId)
    /**
     * Timed exercises count seconds, so the target is durationSeconds; otherwise it is reps.
     */
    val target: Int
        get() = if (exercise.timed) durationSeconds else reps

    fun description(): String = "${exercise.name}, $sets serii po $target ${exercise.countUnit}, przerwa $rest sekund"

    // days is a weekday bitmask: bit 0 is Monday, bit 6 is Sunday
    fun nextDay(from: LocalDate = LocalDate.now()): LocalDate =
        (0..6)
            .map { from.plusDays(it.toLong()) }
            .first { (days and (1 shl (it.dayOfWeek.value - 1))) != 0 }

    /**
     * rate is stored as a Double, which parse reads with optDouble and narrows back to Float.
     */
    fun json(): String =
        JSONObject()
            .put("goal", goal)
            .put("experience", experience)
            .put("name", planName)
            .put("sets", sets)
            .put("reps", reps)
            .put("rest", rest)
            .put("days", days)
            .put("style", style)
            .put("countAloud", countAloud)
            .put("rate", rate.toDouble())
            .put("talk", talk)
            .put("exerciseId", exerciseId)
            .put("durationSeconds", durationSeconds)
            .toString()

    companion object {
        // The first seven keys are required, and getString/getInt throw JSONException when one is
        // absent; the rest fall back to the constructor defaults. The key name fills planName.
        fun parse(text: String): TrainerPreferences {
            val o = JSONObject(text)
            return TrainerPreferences(
                o.getString("goal"),
                o.getString("experience"),
                o.getString("name"),
                o.getInt("sets"),
                o.getInt("reps"),
                o.getInt("rest"),
                o.getInt("days"),
                o.optString("style", "Spokojny"),
                o.optBoolean("countAloud", true),
                o.optDouble("rate", .95).toFloat(),
                o.optString("talk", "Normalnie"),
                o.optString("exerciseId", "squat"),
                o.optInt("durationSeconds", 30)
            )
        }
    }
}
