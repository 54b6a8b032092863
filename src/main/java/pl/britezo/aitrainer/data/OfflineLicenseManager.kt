/*
 * Stores the license tier in a JSON file in app-private storage and exposes it as Compose state.
 * The file is read once at construction and again after each successful activation, so status
 * reflects what activatePremiumOffline has just written. Feature checks use only the tier from
 * that status.
 */
package pl.britezo.aitrainer.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import java.io.File
import org.json.JSONObject
import pl.britezo.aitrainer.journal.EventJournal

/**
 * Offline-First License Manager.
 * Wszystkie uprawnienia i flagi są przechowywane lokalnie w pliku JSON.
 */
class OfflineLicenseManager(
    private val context: Context,
    private val journal: EventJournal
) {
    /**
     * Compose state, so UI that reads status recomposes when an activation replaces the value; it
     * is filled from the file while the object is constructed.
     */
    private var statusState = mutableStateOf<LicenseStatus>(loadLocalStatus())
    val status: LicenseStatus get() = statusState.value

    private fun licenseFile(): File = File(context.filesDir, "license_entitlement.json")

    private fun loadLocalStatus(): LicenseStatus {
        val file = licenseFile()
        // A missing or empty file goes straight to the free default without parsing.
        if (file.isFile && file.length() > 0L) {
            try {
                val text = file.readText()
                val json = JSONObject(text)
                val tierStr = json.optString("tier", LicenseTier.COMMUNITY_FREE.name)
                // Any tier string other than the premium enum name, including unknown values, maps
                // to the free tier.
                val tier = if (tierStr == LicenseTier.PREMIUM_OFFLINE.name) {
                    LicenseTier.PREMIUM_OFFLINE
                } else {
                    LicenseTier.COMMUNITY_FREE
                }
                // Whenever the file parses, the same fixed feature list is returned whatever the
                // tier.
                return LicenseStatus(
                    tier = tier,
                    licensedTo = json.optString("licensedTo", "Lokalny Użytkownik"),
                    featuresUnlocked = listOf("Wszystkie ćwiczenia", "Historia i Raporty", "Analiza Ruchu Premium", "Czujniki BLE", "Adaptacyjne Plany"),
                    isVerifiedOffline = true,
                    expiresDate = json.optString("expires", "Bezterminowa offline")
                )
            } catch (e: Exception) {
                // Fallback do domyślnego, jeśli plik uległ uszkodzeniu
            }
        }
        // Reached when the file is absent or empty, or when reading or parsing it throws.
        return LicenseStatus(
            tier = LicenseTier.COMMUNITY_FREE,
            licensedTo = "Wersja Lokalna",
            featuresUnlocked = listOf("Wszystkie 10 ćwiczeń", "Lokalny głos", "Szyfrowana historia", "Eksport danych", "Podstawowe plany"),
            isVerifiedOffline = true,
            expiresDate = null
        )
    }

    /**
     * Aktywacja w pełni offline za pomocą klucza.
     * W wersji lokalnej weryfikujemy strukturę klucza.
     */
    fun activatePremiumOffline(licenseKey: String): Boolean {
        val cleanedKey = licenseKey.trim().uppercase()
        // Prosta walidacja kształtu klucza (np. klucze typu PREMIUM-LOCAL-XXXX)
        val isValid = cleanedKey.startsWith("PREMIUM-LOCAL-") || cleanedKey == "AITRAINER-PRO-2026"

        // The attempt is journaled before it is acted on, and only the validity flag is recorded,
        // not the key.
        journal.record("license", "offline_activation_attempt", mapOf("valid" to isValid.toString()))

        if (isValid) {
            val newStatus = JSONObject().apply {
                put("tier", LicenseTier.PREMIUM_OFFLINE.name)
                put("licensedTo", "Użytkownik Premium")
                put("expires", "Bezterminowa offline")
                put("activatedAt", System.currentTimeMillis())
            }
            licenseFile().writeText(newStatus.toString())
            // Reloading from the file rather than building the status in memory keeps the state
            // equal to what the next launch will read.
            statusState.value = loadLocalStatus()
            journal.record("license", "premium_activated_offline")
            return true
        }
        return false
    }

    fun isFeatureAvailable(featureName: String): Boolean {
        // Only these three names depend on the tier; any other name returns true.
        return when (featureName) {
            "PREMIUM_MOTION", "BLE_SENSORS", "ADAPTIVE_PLANNING" -> status.tier == LicenseTier.PREMIUM_OFFLINE
            else -> true
        }
    }
}
