package pl.britezo.aitrainer.training

/**
 * Kotlin creates this single shared instance the first time it is accessed, and it is immutable
 * after that. Every caller sees the same list.
 */
object ExerciseCatalog {
    /**
     * Ids must be unique, because get returns the first match and a later duplicate could never be
     * looked up. The list order is the order callers see when iterating. Only plank sets isTimed.
     * Entries that leave out a unit argument use the ExerciseDefinition defaults. The
     * visibleLandmarks lists differ per exercise, so copying one entry to make a new one can keep
     * the wrong visibility requirement. The name and instruction strings are shown to the user as
     * written.
     */
    val all: List<ExerciseDefinition> = listOf(
        ExerciseDefinition(
            id = "squat",
            name = "Przysiad",
            defaultView = "bok",
            visibleLandmarks = listOf(11, 12, 23, 24, 25, 26, 27, 28, 31, 32),
            setupInstruction = "Stań wygodnie bokiem, nieruchomo przez dwie sekundy. Nie prostuj stawów na siłę.",
            liveMetric = "Kolano",
            liveSecondaryMetric = "Biodro",
        ),
        ExerciseDefinition(
            id = "chair_squat",
            name = "Przysiad do krzesła",
            defaultView = "bok",
            visibleLandmarks = listOf(11, 12, 23, 24, 25, 26, 27, 28, 31, 32),
            setupInstruction = "Ustaw stabilne krzesło i stań bokiem. Kamera nie potwierdza kontaktu z krzesłem.",
            liveMetric = "Kolano",
            liveSecondaryMetric = "Biodro",
        ),
        ExerciseDefinition(
            id = "lunge",
            name = "Wykrok",
            defaultView = "bok",
            visibleLandmarks = listOf(11, 12, 23, 24, 25, 26, 27, 28),
            setupInstruction = "Stań wygodnie bokiem i poczekaj na kalibrację. Licznik obserwuje zgięcie obu nóg.",
            liveMetric = "Średnie zgięcie kolan",
            liveSecondaryMetric = "Średnie zgięcie bioder",
        ),
        ExerciseDefinition(
            id = "push_up",
            name = "Pompka",
            defaultView = "bok",
            visibleLandmarks = listOf(11, 12, 13, 14, 15, 16, 23, 24, 25, 26, 27, 28),
            setupInstruction = "Ustaw pozycję startową bokiem do kamery. Potrzebne są widoczne barki, łokcie, dłonie, biodra i stopy.",
            liveMetric = "Zgięcie łokcia",
            liveSecondaryMetric = "Kąt biodra",
        ),
        ExerciseDefinition(
            id = "jumping_jack",
            name = "Pajacyk",
            defaultView = "przód",
            visibleLandmarks = listOf(11, 12, 15, 16, 23, 24, 27, 28),
            setupInstruction = "Stań przodem z opuszczonymi rękami. Kalibruję pozycję początkową.",
            liveMetric = "Uniesienie ramion",
            liveSecondaryMetric = "Rozstaw stóp",
            liveMetricUnit = "°",
            liveSecondaryMetricUnit = "% tułowia",
        ),
        ExerciseDefinition(
            id = "arm_raise",
            name = "Unoszenie ramion",
            defaultView = "przód",
            visibleLandmarks = listOf(11, 12, 13, 14, 15, 16, 23, 24),
            setupInstruction = "Stań przodem, ręce wygodnie opuszczone. Poczekaj dwie sekundy.",
            liveMetric = "Uniesienie ramion",
            liveSecondaryMetric = "Kąt łokci",
        ),
        ExerciseDefinition(
            id = "biceps_curl",
            name = "Uginanie ramienia",
            defaultView = "bok",
            visibleLandmarks = listOf(11, 12, 13, 14, 15, 16, 23, 24),
            setupInstruction = "Stań bokiem, opuść rękę i poczekaj nieruchomo. Nie blokuj łokcia na siłę.",
            liveMetric = "Zgięcie łokcia",
            liveSecondaryMetric = "Uniesienie ramienia",
        ),
        ExerciseDefinition(
            id = "calf_raise",
            name = "Wspięcie na palce",
            defaultView = "bok lub przód",
            visibleLandmarks = listOf(11, 12, 23, 24, 27, 28, 29, 30, 31, 32),
            setupInstruction = "Stań wygodnie, obie stopy i pięty muszą być widoczne. Poczekaj na kalibrację.",
            liveMetric = "Uniesienie pięt",
            liveSecondaryMetric = "Uniesienie kostek",
            liveMetricUnit = "% tułowia",
            liveSecondaryMetricUnit = "% tułowia",
        ),
        ExerciseDefinition(
            id = "march",
            name = "Marsz w miejscu",
            defaultView = "przód",
            visibleLandmarks = listOf(11, 12, 23, 24, 25, 26, 27, 28),
            setupInstruction = "Stań przodem. Licznik rejestruje kolejne uniesienia kolan z powrotem do pozycji początkowej.",
            liveMetric = "Uniesienie kolana",
            liveSecondaryMetric = "Różnica wysokości kolan",
            liveMetricUnit = "% tułowia",
            liveSecondaryMetricUnit = "% tułowia",
        ),
        ExerciseDefinition(
            id = "plank",
            name = "Deska — czas",
            defaultView = "bok",
            visibleLandmarks = listOf(11, 12, 13, 14, 23, 24, 25, 26, 27, 28),
            setupInstruction = "Ustaw pozycję deski bokiem. Mierzę czas widocznej pozycji, nie jej bezpieczeństwo ani jakość.",
            liveMetric = "Kąt biodra",
            liveSecondaryMetric = "Kąt kolana",
            isTimed = true,
        ),
    )

    /**
     * This is a linear scan, which is cheap for ten entries, and the first match wins. An id not
     * in the list throws IllegalStateException instead of returning null, so callers must pass an
     * id that exists in the list. ExerciseCatalogGuide.getDetail behaves differently and returns
     * null.
     */
    fun get(id: String): ExerciseDefinition =
        all.firstOrNull { it.id == id } ?: error("Unknown exercise")
}
