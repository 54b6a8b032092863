/*
 * Shows a live camera preview with a pose overlay and status text, running each analysis frame
 * through a pose detector and passing the results to the caller. A DisposableEffect binds CameraX
 * preview and analysis use cases; a polling loop ages out stale poses every 250 ms and reports
 * full-body visibility. Frames are analyzed on one background thread, and results are posted to
 * the main executor before Compose state changes. A shared AtomicBoolean stops work once the
 * camera reports an error, the pipeline throws, or the effect is disposed; any error message then
 * replaces the status text.
 */
package pl.britezo.aitrainer.vision

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import pl.britezo.aitrainer.TrainerApplication

/**
 * The callbacks are wrapped with rememberUpdatedState, so a caller can pass new lambdas on
 * recomposition without restarting the camera or the polling loop.
 */
@Composable
fun CameraPoseView(
    cameraInput: CameraInput = CameraInput.REAR,
    onVisibility: (Boolean) -> Unit = {},
    onFailure: () -> Unit = {},
    onFrame: (PoseFrame?) -> Unit = {},
) {
    // Only device cameras are accepted here: a WIFI input fails fast with
    // IllegalArgumentException.
    require(cameraInput != CameraInput.WIFI)
    val context = LocalContext.current
    val journal = (context.applicationContext as TrainerApplication).journal
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered so the same view, and its surfaceProvider, survives recomposition; a new instance
    // would restart the camera effect, which is keyed on it.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FIT_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    var latest by remember { mutableStateOf<PoseFrame?>(null) }
    var latency by remember { mutableStateOf<Long?>(null) }
    var fps by remember { mutableStateOf<Float?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val latestVisibilityChange = rememberUpdatedState(onVisibility)
    val latestFailure = rememberUpdatedState(onFailure)
    val latestPose = rememberUpdatedState(onFrame)
    // Keyed on the error, so it runs once per distinct message: the frame callback first receives
    // null, then the failure callback fires.
    LaunchedEffect(error) {
        if (error != null) {
            latestPose.value(null)
            latestFailure.value()
        }
    }
    // Runs for the composable's lifetime. It clears a pose that has stopped being fresh even when
    // no new frame arrives to replace it.
    LaunchedEffect(Unit) {
        var lastVisible: Boolean? = null
        while (true) {
            delay(250)
            val current = latest
            if (current != null && !current.isFreshAt(SystemClock.elapsedRealtime())) {
                latest = null
                latency = null
                fps = null
                latestPose.value(null)
            }
            val remaining = latest
            val visible = remaining != null && remaining.fullBodyVisible()
            // A journal entry is written only when visibility flips, not on every 250 ms tick; the
            // first tick always logs, because lastVisible starts as null.
            if (visible != lastVisible) {
                journal.record("vision", "visibility.changed", mapOf("fullBody" to visible.toString()))
                lastVisible = visible
            }
            // Visibility keeps being pushed every tick while healthy, but stops once an error is
            // set, so the caller never sees visibility reported after a failure.
            if (error == null) latestVisibilityChange.value(visible)
        }
    }
    // Keyed on lifecycle owner, view and input: switching camera disposes the old binding,
    // executor and detector, and builds fresh ones.
    DisposableEffect(lifecycleOwner, previewView, cameraInput) {
        // Shared between the main thread, the analysis thread and the provider listener; once
        // false, every path returns without touching the camera or the UI state.
        val active = AtomicBoolean(true)
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        var boundProvider: ProcessCameraProvider? = null
        var observedState: androidx.lifecycle.LiveData<androidx.camera.core.CameraState>? = null
        var detector: PoseAdapter? = null
        // Only the analysis thread reads or writes these counters, so they need no
        // synchronization.
        var lastTimestamp = -1L
        var framesInWindow = 0
        var windowStart = SystemClock.elapsedRealtime()
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        // KEEP_ONLY_LATEST drops frames while detection is busy instead of queuing them, so
        // latency does not build up behind a slow detector.
        val analysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(640, 480))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build()
        val cameraStateObserver = Observer<CameraState> { state ->
            if (!active.get()) return@Observer
            journal.record(
                "camera",
                "state.changed",
                mapOf("state" to state.type.name, "error" to (state.error?.code?.toString() ?: "none"), "source" to cameraInput.name),
            )
            // On a camera error the analyzer is removed and both use cases are unbound, so no
            // further frames reach the detector.
            if (state.error != null) {
                active.set(false)
                latest = null
                latency = null
                fps = null
                error = "Kamera została odłączona lub jest niedostępna. Zatrzymaj sesję i podłącz ją ponownie."
                analysis.clearAnalyzer()
                boundProvider?.unbind(preview, analysis)
            }
        }
        analysis.setAnalyzer(analysisExecutor) { image ->
            try {
                if (!active.get()) return@setAnalyzer
                // Keep timestamps strictly increasing between frames.
                val timestamp = maxOf(SystemClock.elapsedRealtime(), lastTimestamp + 1)
                lastTimestamp = timestamp
                // Created lazily on the analysis thread, so construction and every detect call
                // share one thread.
                if (detector == null) detector = MediaPipePoseAdapter(context.applicationContext)
                val rawBitmap = image.toBitmap()
                // Rotating by the reported degrees hands the detector an upright image; filter is
                // true, so the pixels are smoothed.
                val upright = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.width, rawBitmap.height,
                    Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }, true)
                try {
                    val started = SystemClock.elapsedRealtime()
                    val detected = detector!!.detect(upright, timestamp)
                    val elapsed = SystemClock.elapsedRealtime() - started
                    framesInWindow += 1
                    val windowElapsed = SystemClock.elapsedRealtime() - windowStart
                    // Frames are counted over windows of at least one second: for example, 12
                    // frames in 1,250 ms gives 12 × 1000 / 1250 = 9.6 fps, and then the window
                    // resets.
                    val fpsSample = if (windowElapsed >= 1_000) {
                        val value = framesInWindow * 1_000f / windowElapsed
                        framesInWindow = 0
                        windowStart = SystemClock.elapsedRealtime()
                        value
                    } else null
                    // Compose state and the caller's callback are only touched on the main thread.
                    // The active check runs again there because disposal or a failure may happen
                    // between posting and running.
                    mainExecutor.execute {
                        if (active.get()) {
                            // A null result, or one already stale by the time it reaches the main
                            // thread, clears the pose and metrics instead of showing an old
                            // skeleton.
                            if (detected?.isFreshAt(SystemClock.elapsedRealtime()) != true) {
                                latest = null
                                latency = null
                                fps = null
                                latestPose.value(null)
                                return@execute
                            }
                            latest = detected
                            latency = elapsed
                            latestPose.value(detected)
                            if (fpsSample != null) fps = fpsSample
                            if (fpsSample != null) {
                                journal.record("vision", "metrics", mapOf("fps" to fpsSample.toString(), "inferenceMs" to elapsed.toString()))
                            }
                        }
                    }
                } finally {
                    // The identity check avoids recycling the same bitmap twice when createBitmap
                    // returns its source.
                    if (upright !== rawBitmap) upright.recycle()
                    rawBitmap.recycle()
                }
            } catch (failure: Exception) {
                active.set(false)
                journal.record("vision", "pipeline.failed", mapOf("type" to failure.javaClass.simpleName))
                mainExecutor.execute {
                    error = "Analiza niedostępna. Wyłącz kamerę i spróbuj ponownie."
                    latest = null
                    latency = null
                    fps = null
                    analysis.clearAnalyzer()
                    boundProvider?.unbind(preview, analysis)
                }
                Log.e("AiTrainer", "pose_pipeline_failed type=${failure.javaClass.simpleName}")
            } finally {
                // Closing the image in all cases releases the buffer, so the analyzer can receive
                // its next frame.
                image.close()
            }
        }
        // The listener runs on the main thread, so it can observe LiveData and write the error
        // state directly.
        cameraProviderFuture.addListener({
            // The future may complete after the effect was disposed or failed; binding is skipped
            // then.
            if (!active.get()) return@addListener
            try {
                boundProvider = cameraProviderFuture.get()
                val camera = boundProvider!!.bindToLifecycle(lifecycleOwner, cameraInput.selector(), preview, analysis)
                observedState = camera.cameraInfo.cameraState
                observedState!!.observe(lifecycleOwner, cameraStateObserver)
                journal.record("camera", "bound", mapOf("source" to cameraInput.name))
            } catch (failure: Exception) {
                active.set(false)
                journal.record("camera", "bind.failed", mapOf("type" to failure.javaClass.simpleName))
                error = "Kamera niedostępna. Sprawdź zgodę i zamknij inne aplikacje używające kamery."
                Log.e("AiTrainer", "camera_bind_failed type=${failure.javaClass.simpleName}")
            }
        }, mainExecutor)
        // The order matters: stop flag first, then observer and analyzer, then unbind. Closing the
        // detector is queued on the analysis thread behind any running frame, and shutdown still
        // lets that queued task run.
        onDispose {
            active.set(false)
            observedState?.removeObserver(cameraStateObserver)
            analysis.clearAnalyzer()
            boundProvider?.unbind(preview, analysis)
            journal.record("camera", "unbound")
            analysisExecutor.execute { detector?.close() }
            analysisExecutor.shutdown()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.TopStart) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            PoseOverlay(latest, cameraInput.mirrorsPreview)
        }
        // The error message takes priority over the pose status.
        val message = error ?: if (latest?.fullBodyVisible() == true) {
            "Widoczne punkty całej sylwetki — technika jeszcze nieoceniana"
        } else {
            "Nie widzę dobrze sylwetki. Ustaw kamerę tak, by obejmowała głowę i stopy."
        }
        Text(message)
        // Shows "—" while fps or latency is null, that is, before the first full window or after a
        // pose is cleared.
        Text("Pose FPS: ${fps?.let { "%.1f".format(it) } ?: "—"} • inferencja: ${latency ?: "—"} ms")
    }
}
