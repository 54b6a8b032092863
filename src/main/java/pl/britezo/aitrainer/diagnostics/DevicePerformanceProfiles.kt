/*
 * Picks a PerformanceProfile from the lowercased Build.MODEL, MANUFACTURER and HARDWARE strings.
 * Substrings are tested in order, so the first matching branch wins, and every other device gets
 * the standard profile.
 */
package pl.britezo.aitrainer.diagnostics

import android.os.Build
import java.util.Locale

object DevicePerformanceProfiles {
    fun detectProfile(): PerformanceProfile {
        val model = Build.MODEL.lowercase(Locale.ROOT)
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
        val hardware = Build.HARDWARE.lowercase(Locale.ROOT)

        return when {
            // The tablet branch is checked first, so a device matching both branches gets the
            // tablet profile.
            model.contains("sm-x") || model.contains("tab s9") || (manufacturer.contains("samsung") && model.contains("tablet")) ->
                PerformanceProfile("Galaxy Tab S9 / Tablet Flagowy", 25, 4, 1024, 5, true, "Tablet Landscape (Duży podgląd i kontrolki)")
            model.contains("poco x3 pro") || model.contains("m2102j20") || hardware.contains("vayu") || hardware.contains("bhima") ->
                PerformanceProfile("POCO X3 Pro (Snapdragon 860)", 15, 4, 512, 5, false, "Phone Portrait (Wysoki kontrast, optymalizacja termiczna)")
            else ->
                PerformanceProfile("Standard Android (Zrównoważony)", 15, 2, 512, 10, false, "Phone Portrait")
        }
    }
}
