/*
 * Provides app-wide singletons, each built lazily on first access: the event journal, workout
 * store, license manager, model packs and heart-rate sensor. The store, license manager and sensor
 * are handed the journal, so touching any of them builds the journal first. Lifecycle callbacks
 * record process creation and memory pressure to the journal.
 */
package pl.britezo.aitrainer

import android.app.Application
import pl.britezo.aitrainer.ai.ModelPackManager
import pl.britezo.aitrainer.data.OfflineLicenseManager
import pl.britezo.aitrainer.data.RoomWorkoutStore
import pl.britezo.aitrainer.journal.EncryptedEventJournal
import pl.britezo.aitrainer.sensors.BleHeartRateSensor

open class TrainerApplication : Application() {
    val journal: EncryptedEventJournal by lazy { EncryptedEventJournal(this) }
    val workouts: RoomWorkoutStore by lazy { RoomWorkoutStore(this, journal) }
    val licenseManager: OfflineLicenseManager by lazy { OfflineLicenseManager(this, journal) }
    val modelPacks: ModelPackManager by lazy { ModelPackManager(this) }
    val heartRateSensor: BleHeartRateSensor by lazy { BleHeartRateSensor(this, journal) }

    override fun onCreate() {
        super.onCreate()
        // This first access builds the journal during onCreate, so it exists before the first
        // event is recorded.
        journal.installFatalHandler()
        journal.record("app", "process.created")
    }

    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The level is turned into text to fit the string-valued details map.
        journal.record("app", "memory.trim", mapOf("level" to level.toString()))
    }

    override fun onLowMemory() {
        super.onLowMemory()
        journal.record("app", "memory.low")
    }
}
