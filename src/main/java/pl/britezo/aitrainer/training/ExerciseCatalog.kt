/*
 * Holds the fixed set of exercise definitions and resolves one of them from its string id. Each
 * ExerciseDefinition bundles a camera view label, a list of integer point indices, a Polish setup
 * instruction, the names of the primary and secondary measured values, optional unit labels and a
 * timed flag. Callers read all for the full ordered list, or call get to turn a stored id back
 * into its definition. The ids here are the same ten keys that ExerciseCatalogGuide uses for its
 * longer technique notes, but nothing in either object checks that the two sets stay matched.
 */
package pl.britezo.aitrainer.training

/**
 * Being a Kotlin object, the catalog is built once, on first access, and every caller shares that
 * one instance. Because all is a read-only List, callers cannot change it through this reference.
 */
object ExerciseCatalog {
    /**
     * Ids must be unique, because get returns the first match and a later duplicate could never be
     * looked up. The list order is the order callers see when iterating. Only plank sets timed.
     * Entries that leave out a unit argument use the ExerciseDefinition defaults. The
     * points lists differ per exercise, so copying one entry to make a new one can keep
     * the wrong visibility requirement. The name and instruction strings are shown to the user as
     * written.
     */
    val all: List<ExerciseDefinition> = listOf(
        ExerciseDefinition(
            id = "squat",
            name = "Przysiad",
            view = "bok",
            points = listOf(11, 12, 23, 24, 25, 26, 27, 28, 31, 32),
            guide = "Stań wygodnie bokiem, nieruchomo przez dwie sekundy. Nie prostuj stawów na siłę.",
            primary = "Kolano",
            secondary = "Biodro",
        ),
        ExerciseDefinition(
            id = "chair_squat",
            name = "Przysiad do krzesła",
            view = "bok",
            points = listOf(11, 12, 23, 24, 25, 26, 27, 28, 31, 32),
            guide = "Ustaw stabilne krzesło i stań bokiem. Kamera nie potwierdza kontaktu z krzesłem.",
            primary = "Kolano",
            secondary = "Biodro",
        ),
        ExerciseDefinition(
            id = "lunge",
            name = "Wykrok",
            view = "bok",
            points = listOf(11, 12, 23, 24, 25, 26, 27, 28),
            guide = "Stań wygodnie bokiem i poczekaj na kalibrację. Licznik obserwuje zgięcie obu nóg.",
            primary = "Średnie zgięcie kolan",
            secondary = "Średnie zgięcie bioder",
        ),
        ExerciseDefinition(
            id = "push_up",
            name = "Pompka",
            view = "bok",
            points = listOf(11, 12, 13, 14, 15, 16, 23, 24, 25, 26, 27, 28),
            guide = "Ustaw pozycję startową bokiem do kamery. Potrzebne są widoczne barki, łokcie, dłonie, biodra i stopy.",
            primary = "Zgięcie łokcia",
            secondary = "Kąt biodra",
        ),
        ExerciseDefinition(
            id = "jumping_jack",
            name = "Pajacyk",
            view = "przód",
            points = listOf(11, 12, 15, 16, 23, 24, 27, 28),
            guide = "Stań przodem z opuszczonymi rękami. Kalibruję pozycję początkową.",
            primary = "Uniesienie ramion",
            secondary = "Rozstaw stóp",
            unitA = "°",
            unitB = "% tułowia",
        ),
        ExerciseDefinition(
            id = "arm_raise",
            name = "Unoszenie ramion",
            view = "przód",
            points = listOf(11, 12, 13, 14, 15, 16, 23, 24),
            guide = "Stań przodem, ręce wygodnie opuszczone. Poczekaj dwie sekundy.",
            primary = "Uniesienie ramion",
            secondary = "Kąt łokci",
        ),
        ExerciseDefinition(
            id = "biceps_curl",
            name = "Uginanie ramienia",
            view = "bok",
            points = listOf(11, 12, 13, 14, 15, 16, 23, 24),
            guide = "Stań bokiem, opuść rękę i poczekaj nieruchomo. Nie blokuj łokcia na siłę.",
            primary = "Zgięcie łokcia",
            secondary = "Uniesienie ramienia",
        ),
        ExerciseDefinition(
            id = "calf_raise",
            name = "Wspięcie na palce",
            view = "bok lub przód",
            points = listOf(11, 12, 23, 24, 27, 28, 29, 30, 31, 32),
            guide = "Stań wygodnie, obie stopy i pięty muszą być widoczne. Poczekaj na kalibrację.",
            primary = "Uniesienie pięt",
            secondary = "Uniesienie kostek",
            unitA = "% tułowia",
            unitB = "% tułowia",
        ),
        ExerciseDefinition(
            id = "march",
            name = "Marsz w miejscu",
            view = "przód",
            points = listOf(11, 12, 23, 24, 25, 26, 27, 28),
            guide = "Stań przodem. Licznik rejestruje kolejne uniesienia kolan z powrotem do pozycji początkowej.",
            primary = "Uniesienie kolana",
            secondary = "Różnica wysokości kolan",
            unitA = "% tułowia",
            unitB = "% tułowia",
        ),
        ExerciseDefinition(
            id = "plank",
            name = "Deska — czas",
            view = "bok",
            points = listOf(11, 12, 13, 14, 23, 24, 25, 26, 27, 28),
            guide = "Ustaw pozycję deski bokiem. Mierzę czas widocznej pozycji, nie jej bezpieczeństwo ani jakość.",
            primary = "Kąt biodra",
            secondary = "Kąt kolana",
            timed = true,
        ),
    )

    /**
     * Walks all from the start and returns the first entry whose id is exactly equal to the
     * argument, so the comparison is case-sensitive. With ten entries the scan is cheap. If
     * nothing matches, error throws IllegalStateException with the message "Unknown exercise", so
     * a caller holding an id from outside this list must catch it or check first. For example,
     * get("plank") returns the last entry, which is the one with timed = true, while get("Plank")
     * throws.
     */
    fun get(id: String): ExerciseDefinition =
        all.firstOrNull { it.id == id } ?: error("Unknown exercise")
}
