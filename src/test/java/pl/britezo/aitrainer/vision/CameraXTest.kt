package pl.britezo.aitrainer.vision

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

// A sandbox of its own: the v2 compose test rule of an earlier class leaves plain setContent
// without recomposition in a shared one, and the pose view reports failures through recomposition.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraXTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun addCamera(id: String, facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            // HAL formats: YCbCr_420_888, BLOB (JPEG), implementation-defined (PRIVATE).
            val map = StreamConfigurationMapBuilder.newBuilder().apply {
                for (format in listOf(0x23, 0x21, 0x22)) addOutputSize(format, Size(320, 240))
            }.build()
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    // CameraX works on its own threads and retries on Robolectric's clock: let both run.
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.nanoTime() + 30_000_000_000
        while (!done() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun available(): Set<CameraInput> {
        val result = GlobalScope.async(Dispatchers.Main) { CameraXCatalog(context).available() }
        idleUntil { result.isCompleted }
        return result.getCompleted()
    }

    @After
    fun shutDown() {
        val done = ProcessCameraProvider.shutdown()
        idleUntil { done.isDone }
        done.get(5, TimeUnit.SECONDS)
    }

    @Test
    fun catalogReportsTheHostsCameras() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        assertEquals(setOf(CameraInput.REAR, CameraInput.FRONT), available())
    }

    @Test
    fun catalogReportsNoCameraOnAHostWithout() {
        assertEquals(emptySet<CameraInput>(), available())
    }

    private fun showCamera(input: CameraInput, done: (List<String>) -> Boolean): List<String> {
        val failures = ArrayList<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CameraPoseView(input, onFailure = { failures.add(input.name) }) }
        idleUntil { done(failures) }
        return failures
    }

    private fun state(selector: CameraSelector) = ProcessCameraProvider.getInstance(context)
        .takeIf { it.isDone }?.get()?.getCameraInfo(selector)?.cameraState?.value?.type

    @Test
    fun poseViewBindsTheChosenCamera() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        assertEquals(emptyList<String>(), showCamera(CameraInput.FRONT) { state(CameraSelector.DEFAULT_FRONT_CAMERA) == CameraState.Type.OPEN })
        assertEquals(CameraState.Type.OPEN, state(CameraSelector.DEFAULT_FRONT_CAMERA))
        assertEquals(CameraState.Type.CLOSED, state(CameraSelector.DEFAULT_BACK_CAMERA))
    }

    @Test
    fun poseViewReportsFailureWithoutTheCamera() {
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT)
        assertEquals(listOf("REAR"), showCamera(CameraInput.REAR) { it.isNotEmpty() })
    }
}
