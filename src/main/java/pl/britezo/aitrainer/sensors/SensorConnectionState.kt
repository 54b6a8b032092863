package pl.britezo.aitrainer.sensors

/**
 * Connection state of the BLE heart-rate monitor as shown in the settings.
 */
enum class SensorConnectionState { DISCONNECTED, SCANNING, CONNECTING, CONNECTED, PERMISSION_REQUIRED, UNSUPPORTED }
