/*
 * Turns one already normalized Polish phrase (lowercase, no diacritics or punctuation) into a
 * preference change, or returns null. The forms are tried in a fixed order: exercise choice, hold
 * duration, fixed phrases for talk, counting, rate and style, then sets or reps, and finally rest.
 * Once a numeric pattern matches, its result is final, so an out-of-range or unparsable number
 * gives null and never falls through to later forms.
 */
package pl.britezo.aitrainer.audio


object PolishPreferenceCommands {
    fun parse(text: String): PreferenceCommand? {
        val exercises = mapOf(
            "przysiad" to "squat",
            "przysiad do krzesla" to "chair_squat",
            "wykrok" to "lunge",
            "pompka" to "push_up",
            "pajacyk" to "jumping_jack",
            "unoszenie ramion" to "arm_raise",
            "uginanie ramienia" to "biceps_curl",
            "wspiecie na palce" to "calf_raise",
            "marsz w miejscu" to "march",
            "deska" to "plank",
        )
        if (text.startsWith("wybierz ")) {
            // An unknown exercise name after the prefix does not return here; the text goes on to
            // the later checks.
            exercises[text.removePrefix("wybierz ")]?.let { return PreferenceCommand("exercise", it) }
        }
        val duration = Regex("""(?:ustaw )?czas ([0-9]+) sekund""").matchEntire(text)
        // toIntOrNull also rejects digit runs too long for Int, and accepted hold times are 15 to
        // 120 seconds, so "czas 10 sekund" gives null.
        if (duration != null) return duration.groupValues[1].toIntOrNull()
            ?.takeIf { it in 15..120 }?.let { PreferenceCommand("duration", it.toString()) }
        val map = mapOf(
            "mow mniej" to PreferenceCommand("talk", "Mniej"),
            "mow wiecej" to PreferenceCommand("talk", "Więcej"),
            "mow normalnie" to PreferenceCommand("talk", "Normalnie"),
            "nie licz na glos" to PreferenceCommand("count", "false"),
            "licz na glos" to PreferenceCommand("count", "true"),
            "mow wolniej" to PreferenceCommand("rate", "0.8"),
            "mow szybciej" to PreferenceCommand("rate", "1.1"),
            "styl spokojny" to PreferenceCommand("style", "Spokojny"),
            "styl techniczny" to PreferenceCommand("style", "Techniczny"),
            "styl motywujacy" to PreferenceCommand("style", "Motywujący"),
            "styl wymagajacy" to PreferenceCommand("style", "Wymagający"),
        )
        map[text]?.let { return it }
        val words = mapOf(
            "jedna" to 1,
            "jeden" to 1,
            "dwie" to 2,
            "dwa" to 2,
            "trzy" to 3,
            "cztery" to 4,
            "piec" to 5,
            "szesc" to 6,
            "siedem" to 7,
            "osiem" to 8,
            "dziewiec" to 9,
            "dziesiec" to 10,
        )
        val number =
            Regex("""(?:ustaw )?([a-z0-9]+) (serie|serii|seria|powtorzen|powtorzenia)""").matchEntire(text)
        if (number != null) {
            // The count may be digits or a number word from the table; a word missing from the
            // table ends parsing with null.
            val value = number.groupValues[1].toIntOrNull() ?: words[number.groupValues[1]] ?: return null
            val field = if (number.groupValues[2].startsWith("seri")) "sets" else "reps"
            // Sets accept 1 to 3 and reps accept 1 to 10, so "piec serii" parses to 5 sets and
            // then returns null.
            return (if (field == "sets") 1..3 else 1..10).takeIf { value in it }
                ?.let { PreferenceCommand(field, value.toString()) }
        }
        if (text == "przerwa minuta" || text == "przerwa jedna minuta") return PreferenceCommand("rest", "60")
        if (text == "przerwa dwie minuty") return PreferenceCommand("rest", "120")
        val rest = Regex("""(?:ustaw )?przerwa ([0-9]+) sekund""").matchEntire(text)
        // Numeric rest is kept only between 30 and 300 seconds; the two fixed phrases above cover
        // one and two minutes.
        if (rest != null) return rest.groupValues[1].toIntOrNull()?.takeIf { it in 30..300 }
            ?.let { PreferenceCommand("rest", it.toString()) }
        return null
    }
}
