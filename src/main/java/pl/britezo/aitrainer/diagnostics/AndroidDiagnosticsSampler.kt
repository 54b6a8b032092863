/*
 * Takes a one-shot reading of the device and app: memory use, RAM, battery, thermal and power-save
 * state, free storage, network transport, bundled model assets and the app version. Each probe
 * runs through a local wrapper that turns any exception into a null field plus a section tag in
 * the failures list. One failing probe therefore never stops the others. The whole sampling is
 * timed, and everything is returned as one DeviceDiagnostics value.
 */
package pl.britezo.aitrainer.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import java.io.File
import java.time.Instant
import pl.britezo.aitrainer.ai.LocalChatModel

class AndroidDiagnosticsSampler(context: Context) : DiagnosticsSampler {
    /**
     * Keeps the application context, so a passed-in Activity is not retained by the sampler.
     */
    private val context = context.applicationContext

    override fun sample(): DeviceDiagnostics {
        // Monotonic start time. It is passed through as started and also used to compute sampleMs.
        val started = SystemClock.elapsedRealtime()
        val errors = mutableListOf<String>()
        // Runs one probe; a failing probe is recorded as "section:ExceptionName" and yields null.
        fun <T> read(section: String, action: () -> T): T? = try {
            action()
        } catch (error: Exception) {
            errors += "$section:${error.javaClass.simpleName}"
            null
        }

        val pss = read("pss") {
            // Fills a fresh MemoryInfo in place and reads total PSS, which Android reports in KiB.
            Debug.MemoryInfo().also(Debug::getMemoryInfo).totalPss
        }
        val javaHeap = read("java_heap") {
            val runtime = Runtime.getRuntime()
            val total = runtime.totalMemory()
            val free = runtime.freeMemory()
            // A negative used-heap figure would be meaningless, so this check turns it into a
            // recorded failure.
            check(total >= free)
            total - free
        }
        val nativeHeap = read("native_heap") { Debug.getNativeHeapAllocatedSize() }
        val ram = read("ram") {
            // checkNotNull records a missing service in errors instead of leaving the
            // field silently null.
            val manager = checkNotNull(context.getSystemService(ActivityManager::class.java))
            ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        }
        val battery = read("battery") {
            // A null receiver returns the sticky battery intent without registering anything. The
            // result is null if no such broadcast exists.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }
        val batteryLevel = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val batteryScale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Computed in Long to avoid overflow. For example, level 45 of scale 50 gives 90. The -1
        // defaults, a zero scale or a level above the scale all yield null.
        val batteryPercent = if (
            batteryLevel != null && batteryScale != null && batteryScale > 0 &&
            batteryLevel in 0..batteryScale
        ) (batteryLevel.toLong() * 100 / batteryScale).toInt() else null
        // Read only when the extra exists, so a missing value stays null rather than the 0
        // default.
        val temperature = battery?.takeIf { it.hasExtra(BatteryManager.EXTRA_TEMPERATURE) }
            ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
        // currentThermalStatus needs API 29. Older devices get null without a failure entry.
        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            read("thermal") { checkNotNull(context.getSystemService(PowerManager::class.java)).currentThermalStatus }
        } else null
        val powerSaveMode = read("power_save") {
            checkNotNull(context.getSystemService(PowerManager::class.java)).isPowerSaveMode
        }
        val freeStorage = read("storage") {
            StatFs(context.filesDir.absolutePath).availableBytes
        }
        val network = read("network") {
            val manager = checkNotNull(context.getSystemService(ConnectivityManager::class.java))
            // Returning a text instead of null keeps "no network" distinct from a failed probe.
            val active = manager.activeNetwork ?: return@read "brak aktywnej sieci"
            val capabilities = manager.getNetworkCapabilities(active)
                ?: return@read "brak odczytu transportu"
            // Several transports are joined with commas, for example Wi-Fi plus VPN. If none of
            // the four is present, a fallback label is used.
            buildList {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("Wi-Fi")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("sieć komórkowa")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("Ethernet")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("VPN")
            }.ifEmpty { listOf("inny transport") }.joinToString(", ")
        }
        val poseReady = read("pose_pack") {
            // Lists the asset root and looks for the pose model file. A null listing counts as
            // false.
            context.assets.list("")?.contains("pose_landmarker_lite.task") == true
        }
        val speechReady = read("speech_pack") {
            // A non-empty asset folder is taken to mean the speech pack is present.
            !context.assets.list("vosk-model-pl").isNullOrEmpty()
        }
        val chatBytes = read("chat_file") {
            // Null both when the probe fails and when the file is absent, since takeIf drops
            // anything that is not a regular file.
            LocalChatModel.file(context).takeIf(File::isFile)?.length()
        }
        val versionName = read("version") {
            // versionName can itself be null, which cannot be told apart here from a failed read.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }

        val sampledAt = Instant.now().toString()
        // Measured after the last probe, so it covers the whole sampling cost.
        val sampleDuration = SystemClock.elapsedRealtime() - started
        // failures gets one "section:Exception" tag per failed probe, in probe order.
        return DeviceDiagnostics(
            time = sampledAt,
            started,
            sampleMs = sampleDuration,
            device = "${Build.MANUFACTURER} ${Build.MODEL}",
            api = Build.VERSION.SDK_INT,
            abis = Build.SUPPORTED_ABIS.joinToString(","),
            appVersion = versionName,
            pssKiB = pss,
            javaHeapBytes = javaHeap,
            nativeHeapBytes = nativeHeap,
            totalRamBytes = ram?.totalMem,
            availableRamBytes = ram?.availMem,
            lowMemory = ram?.lowMemory,
            batteryPercent = batteryPercent,
            batteryTenthsCelsius = temperature,
            thermal = thermal,
            powerSave = powerSaveMode,
            freeStorageBytes = freeStorage,
            network = network,
            posePack = poseReady,
            speechPack = speechReady,
            chatBytes = chatBytes,
            failures = errors
        )
    }
}
