/*
 * Enumerates the legal tabs, each carrying its Polish label text.
 */
package pl.britezo.aitrainer

enum class LegalTab(val label: String) {
    SUMMARY("Przegląd i Prawa"),
    PRIVACY("Prywatność (RODO)"),
    TERMS("Regulamin"),
    AI_ACT("AI Act"),
    COMPANY("Firma i Kontakt"),
}
