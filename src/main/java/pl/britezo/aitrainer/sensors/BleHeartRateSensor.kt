/*
 * Finds a heart-rate monitor, connects to it and publishes its readings. startScan checks the
 * adapter, the permissions and the scanner in that order, and sets state to UNSUPPORTED,
 * PERMISSION_REQUIRED or SCANNING. The first scan result stops the scan and opens a GATT
 * connection. The connection callback starts service discovery, discovery enables notifications,
 * and each notification becomes currentReading. disconnect and a remote drop both clear the device
 * name and reading and return to DISCONNECTED. The gatt field holds the one live connection, and
 * callbacks from any other GATT object are ignored.
 */
package pl.britezo.aitrainer.sensors

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import pl.britezo.aitrainer.journal.EventJournal

/**
 * A standard Bluetooth LE heart-rate monitor: scans for the Heart Rate service (0x180D), connects
 * to the first device found, and reads Heart Rate Measurement (0x2A37) notifications. State and
 * reading are Compose state; every callback runs on the main thread. Readings stay in memory.
 */
@SuppressLint("MissingPermission") // startScan() checks the permissions before any Bluetooth call.
class BleHeartRateSensor(context: Context, private val journal: EventJournal) {
    private val context = context.applicationContext
    /**
     * Passed to connectGatt, so GATT callbacks arrive on the main thread where the Compose state
     * below is written.
     */
    private val main = Handler(Looper.getMainLooper())
    private var scanner: BluetoothLeScanner? = null
    /**
     * The one live connection; onConnectionStateChange compares callbacks against it by identity.
     */
    private var gatt: BluetoothGatt? = null

    var state by mutableStateOf(SensorConnectionState.DISCONNECTED)
        private set
    var connectedDeviceName by mutableStateOf<String?>(null)
        private set
    var currentReading by mutableStateOf<HeartRateReading?>(null)
        private set

    fun startScan() {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        // A missing adapter and a disabled one both end as UNSUPPORTED. The journal field tells
        // them apart: "false" for no adapter and "true" for one that is off.
        if (adapter == null || !adapter.isEnabled) {
            state = SensorConnectionState.UNSUPPORTED
            journal.record("sensor", "ble.unsupported", mapOf("adapter" to (adapter != null).toString()))
            return
        }
        // API 31+ needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; earlier versions scan with fine location.
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Keeps only the ungranted names. For example, on API 31 with scan granted but not
        // connect, missing is [android.permission.BLUETOOTH_CONNECT], which is joined with commas
        // into the journal.
        val missing = required.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            state = SensorConnectionState.PERMISSION_REQUIRED
            journal.record("sensor", "ble.permission_required", mapOf("missing" to missing.joinToString(",")))
            return
        }
        // The scanner can still be null here, for instance while Bluetooth is being turned off,
        // and that is treated like a disabled adapter.
        val leScanner = adapter.bluetoothLeScanner ?: run {
            state = SensorConnectionState.UNSUPPORTED
            journal.record("sensor", "ble.unsupported", mapOf("adapter" to "true"))
            return
        }
        // Stored so that stopScan and the first result stop this same scan.
        scanner = leScanner
        state = SensorConnectionState.SCANNING
        journal.record("sensor", "ble.scan.started")
        // Filters on the advertised service UUID, so only heart-rate devices reach onScanResult;
        // the scan settings are the defaults.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(HEART_RATE_SERVICE)).build()
        leScanner.startScan(listOf(filter), ScanSettings.Builder().build(), scanCallback)
    }

    fun stopScan() {
        // Does nothing outside SCANNING, so disconnect can call it in any state without logging a
        // stopped scan.
        if (state != SensorConnectionState.SCANNING) return
        scanner?.stopScan(scanCallback)
        state = SensorConnectionState.DISCONNECTED
        journal.record("sensor", "ble.scan.stopped")
    }

    fun disconnect() {
        stopScan()
        // Cleared first, so the callback's own disconnect event is ignored for this connection.
        val current = gatt
        gatt = null
        // disconnect asks the device to drop the link and close frees the client. The later
        // callback for this object fails the identity check because gatt is already null.
        current?.disconnect()
        current?.close()
        connectedDeviceName = null
        currentReading = null
        state = SensorConnectionState.DISCONNECTED
        journal.record("sensor", "ble.disconnected", mapOf("reason" to "user"))
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The first heart-rate device found is used.
            if (state != SensorConnectionState.SCANNING) return
            // Later results that arrive before the stop takes effect see CONNECTING and return at
            // the guard above.
            scanner?.stopScan(this)
            state = SensorConnectionState.CONNECTING
            // The advertised name may be null, and the journal then writes "unknown".
            connectedDeviceName = result.device.name
            journal.record("sensor", "ble.device.found", mapOf("device" to (result.device.name ?: "unknown"), "rssi" to result.rssi.toString()))
            // autoConnect false asks for a direct connection now, and callbacks go through the
            // main handler.
            gatt = result.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, main)
        }

        // Whatever the error, the sensor goes back to DISCONNECTED and only the code is kept.
        override fun onScanFailed(errorCode: Int) {
            state = SensorConnectionState.DISCONNECTED
            journal.record("sensor", "ble.scan.failed", mapOf("error" to errorCode.toString()))
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Ignores a connection that disconnect already dropped, and any other stale GATT
            // object.
            if (gatt !== this@BleHeartRateSensor.gatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                state = SensorConnectionState.CONNECTED
                journal.record("sensor", "ble.connected", mapOf("device" to (connectedDeviceName ?: "unknown")))
                // Being connected does not yet give readings: notifications are switched on only
                // once discovery reaches onServicesDiscovered.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A remote drop closes the client and clears the same fields disconnect clears,
                // logging reason "remote" and the GATT status.
                gatt.close()
                this@BleHeartRateSensor.gatt = null
                connectedDeviceName = null
                currentReading = null
                state = SensorConnectionState.DISCONNECTED
                journal.record("sensor", "ble.disconnected", mapOf("reason" to "remote", "status" to status.toString()))
            }
        }

        @Suppress("DEPRECATION") // writeDescriptor(descriptor, value) exists only from API 33.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val measurement = gatt.getService(HEART_RATE_SERVICE)?.getCharacteristic(HEART_RATE_MEASUREMENT)
            val descriptor = measurement?.getDescriptor(CLIENT_CONFIG)
            // The discovery status is not checked on its own; a failed discovery shows up as a
            // missing service or descriptor and is logged with its status.
            if (measurement == null || descriptor == null) {
                journal.record("sensor", "ble.service.missing", mapOf("status" to status.toString()))
                return
            }
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // setCharacteristicNotification only enables delivery on this side, and writing the
            // descriptor asks the monitor to send. The && skips the write when the local step
            // fails.
            val enabled = gatt.setCharacteristicNotification(measurement, true) && gatt.writeDescriptor(descriptor)
            journal.record("sensor", "ble.notifications", mapOf("enabled" to enabled.toString()))
        }

        // Below API 33 the value is carried by the characteristic.
        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Forwards to the three-argument overload; a null value drops the event.
            onCharacteristicChanged(gatt, characteristic, characteristic.value ?: return)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid != HEART_RATE_MEASUREMENT) return
            // Flags bit 0 clear: 8-bit bpm in byte 1; set: 16-bit little-endian bpm in bytes 1-2.
            val wide = value.isNotEmpty() && value[0].toInt() and 1 != 0
            // For example, flags 0x01 with only two bytes is too short and is ignored.
            if (value.size < if (wide) 3 else 2) return
            // For [0x00, 0x48] this gives 72 bpm. For [0x01, 0x2C, 0x01] it gives 0x2C or (0x01
            // shl 8) = 44 + 256 = 300 bpm. Bytes after the heart rate are not read.
            val bpm = if (wide) (value[1].toInt() and 0xFF) or ((value[2].toInt() and 0xFF) shl 8) else value[1].toInt() and 0xFF
            // Only the latest value is kept, and each assignment is a Compose state write that
            // recomposes its readers.
            currentReading = HeartRateReading(bpm)
        }
    }

    companion object {
        /**
         * Each id is a 16-bit assigned number inside the Bluetooth base UUID; CLIENT_CONFIG is the
         * Client Characteristic Configuration descriptor.
         */
        val HEART_RATE_SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val HEART_RATE_MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
