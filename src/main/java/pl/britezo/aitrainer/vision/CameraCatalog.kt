package pl.britezo.aitrainer.vision

import androidx.camera.core.CameraSelector

/** Reads which camera inputs are available. */
interface CameraCatalog {
    suspend fun available(): Set<CameraInput>
}

/** Maps a device camera input to a CameraX selector for its lens facing. */
fun CameraInput.selector(): CameraSelector {
    // Wi-Fi has no CameraX lens; passing it throws IllegalArgumentException.
    require(this != CameraInput.WIFI)
    val lensFacing = when (this) {
        CameraInput.REAR -> CameraSelector.LENS_FACING_BACK
        CameraInput.FRONT -> CameraSelector.LENS_FACING_FRONT
        CameraInput.EXTERNAL -> CameraSelector.LENS_FACING_EXTERNAL
        // Unreachable after the require, but needed for an exhaustive when.
        CameraInput.WIFI -> error("Wi-Fi uses its own frame source")
    }
    return CameraSelector.Builder().requireLensFacing(lensFacing).build()
}
