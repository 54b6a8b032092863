/*
 * Exercises BleHeartRateSensor against Robolectric's Bluetooth shadows, with a journal that
 * collects "source/event" strings for later checks. connect() grants the scan and connect
 * permissions, enables the adapter, queues a scan result advertising the heart-rate service and
 * starts scanning. It then builds that service, with its measurement characteristic and
 * client-configuration descriptor, on the GATT the sensor opened and reports the link as up. Tests
 * push notifications through the shadow's callback and read the state, device name and current
 * reading, or cut the link from either end.
 */
package pl.britezo.aitrainer.sensors

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import pl.britezo.aitrainer.journal.EventJournal

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleHeartRateSensorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val events = mutableListOf<String>()
    private val sensor = BleHeartRateSensor(app, object : EventJournal {
        override fun record(source: String, event: String, fields: Map<String, String>) { events += "$source/$event" }
    })
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Lazy, so both connect() calls in one test use the same remote device; the name set on its
     * shadow is what connectedDeviceName reports.
     */
    private val device by lazy { adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("HRM Pro") } }

    // A heart-rate monitor advertising 0x180D is found, connected and its service discovered.
    private fun connect(): Pair<BluetoothGatt, BluetoothGattCharacteristic> {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // Advertising data: flags, complete list of 16-bit service UUIDs (0x180D).
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 3, 3, 0x0D, 0x18))
        // RSSI -60 and timestamp 0; the shadow hands this result to the scan the sensor starts
        // next.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -60, 0L))
        sensor.startScan()
        // The sensor has matched the advertised service and opened a GATT connection before any
        // connection callback arrives.
        assertEquals(SensorConnectionState.CONNECTING, sensor.state)
        // The newest GATT opened on the device is the sensor's; a second connect() gets a new one.
        val gatt = shadowOf(device).bluetoothGatts.last()
        val service = BluetoothGattService(BleHeartRateSensor.HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val measurement = BluetoothGattCharacteristic(BleHeartRateSensor.HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        measurement.addDescriptor(BluetoothGattDescriptor(BleHeartRateSensor.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(measurement)
        shadowOf(gatt).addDiscoverableService(service)
        // Lets the shadow accept the sensor's request to enable notifications on this
        // characteristic.
        shadowOf(gatt).allowCharacteristicNotification(measurement)
        // Firing the connected callback makes the sensor discover the service and enable
        // notifications, all before connect() returns.
        shadowOf(gatt).notifyConnection(device.address)
        return gatt to measurement
    }

    @Test
    fun scannedMonitorConnectsAndNotificationsGiveBpm() {
        val (gatt, measurement) = connect()
        assertEquals(SensorConnectionState.CONNECTED, sensor.state)
        assertEquals("HRM Pro", sensor.connectedDeviceName)
        // Notifications are switched on by writing the standard enable value to the
        // client-configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        val callback = shadowOf(gatt).gattCallback
        // Flags 0 select an 8-bit value, so the second byte, 72, is the rate.
        callback.onCharacteristicChanged(gatt, measurement, byteArrayOf(0, 72))
        assertEquals(72, sensor.currentReading?.bpm)
        // Flags bit 0 set: 16-bit little-endian value, 0x012C = 300.
        callback.onCharacteristicChanged(gatt, measurement, byteArrayOf(1, 0x2C, 0x01))
        assertEquals(300, sensor.currentReading?.bpm)
        assertTrue(events.containsAll(listOf("sensor/ble.scan.started", "sensor/ble.connected", "sensor/ble.notifications")))
    }

    @Test
    fun noAdapterOrBluetoothOffIsUnsupported() {
        // Support is restored before the second case, so that case tests only the adapter being
        // off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        sensor.startScan()
        assertEquals(SensorConnectionState.UNSUPPORTED, sensor.state)
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        shadowOf(adapter).setEnabled(false)
        sensor.startScan()
        assertEquals(SensorConnectionState.UNSUPPORTED, sensor.state)
    }

    @Test
    fun missingPermissionsRequirePermission() {
        shadowOf(adapter).setEnabled(true)
        // No permissions are granted in this test.
        sensor.startScan()
        assertEquals(SensorConnectionState.PERMISSION_REQUIRED, sensor.state)
        // No scan callback was registered, so the scan never started.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun disconnectReturnsToDisconnected() {
        val (gatt, measurement) = connect()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement, byteArrayOf(0, 80))
        sensor.disconnect()
        assertEquals(SensorConnectionState.DISCONNECTED, sensor.state)
        // disconnect also clears the last reading, 80 bpm here.
        assertNull(sensor.currentReading)
        assertTrue(shadowOf(gatt).isClosed)
        // A link the monitor drops also ends in DISCONNECTED.
        val (dropped, _) = connect()
        // A second connect() on the same sensor works after the first disconnect; here the
        // monitor's side ends the link.
        shadowOf(dropped).notifyDisconnection(device.address)
        assertEquals(SensorConnectionState.DISCONNECTED, sensor.state)
        assertTrue(shadowOf(dropped).isClosed)
    }
}
