/*
 * Builds the one text prompt for the local coach model in a chat-template layout: a system turn
 * holding fixed Polish coaching rules and the training facts, a user turn with the question, and
 * an assistant turn that is already opened after an empty think block. Every inserted string
 * passes through clean first, so question or fact text cannot open or close a turn.
 */
package pl.britezo.aitrainer.ai

object CoachPrompt {
    fun build(question: String, facts: TrainingFacts): String {
        // Throws IllegalArgumentException for a blank question or one over 500 UTF-16 chars.
        // Length is counted before cleaning.
        require(question.isNotBlank() && question.length <= 500)
        return "<|im_start|>system\nJesteś lokalnym trenerem. Odpowiedz krótko po polsku, maksymalnie trzema zdaniami. " +
            "Wynik treningu pochodzi wyłącznie z FAKTÓW. Nie wymyślaj pomiarów ani jakości techniki. " +
            "Licznik jest eksperymentalny i niezwalidowany fizycznie. Nie diagnozuj, nie obiecuj bezpieczeństwa " +
            "i nie zalecaj zwiększania obciążenia, przyspieszania ani kontynuowania przy bólu. Gdy brak obserwacji, " +
            "powiedz że nie możesz ocenić ruchu. Nie wydawaj poleceń sterujących. Styl komunikacji: ${facts.style.clean()}. " +
            "Bez presji, zawstydzania i nieuzasadnionych pochwał. FAKTY: " +
            "stan=${facts.status.clean()}, ćwiczenie=${facts.exercise.clean()}, " +
            "zapisany_wynik=${facts.count}, jednostka=${facts.unit.clean()}, cel=${facts.target}, " +
            "geometria=${facts.geometry.clean()}, ocena_techniki=niedostępna.\n<|im_end|>\n" +
            "<|im_start|>user\n${question.clean()}<|im_end|>\n" +
            "<|im_start|>assistant\n<think>\n\n</think>\n\n"
    }

    // Strips chat-template delimiters and control characters from inserted text
    private fun String.clean(): String =
        replace("<|", " ").replace("|>", " ").replace(Regex("[\\p{Cntrl}]"), " ")
}
