package pl.britezo.aitrainer.vision

/** Camera inputs that can serve as a frame source. */
enum class CameraInput(val label: String) {
    REAR("Tylna"),
    FRONT("Przednia"),
    EXTERNAL("USB / zewnętrzna"),
    WIFI("Wi-Fi / MJPEG");

    /**
     * Every input except Wi-Fi needs the camera permission.
     */
    val needsCameraPermission: Boolean
        get() = this != WIFI

    val mirrorsPreview: Boolean
        get() = this == FRONT
}
