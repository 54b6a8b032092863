/*
 * Holds operator details, contact addresses and feature flags for the app's legal and privacy
 * texts as compile-time constants. Several fields are built from others, so editing
 * COMPANY_SHORT_NAME or the support or privacy email also changes the fields derived from them.
 * Const values are inlined wherever they are used, so code that reads them must be recompiled
 * after an edit.
 */
package pl.britezo.aitrainer.data

object LegalComplianceSettings {
    const val COMPANY_FULL_NAME = "\"Example Fitness\" Company Ltd."
    const val COMPANY_SHORT_NAME = "Example Fitness Ltd."
    const val OPERATOR_ROLE = "Właściciel, administrator i dostawca aplikacji mobilnej AiTrainer"
    const val DATA_CONTROLLER_NAME = COMPANY_SHORT_NAME
    const val ADDRESS = "ul. Przykładowa 1, 00-001 Miasto"
    const val COUNTRY = "Polska"
    const val NIP = "0000000000"
    const val REGON = "000000000"
    const val KRS = "0000000000"
    const val SHARE_CAPITAL = "50 000,00 zł"
    const val PRIMARY_DOMAIN = "www.fitness.example"
    const val CUSTOMER_SUPPORT_EMAIL = "office@fitness.example"
    const val LEGAL_CONTACT_EMAIL = CUSTOMER_SUPPORT_EMAIL
    const val PRIVACY_CONTACT_EMAIL = "privacy@fitness.example"
    const val COMPLAINT_EMAIL = "complaints@fitness.example"
    const val ACCESSIBILITY_CONTACT_EMAIL = CUSTOMER_SUPPORT_EMAIL
    const val DOCUMENT_VERSION = "1.0.0"
    const val EFFECTIVE_DATE = "2026-10-12"
    const val IS_CONSUMER_SERVICE = true
    const val ALLOWS_MINORS = false
    /**
     * This age threshold goes with ALLOWS_MINORS = false above.
     */
    const val MINIMUM_AGE = 16
    const val USES_AUTOMATED_RENEWAL = false
    const val USES_SUBSCRIPTIONS = false
    const val USES_PROFILING = false
    const val TRANSFERS_DATA_OUTSIDE_EEA = false
    const val USES_ADVERTISING = false
    const val USES_PERSONALIZED_PRICING = false
    const val USES_REWARDED_ADVERTISING = false
    const val USES_MARKETING_COMMUNICATION = false
    const val USES_ARTIFICIAL_INTELLIGENCE = true
    const val AI_ARCHITECTURE =
        "100% On-Device Edge AI (MediaPipe Pose, Vosk STT, llama.cpp Qwen 0.8B)"
    const val ACCESSIBILITY_ACT_APPLICABLE = true
    const val ALLOWS_USER_GENERATED_CONTENT = false
    const val HAS_DATA_PROTECTION_OFFICER = false
    /**
     * Polish text saying no data protection officer is appointed, matching
     * HAS_DATA_PROTECTION_OFFICER = false. It embeds PRIVACY_CONTACT_EMAIL when compiled.
     */
    const val DPO_CONTACT_INFO =
        "Brak powołania IOD. Bezpośredni kontakt w sprawach ochrony danych: $PRIVACY_CONTACT_EMAIL"
    /**
     * Polish disclaimer that the documents' content needs approval by a responsible person and,
     * where needed, a lawyer.
     */
    const val COMPLIANCE_STATEMENT =
        "Projekt został technicznie przygotowany do realizacji wskazanych obowiązków. Treść dokumentów i przyjęte kwalifikacje wymagają zatwierdzenia przez osobę odpowiedzialną oraz, w razie potrzeby, profesjonalnego prawnika."
}
