/*
 * Supplies longer Polish technique notes for each exercise, keyed by the same string ids that
 * ExerciseCatalog uses. Each ExerciseGuideDetail carries the muscles worked, a starting position,
 * two movement-phase instructions, common errors and safety warnings. getDetail is a plain map
 * lookup and returns null for an id it does not know. That differs from ExerciseCatalog.get, which
 * throws. The map holds ten entries, one for each id in ExerciseCatalog.all, and each key repeats
 * the id stored inside its value.
 */
package pl.britezo.aitrainer.training

/**
 * Being a Kotlin object, the guide map is built once, on first access, and shared by every caller.
 */
object ExerciseCatalogGuide {
    /**
     * Lookups go by the map key, not by the id field inside the value, so the two must be edited
     * together or a lookup returns a detail whose id differs from the one asked for. mapOf keeps
     * the last value for a repeated key, so a copied entry with an unchanged key silently replaces
     * the earlier one. Despite their names, descentTechnique holds the first phase of the movement
     * and ascentTechnique the return. For calf_raise and arm_raise that first phase goes upward,
     * and for plank it is the held position.
     */
    private val guides: Map<String, ExerciseGuideDetail> = mapOf(
        "squat" to ExerciseGuideDetail(
            id = "squat",
            muscles = listOf("Mięśnie czworogłowe ud", "Mięśnie pośladkowe", "Mięśnie kulszowo-goleniowe", "Stabilizatory tułowia"),
            startingPosition = "Stopy rozstawione na szerokość bioder lub barków, palce lekko na zewnątrz, klatka piersiowa uniesiona, wzrok przed siebie.",
            descentTechnique = "Inicjuj ruch cofnięciem bioder i zgięciem kolan, schodząc płynnie w dół do komfortowego zakresu (uda równolegle do podłoża).",
            ascentTechnique = "Wypchnij ciężar przez całe stopy, wracając do pełnego wyprostu w biodrach i kolanach bez przeprostu stawów.",
            commonErrors = listOf("Odrywanie pięt od podłoża", "Zapadanie się kolan do środka", "Nadmierne pochylanie tułowia do przodu"),
            safetyWarnings = listOf("Nie schodź głębiej niż pozwala na to komfort kolan i bioder.", "Zatrzymaj ruch przy jakimkolwiek bólu ostrym.")
        ),
        "chair_squat" to ExerciseGuideDetail(
            id = "chair_squat",
            muscles = listOf("Mięśnie czworogłowe ud", "Mięśnie pośladkowe"),
            startingPosition = "Stań ok. 15-20 cm przed stabilnym krzesłem lub ławką, stopy stabilnie na podłożu.",
            descentTechnique = "Kontrolowanie opuszczaj biodra w stronę krzesła, delikatnie dotykając siedziska bez całkowitego siadania i rozluźniania mięśni.",
            ascentTechnique = "Dynamicznie, lecz pod kontrolą, wyprostuj nogi wracając do pozycji stojącej.",
            commonErrors = listOf("Gwałtowne opadanie na krzesło", "Przenoszenie ciężaru tylko na palce stóp"),
            safetyWarnings = listOf("Upewnij się, że krzesło jest stabilne i nie przesuwa się.")
        ),
        "lunge" to ExerciseGuideDetail(
            id = "lunge",
            muscles = listOf("Mięśnie czworogłowe", "Pośladki", "Łydki", "Mięśnie głębokie"),
            startingPosition = "Pozycja wykroczna, tułów pionowo, ręce swobodnie wzdłuż ciała lub na biodrach.",
            descentTechnique = "Zegnij oba kolana pod kątem zbliżonym do 90°, kolano nogi zakrocznej zbliża się do podłoża.",
            ascentTechnique = "Wypchnij się przednią stopą do pozycji wyjściowej.",
            commonErrors = listOf("Wychodzenie kolana przedniego zbyt daleko poza palce", "Skręcanie miednicy"),
            safetyWarnings = listOf("Utrzymuj stabilną oś kolano-stopa.")
        ),
        "push_up" to ExerciseGuideDetail(
            id = "push_up",
            muscles = listOf("Mięśnie piersiowe", "Tricepsy", "Przedni akton barków", "Mięśnie brzucha"),
            startingPosition = "Podpór przodem, dłonie pod barkami, ciało w jednej prostej linii od głowy do pięt.",
            descentTechnique = "Zginaj łokcie prowadząc je pod kątem ok. 45° do tułowia, opuszczając klatkę w stronę podłoża.",
            ascentTechnique = "Wypchnij ciało do pozycji wyjściowej, nie blokując gwałtownie łokci.",
            commonErrors = listOf("Zapadanie się odcinka lędźwiowego", "Zadzieranie głowy", "Odstające łokcie pod kątem 90°"),
            safetyWarnings = listOf("W razie potrzeby wykonaj wersję z kolanami na podłożu.")
        ),
        "jumping_jack" to ExerciseGuideDetail(
            id = "jumping_jack",
            muscles = listOf("Mięśnie naramienne", "Łydki", "Mięśnie przywodziciele/odwodziciele"),
            startingPosition = "Stopy złączone, ręce opuszczone wzdłuż tułowia.",
            descentTechnique = "Wyskocz lekko rozstawiając stopy na boki, jednocześnie unosząc ramiona łukiem nad głowę.",
            ascentTechnique = "Zeskocz z powrotem do stóp złączonych i opuść ramiona.",
            commonErrors = listOf("Lądowanie na prostych kolanach bez amortyzacji", "Niekontrolowane machanie ramionami"),
            safetyWarnings = listOf("Ląduj miękko na śródstopiu.")
        ),
        "arm_raise" to ExerciseGuideDetail(
            id = "arm_raise",
            muscles = listOf("Mięśnie naramienne", "Czworoboczny"),
            startingPosition = "Pozycja stojąca stabilna, ramiona wzdłuż tułowia.",
            descentTechnique = "Unieś wyprostowane ramiona w przód lub na boki do wysokości barków lub nad głowę.",
            ascentTechnique = "Kontrolowany powrót w dół w wolniejszym tempie.",
            commonErrors = listOf("Zarzucanie tułowiem", "Zadzieranie barków do uszu"),
            safetyWarnings = listOf("Nie forsuj zakresu przy bolesności barku.")
        ),
        "biceps_curl" to ExerciseGuideDetail(
            id = "biceps_curl",
            muscles = listOf("Mięsień dwugłowy ramienia (biceps)", "Mięsień ramienny"),
            startingPosition = "Stań prosto, ramię przy tułowiu, przedramię wyprostowane.",
            descentTechnique = "Zegnij rękę w stawie łokciowym, utrzymując łokieć nieruchomo przy boku.",
            ascentTechnique = "Płynnie i wolno opuść przedramię do pełnego, ale nieprzeprostowanego zakresu.",
            commonErrors = listOf("Bujanie łokciem w przód i w tył", "Pomaganie sobie kołysaniem tułowia"),
            safetyWarnings = listOf("Utrzymuj stabilne nadgarstki.")
        ),
        "calf_raise" to ExerciseGuideDetail(
            id = "calf_raise",
            muscles = listOf("Mięsień brzuchaty łydki", "Mięsień płaszczkowaty"),
            startingPosition = "Stopy równolegle, ciężar równomiernie rozłożony na obu stopach.",
            descentTechnique = "Wznieś się wysoko na palce stóp, napinając mięśnie łydek.",
            ascentTechnique = "Powoli i pod pełną kontrolą opuść pięty do podłoża.",
            commonErrors = listOf("Szybkie, skaczące ruchy bez zatrzymania na górze", "Uciekanie kostek na zewnątrz"),
            safetyWarnings = listOf("W razie potrzeby asekuruj się ścianą lub meblem dla równowagi.")
        ),
        "march" to ExerciseGuideDetail(
            id = "march",
            muscles = listOf("Zginacze bioder", "Czworogłowe", "Mięśnie brzucha"),
            startingPosition = "Stań prosto, stopy na szerokość bioder.",
            descentTechnique = "Unoś naprzemiennie kolana do wysokości biodra (kąt 90°), utrzymując pionową sylwetkę.",
            ascentTechnique = "Odstawiaj stopę stabilnie i miękko na podłoże.",
            commonErrors = listOf("Garbienie się w odcinku piersiowym", "Przechylanie się na boki"),
            safetyWarnings = listOf("Dostosuj wysokość unoszenia kolana do własnego komfortu.")
        ),
        "plank" to ExerciseGuideDetail(
            id = "plank",
            muscles = listOf("Mięsień poprzeczny brzucha", "Mięsień prosty brzucha", "Stabilizatory kręgosłupa"),
            startingPosition = "Podpór na przedramionach lub dłoniach, łokcie pod barkami, ciało w prostej linii.",
            descentTechnique = "Utrzymuj stabilną, nieruchomą pozycję deski, napinając pośladki i brzuch.",
            ascentTechnique = "Po upływie czasu opuść kolana na podłoże.",
            commonErrors = listOf("Zapadanie się lędźwi w dół", "Zadzieranie bioder za wysoko", "Wstrzymywanie oddechu"),
            safetyWarnings = listOf("Oddychaj spokojnie i miarowo; przerwij przy bólu dolnych pleców.")
        )
    )

    /**
     * Returns the entry stored under exactly this key, or null when there is none, so every caller
     * has to handle the null case. Matching is case-sensitive: getDetail("squat") returns the
     * squat notes, while getDetail("Squat") returns null. As long as the keys stay matched with
     * ExerciseCatalog.all, any id obtained from a definition there finds a detail here.
     */
    fun getDetail(id: String): ExerciseGuideDetail? = guides[id]
}
