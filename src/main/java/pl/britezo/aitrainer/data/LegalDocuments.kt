/*
 * Holds the fixed texts of the app's legal documents as string properties of a singleton object,
 * so every caller reads the same values with no setup or call order needed. Five of them are
 * Polish raw strings, and the Google Play data safety summary is in English. None of them has any
 * formatting logic: line breaks, section numbers and capitalised emphasis live in the text itself.
 * Whatever displays them must keep the newlines to preserve their layout.
 */
package pl.britezo.aitrainer.data

/**
 * Polish legal documents shown in the app: terms of service, privacy policy (RODO),
 * AI Act transparency card, accessibility statement and Google Play data safety summary.
 */
object LegalDocuments {

    /**
     * Terms of service text in six numbered sections. As a raw string it keeps every newline and
     * every leading space exactly as written, and nothing here trims it. That is why the
     * continuation lines start at the left margin: indenting them in the source would indent the
     * displayed text. Plain and typographic quotes inside need no escaping, but a dollar sign
     * followed by a name or a brace would turn into a string template. It has a version header
     * line of the same form as the privacy policy's.
     */
    val TERMS_OF_SERVICE = """REGULAMIN ŚWIADCZENIA USŁUG I LICENCJI APLIKACJI MOBILNEJ AITRAINER
Wersja: 1.0.0 | Obowiązuje od: 2026-10-12

§ 1. POSTANOWIENIA OGÓLNE I DANE USŁUGODAWCY
1. Niniejszy Regulamin określa zasady korzystania z aplikacji mobilnej AiTrainer („Aplikacja”).
2. Usługodawcą i licencjodawcą jest "EXAMPLECO" Spółka z ograniczoną odpowiedzialnością z siedzibą w Miasteczku (ul. Przykładowa 1, 00-000 Miasteczko), wpisana do rejestru przedsiębiorców Krajowego Rejestru Sądowego prowadzonego przez Sąd Rejonowy Poznań – Nowe Miasto i Wilda w Poznaniu pod numerem KRS: 0000000000, NIP: 0000000000, REGON: 000000000, kapitał zakładowy: 50 000,00 zł („EXAMPLECO”).
3. Kontakt z Usługodawcą: e-mail: biuro@exampleco.example, strona WWW: www.exampleco.example.

§ 2. CHARAKTER APLIKACJI I PRYWATNOŚĆ OFFLINE-FIRST
1. AiTrainer jest lokalną aplikacją wspomagającą trening fizyczny, działającą w architekturze Offline-First.
2. Wszelkie algorytmy detekcji pozycji ciała (MediaPipe), rozpoznawania mowy (Vosk STT), asystenta tekstowego (llama.cpp) oraz liczenia powtórzeń są wykonywane bezpośrednio na procesorze urządzenia Użytkownika.
3. Aplikacja NIE przesyła strumienia wideo z kamery, nagrań audio ani danych treningowych do chmury ani zewnętrznych serwerów.
4. Korzystanie z Aplikacji nie wymaga rejestracji konta sieciowego ani podawania danych osobowych.

§ 3. WYMOGI TECHNICZNE I BEZPIECZEŃSTWO KORZYSTANIA
1. Do prawidłowego działania Aplikacji wymagane jest urządzenie mobilne z systemem Android 8.0 lub nowszym, wbudowaną sprawną kamerą oraz mikrofonem (do obsługi komend głosowych).
2. Użytkownik zobowiązany jest do zapewnienia bezpiecznego otoczenia treningowego o wymiarach co najmniej 2 x 2 metry wolnej przestrzeni, stabilnego podłoża oraz właściwego oświetlenia.
3. Aplikacja przeznaczona jest dla Użytkowników, którzy ukończyli 16 lat.

§ 4. WAŻNE ZASTRZEŻENIE ZDROWOTNE I MEDYCZNE
1. Aplikacja AiTrainer stanowi narzędzie pomocnicze i NIE JEST wyrobem medycznym w rozumieniu przepisów prawa.
2. Podpowiedzi techniczne, kąty stawowe oraz komunikaty generowane przez asystenta AI mają charakter wyłącznie orientacyjny i edukacyjny.
3. Aplikacja nie stawia diagnoz medycznych, nie gwarantuje braku kontuzji i nie zastępuje profesjonalnej konsultacji z lekarzem lub fizjoterapeutą.
4. W przypadku wystąpienia bólu, zawrotów głowy, duszności lub złego samopoczucia należy BEZWZGLĘDNIE i NATYCHMIAST przerwać ćwiczenia.

§ 5. REKLAMACJE I ODSTĄPIENIE OD UMOWY
1. Użytkownik będący konsumentem ma prawo zgłosić reklamację dotyczącą funkcjonowania Aplikacji drogą elektroniczną na adres: reklamacje@exampleco.example.
2. Reklamacja powinna zawierać opis problemu oraz model urządzenia.
3. Usługodawca rozpatruje reklamacje w terminie 14 dni kalendarzowych od dnia ich doręczenia.
4. Konsument ma prawo do odstąpienia od umowy licencyjnej na zasadach określonych w ustawie o prawach konsumenta.

§ 6. PRAWO WŁAŚCIWE
1. Prawem właściwym dla niniejszego Regulaminu jest prawo Rzeczypospolitej Polskiej, z zachowaniem bezwzględnie obowiązujących przepisów chroniących konsumentów w ich państwie zamieszkania."""

    /**
     * Privacy policy text. Section 2 makes a claim for each component: camera frames stay in
     * memory only, speech commands are recognised locally, the language model runs offline and the
     * local database is encrypted. Section 5 promises a JSONL export of training history and a
     * one-click wipe. These are only words here, and nothing in this object links them to the
     * actual features. So when those behaviours change, this text, the data safety summary and the
     * system card have to be revised together.
     */
    val PRIVACY_POLICY = """POLITYKA PRYWATNOŚCI I OCHRONY DANYCH OSOBOWYCH (RODO)
Wersja: 1.0.0 | Obowiązuje od: 2026-10-12

1. ADMINISTRATOR DANYCH
Administratorem danych jest "EXAMPLECO" Spółka z ograniczoną odpowiedzialnością („EXAMPLECO”), ul. Przykładowa 1, 00-000 Miasteczko, KRS: 0000000000, NIP: 0000000000.
Kontakt w sprawach ochrony danych osobowych: e-mail: privacy@exampleco.example.

2. FUNDAMENTALNA ZASADA: 100% PRYWATNOŚCI NA URZĄDZENIU (LOCAL ON-DEVICE)
Aplikacja AiTrainer została zaprojektowana z zachowaniem zasad Privacy by Design i Privacy by Default:
a) KAMERA: Obraz z kamery jest przetwarzany wyłącznie w pamięci operacyjnej RAM urządzenia przez lokalną bibliotekę MediaPipe Pose do wyznaczenia współrzędnych geometrycznych stawów. ŻADNA klatka obrazu ani nagranie wideo nie jest zapisywane na pamięci masowej, ani przesyłane przez sieć.
b) MIKROFON: Dźwięk z mikrofonu jest analizowany w czasie rzeczywistym przez lokalny silnik Vosk STT wyłącznie w celu detekcji komend sterujących treningiem (np. STOP, PAUZA, WZNÓW). Surowe nagrania mowy nie są nigdzie gromadzone ani transmitowane.
c) SZTUCZNA INTELIGENCJA (LLM): Asystent trenera działa w 100% offline za pośrednictwem wbudowanego silnika llama.cpp. Żadne zapytania ani dane treningowe nie opuszczają Twojego telefonu.
d) BAZA DANYCH: Statystyki wykonanych serii i powtórzeń zapisywane są wyłącznie w lokalnej bazie danych SQLite (Room) na Twoim urządzeniu, chronionej szyfrowaniem kryptograficznym AES-256-GCM.

3. CELE I PODSTAWY PRAWNE PRZETWARZANIA
- Świadczenie usługi asystenta treningowego na urządzeniu: Art. 6 ust. 1 lit. b RODO (wykonanie umowy licencyjnej).
- Uprawnienia do kamery i mikrofonu: Art. 6 ust. 1 lit. a RODO (dobrowolna zgoda Użytkownika wyrażana w systemie Android). Zgodę można w każdej chwili wycofać w ustawieniach systemu.
- Rozpatrywanie reklamacji: Art. 6 ust. 1 lit. c RODO (wypełnienie obowiązku prawnego).

4. BRAK ODBIORCÓW I BRAK TRANSFERÓW POZA EOG
- EXAMPLECO NIE korzysta z zewnętrznych serwerów przetwarzających dane z aplikacji.
- W Aplikacji NIE MA bibliotek reklamowych (Google AdMob), analityki śledzącej (Firebase Analytics) ani trackerów społecznościowych.
- Dane NIE są przekazywane do państw trzecich (poza Europejski Obszar Gospodarczy).

5. PRAWA UŻYTKOWNIKA (RODO ART. 15-22)
Każdemu Użytkownikowi przysługują prawa:
- Prawo dostępu do swoich danych i ich wglądu.
- Prawo do sprostowania i modyfikacji planu treningowego.
- Prawo do przenoszenia danych – w Aplikacji dostępny jest natychmiastowy eksport historii treningów do czytelnego pliku JSONL.
- Prawo do bycia zapomnianym (usunięcia danych) – w menu Aplikacji dostępna jest funkcja natychmiastowego wyczyszczenia całej bazy danych i historii treningów z pamięci urządzenia jednym kliknięciem.
- Prawo do wniesienia skargi do Prezesa Urzędu Ochrony Danych Osobowych (UODO, ul. Stawki 2, 00-193 Warszawa).

6. RETENCJA DANYCH
Dane treningowe przechowywane są wyłącznie na urządzeniu Użytkownika do momentu ich usunięcia przez Użytkownika lub odinstalowania Aplikacji."""

    /**
     * AI system card listing the three on-device components and the model names they use. Those
     * names are literal text and do not follow any model configuration on their own. Section 4
     * says that rep counting pauses when joints are hidden, and that the pause and stop buttons
     * take priority over the assistant. These are statements only, so they stay true only while
     * the app behaves that way.
     */
    val AI_SYSTEM_CARD = """KARTA SYSTEMU SZTUCZNEJ INTELIGENCJI (AI ACT TRANSPARENCY CARD)
Zgodnie z Rozporządzeniem UE 2024/1689 (AI Act)

1. ROLA OPERATORA:
Dostawca i podmiot wdrażający: EXAMPLECO Sp. z o.o..

2. SKŁADNIKI SZTUCZNEJ INTELIGENCJI W APLIKACJI:
- Moduł wizyjny: Google MediaPipe Pose (lokalna estymacja 33 punktów anatomicznych sylwetki 2D).
- Moduł mowy: Silnik Vosk STT z modelem vosk-model-small-pl-0.22 (rozpoznawanie kluczowych komend w języku polskim).
- Moduł asystenta tekstowego: llama.cpp z kwantyzowanym modelem Qwen3.5-0.8B-Q4_0.

3. PRZEZNACZENIE:
Asystowanie Użytkownikowi podczas domowych ćwiczeń kalistenicznych poprzez automatyczne zliczanie powtórzeń oraz udzielanie podpowiedzi dotyczących zakresu ruchu i tempa.

4. ZARZĄDZANIE RYZYKIEM I OGRANICZENIA:
- System NIE podejmuje żadnych decyzji wywołujących skutki prawne lub finansowe wobec Użytkownika.
- System NIE zastępuje wykwalifikowanego trenera medycznego ani lekarza.
- W przypadku braku pewności co do sylwetki (np. zasłonięte stawy) system wstrzymuje naliczanie powtórzeń, aby zapobiec fałszywym odczytom.
- Nadzór ludzki (Human-in-the-loop): Użytkownik w każdej chwili kontroluje przebieg sesji fizycznymi przyciskami PAUZA / STOP, które mają bezwzględny priorytet nad asystentem AI."""

    /**
     * Accessibility statement giving concrete thresholds the interface is said to meet: a 4.5:1
     * text contrast ratio, touch targets of at least 48 by 48 dp, screen reader labels, scalable
     * system text, and on-screen text for audio cues. The numbers are prose, so a layout or colour
     * change that falls below them makes the statement inaccurate without any check failing.
     */
    val ACCESSIBILITY_STATEMENT = """DEKLARACJA DOSTĘPNOŚCI CYFROWEJ
Zgodnie z Polskim Aktem o Dostępności z dnia 26 kwietnia 2024 r. oraz wytycznymi WCAG 2.2 AA.

EXAMPLECO Sp. z o.o. dokłada wszelkich starań, aby aplikacja AiTrainer była dostępna cyfrowo dla jak najszerszego grona odbiorców, w tym osób z niepełnosprawnościami.

1. ZASTOSOWANE UDOGODNIENIA:
- Kontrast elementów tekstowych spełnia wytyczne WCAG 2.2 na poziomie AA (minimalny stosunek kontrastu 4.5:1).
- Przyciski i elementy dotykowe posiadają rozmiar co najmniej 48 x 48 dp.
- Wszystkie elementy interaktywne posiadają etykiety semantyczne dla czytników ekranowych (Android TalkBack).
- Aplikacja wspiera dynamiczne skalowanie tekstu systemowego.
- Informacje dźwiękowe są dublowane komunikatami tekstowymi i wizualnymi na ekranie.

2. KONTAKT W SPRAWIE DOSTĘPNOŚCI:
W przypadku napotkania problemów z dostępnością Aplikacji prosimy o kontakt pod adresem: biuro@exampleco.example."""

    /**
     * Short English summary, headed as a Google Play data safety specification, unlike the four
     * Polish texts above. It restates the privacy policy's claims in brief: no collection, no
     * sharing, local-only camera and microphone use, encrypted local data and an in-app wipe. It
     * must therefore stay consistent with that policy.
     */
    val GOOGLE_PLAY_DATA_SAFETY_SUMMARY = """GOOGLE PLAY DATA SAFETY SPECIFICATION:
- Data collected: NONE (Zero data is transmitted from the user device to any servers).
- Data shared with third parties: NONE.
- Camera permission: Used exclusively in real-time RAM for local MediaPipe pose tracking. No images/video stored or sent.
- Microphone permission: Used exclusively for local offline Vosk voice command recognition. No audio stored or sent.
- Security practices: Local data encrypted with AES-256-GCM.
- Data deletion: In-app instant 1-click total data wipe supported."""
}
