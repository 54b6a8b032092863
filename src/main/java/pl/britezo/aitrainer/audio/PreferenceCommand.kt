/*
 * Carries one preference change as field and value strings, as produced by the Polish parser. It
 * offers a spoken Polish confirmation and a copy of the preferences with that field replaced.
 */
package pl.britezo.aitrainer.audio

import pl.britezo.aitrainer.data.TrainerPreferences
import pl.britezo.aitrainer.training.ExerciseCatalog

data class PreferenceCommand(val field: String, val value: String) {
    /**
     * Unknown fields still get a generic confirmation instead of failing.
     */
    fun confirmation(): String = when (field) {
        "reps" -> "Powtórzenia w serii: $value."
        "sets" -> "Liczba serii w planie: $value."
        "duration" -> "Czas pozycji w planie: $value sekund."
        "rest" -> "Przerwa w planie: $value sekund."
        "exercise" -> "Ćwiczenie w planie: ${ExerciseCatalog.get(value).name}."
        "talk" -> "Liczba komunikatów: $value."
        "count" -> if (value == "true") "Liczenie powtórzeń głosem włączone." else "Liczenie powtórzeń głosem wyłączone."
        "rate" -> "Tempo głosu zmienione."
        "style" -> "Styl komunikacji: $value."
        else -> "Ustawienie zmienione."
    }

    /**
     * Values are converted strictly: a non-numeric number throws NumberFormatException, "count"
     * accepts only "true" or "false", and an unknown field throws IllegalStateException.
     */
    fun apply(p: TrainerPreferences): TrainerPreferences = when (field) {
        "reps" -> p.copy(reps = value.toInt())
        "sets" -> p.copy(sets = value.toInt())
        "duration" -> p.copy(durationSeconds = value.toInt())
        "rest" -> p.copy(rest = value.toInt())
        "exercise" -> p.copy(exerciseId = value)
        "talk" -> p.copy(talk = value)
        "count" -> p.copy(countAloud = value.toBooleanStrict())
        "rate" -> p.copy(rate = value.toFloat())
        "style" -> p.copy(style = value)
        else -> error("Unsupported preference")
    }
}
