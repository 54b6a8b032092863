/*
 * Holds one snapshot of device identity, memory, battery, thermal, storage, network and model-file
 * readings. Each reading that could not be taken stays null, and failures carries a list of
 * failure strings. fields() flattens the snapshot into string pairs, while spoken() builds a
 * Polish sentence that reuses thermalText and compares chatBytes with LocalChatModel.BYTES.
 */
package pl.britezo.aitrainer.diagnostics

import android.os.PowerManager
import pl.britezo.aitrainer.ai.LocalChatModel

data class DeviceDiagnostics(
    val time: String,
    val elapsedMs: Long,
    val sampleMs: Long,
    val device: String,
    val api: Int,
    val abis: String,
    val appVersion: String?,
    val pssKiB: Int?,
    val javaHeapBytes: Long?,
    val nativeHeapBytes: Long?,
    val totalRamBytes: Long?,
    val availableRamBytes: Long?,
    val lowMemory: Boolean?,
    val batteryPercent: Int?,
    val batteryTenthsCelsius: Int?,
    val thermal: Int?,
    val powerSave: Boolean?,
    val freeStorageBytes: Long?,
    val network: String?,
    val posePack: Boolean?,
    val speechPack: Boolean?,
    val chatBytes: Long?,
    val failures: List<String>
) {
    /**
     * Keys follow the property names except thermalStatus, networkTransport, posePackPresent,
     * speechPackPresent and readFailures. Null values become "unknown", and failures are joined
     * with commas, so an empty list gives an empty string.
     */
    fun fields(): Map<String, String> = mapOf(
        "time" to time,
        "elapsedMs" to elapsedMs.toString(),
        "sampleMs" to sampleMs.toString(),
        "device" to device,
        "api" to api.toString(),
        "abis" to abis,
        "appVersion" to (appVersion ?: "unknown"),
        "pssKiB" to (pssKiB?.toString() ?: "unknown"),
        "javaHeapBytes" to (javaHeapBytes?.toString() ?: "unknown"),
        "nativeHeapBytes" to (nativeHeapBytes?.toString() ?: "unknown"),
        "totalRamBytes" to (totalRamBytes?.toString() ?: "unknown"),
        "availableRamBytes" to (availableRamBytes?.toString() ?: "unknown"),
        "lowMemory" to (lowMemory?.toString() ?: "unknown"),
        "batteryPercent" to (batteryPercent?.toString() ?: "unknown"),
        "batteryTenthsCelsius" to (batteryTenthsCelsius?.toString() ?: "unknown"),
        "thermalStatus" to (thermal?.toString() ?: "unknown"),
        "powerSave" to (powerSave?.toString() ?: "unknown"),
        "freeStorageBytes" to (freeStorageBytes?.toString() ?: "unknown"),
        "networkTransport" to (network ?: "unknown"),
        "posePackPresent" to (posePack?.toString() ?: "unknown"),
        "speechPackPresent" to (speechPack?.toString() ?: "unknown"),
        "chatBytes" to (chatBytes?.toString() ?: "unknown"),
        "readFailures" to failures.joinToString(",")
    )

    /**
     * Maps the PowerManager thermal status constants to Polish labels. Null gets its own
     * not-available label, and any other integer is echoed in the fallback text.
     */
    val thermalText: String
        get() = when (thermal) {
            null -> "nieudostępnione"
            PowerManager.THERMAL_STATUS_NONE -> "brak zgłoszonego ograniczenia"
            PowerManager.THERMAL_STATUS_LIGHT -> "lekkie"
            PowerManager.THERMAL_STATUS_MODERATE -> "umiarkowane"
            PowerManager.THERMAL_STATUS_SEVERE -> "poważne"
            PowerManager.THERMAL_STATUS_CRITICAL -> "krytyczne"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "awaryjne"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "wyłączenie"
            else -> "nieznany status $thermal"
        }

    fun spoken(): String {
        // Integer division of KiB by 1024 truncates, so a PSS of 2047 KiB is spoken as 1.
        val ram = pssKiB?.let {
            "${it / 1024} megabajtów binarnych"
        } ?: "brak odczytu"
        // Bytes are divided by one MiB with truncation, so 3,221,225,472 bytes becomes 3072.
        val freeRam = availableRamBytes?.let {
            "${it / (1024L * 1024L)} megabajtów binarnych"
        } ?: "brak odczytu"
        val battery = batteryPercent?.let { "$it procent" } ?: "brak odczytu"
        // Tenths of a degree are divided by 10.0 and shown to one decimal, so 315 becomes 31.5.
        // format uses the default locale, so the separator may be a comma.
        val temperature = batteryTenthsCelsius?.let {
            "%.1f stopni Celsjusza".format(it / 10.0)
        } ?: "brak odczytu"
        val networkText = network ?: "brak odczytu"
        // The chat model file is checked against its expected size in bytes
        val chatText = when {
            chatBytes == null -> "brak pliku lub odczytu"
            chatBytes == LocalChatModel.BYTES -> "plik o oczekiwanym rozmiarze"
            else -> "nieoczekiwany rozmiar pliku"
        }
        // The unavailable-readings note is appended only when failures is non-empty. Otherwise the
        // text ends after the chat model sentence.
        return "Diagnostyka $device. " +
            "Pamięć aplikacji PSS: $ram. " +
            "Dostępna pamięć urządzenia: $freeRam. " +
            "Bateria: $battery. " +
            "Temperatura baterii: $temperature. " +
            "Ograniczenia termiczne: $thermalText. " +
            "Sieć: $networkText. " +
            "Model rozmowy: $chatText. " +
            if (failures.isEmpty()) "" else "Część odczytów niedostępna."
    }
}
