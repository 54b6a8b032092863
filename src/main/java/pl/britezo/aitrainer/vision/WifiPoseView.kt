/*
 * Shows a Wi-Fi camera preview with a pose overlay, runs pose detection off the main thread, and
 * reports visibility, frames and failures to the caller. An effect keyed on the endpoint opens a
 * WifiFrameSource and passes each received bitmap through MediaPipePoseAdapter on its own
 * single-thread dispatcher. It then publishes the results to Compose state on the main thread. A
 * separate loop runs every 250 ms: it clears frames that are no longer fresh, reports full-body
 * visibility, and journals only the changes. The active flag stops a disposed worker from writing
 * the shared state.
 */
package pl.britezo.aitrainer.vision

import android.os.SystemClock
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.britezo.aitrainer.TrainerApplication

@Composable
fun WifiPoseView(
    endpoint: LocalCameraEndpoint,
    onVisibility: (Boolean) -> Unit,
    onFailure: (String) -> Unit,
    onFrame: (PoseFrame?) -> Unit = {},
) {
    val context = LocalContext.current
    val journal = (context.applicationContext as TrainerApplication).journal
    val scope = rememberCoroutineScope()
    var bitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var frame by remember { mutableStateOf<PoseFrame?>(null) }
    var inferenceMs by remember { mutableStateOf<Long?>(null) }
    var sourceError by remember { mutableStateOf<String?>(null) }
    // rememberUpdatedState lets the long-lived effects below call the latest callbacks without
    // restarting when the caller passes new lambdas.
    val currentOnVisibility by rememberUpdatedState(onVisibility)
    val currentOnFailure by rememberUpdatedState(onFailure)
    val currentOnFrame by rememberUpdatedState(onFrame)

    // Keyed on Unit, so this loop lives as long as the composable and keeps running across
    // endpoint changes.
    LaunchedEffect(Unit) {
        // Starting at null means the first pass always journals the initial visibility, whether
        // true or false.
        var previous: Boolean? = null
        while (true) {
            delay(250)
            val current = frame
            // When the stream stalls, no new detection replaces the last one, so this check drops
            // it once isFreshAt rejects the current time; the overlay then stops showing an old
            // pose.
            if (current != null && !current.isFreshAt(SystemClock.elapsedRealtime())) {
                frame = null
                bitmap = null
                inferenceMs = null
                currentOnFrame(null)
            }
            val visible = frame?.fullBodyVisible() == true
            if (previous != visible) {
                journal.record(
                    "vision",
                    "visibility.changed",
                    mapOf("fullBody" to visible.toString(), "source" to "wifi"),
                )
                previous = visible
            }
            // Visibility reports stop while sourceError is set, until a new endpoint clears it.
            if (sourceError == null) currentOnVisibility(visible)
        }
    }
    // A new endpoint disposes the old source and worker before starting new ones, and clears the
    // old endpoint's error.
    DisposableEffect(endpoint) {
        sourceError = null
        // Cleared in onDispose, so a main-thread block that was already queued by the old worker
        // skips its state writes and callbacks.
        val active = AtomicBoolean(true)
        val source = WifiFrameSource(context.applicationContext, endpoint)
        // A dedicated thread runs detector calls one at a time off the main thread; it is closed
        // only after the job completes.
        val worker = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val job = scope.launch(worker) {
            try {
                journal.record("camera", "wifi.connecting", mapOf("host" to endpoint.uri.host))
                // use closes the detector whether collection ends normally, fails or is cancelled.
                MediaPipePoseAdapter(context.applicationContext).use { detector ->
                    var firstFrame = true
                    var lastMetricsAt = 0L
                    // Starting at -1 lets the first frame keep its own receivedAtMs. For example,
                    // receive times 1000, 1000, 999 become timestamps 1000, 1001, 1002.
                    var lastTimestamp = -1L
                    source.frames().collect { received ->
                        ensureActive()
                        val started = SystemClock.elapsedRealtime()
                        // keep detector timestamps strictly increasing
                        val timestamp = maxOf(received.receivedAtMs, lastTimestamp + 1)
                        lastTimestamp = timestamp
                        val detection = detector.detect(received.bitmap, timestamp)
                        val elapsed = SystemClock.elapsedRealtime() - started
                        // Compose state and the caller's callbacks are touched only on Main. The
                        // worker suspends here, so frames are processed strictly one after
                        // another.
                        withContext(Dispatchers.Main) {
                            if (active.get()) {
                                if (detection.isFreshAt(SystemClock.elapsedRealtime())) {
                                    frame = detection
                                    bitmap = received.bitmap.asImageBitmap()
                                    inferenceMs = elapsed
                                    currentOnFrame(detection)
                                } else {
                                    frame = null
                                    bitmap = null
                                    inferenceMs = null
                                    currentOnFrame(null)
                                }
                                if (firstFrame) {
                                    journal.record("camera", "wifi.connected")
                                    firstFrame = false
                                }
                                // lastMetricsAt starts at 0, so the first frame logs metrics once
                                // started is at least 1000. After that, metrics are logged at most
                                // once per 1000 ms of start times.
                                if (started - lastMetricsAt >= 1_000) {
                                    journal.record("vision", "metrics", mapOf("source" to "wifi", "inferenceMs" to elapsed.toString()))
                                    lastMetricsAt = started
                                }
                            }
                        }
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the job, for example on disposal, is not journaled
                // or reported as a Wi-Fi failure.
                throw cancelled
            } catch (error: Exception) {
                journal.record("camera", "wifi.failed", mapOf("type" to error.javaClass.simpleName))
                withContext(Dispatchers.Main) {
                    if (active.get()) {
                        frame = null
                        bitmap = null
                        inferenceMs = null
                        currentOnFrame(null)
                        // The message stays on screen and suppresses visibility reports until a
                        // new endpoint resets sourceError.
                        sourceError = "Nie można odczytać kamery Wi-Fi. Sprawdź adres, sieć i strumień MJPEG z Content-Length."
                        currentOnFailure(sourceError!!)
                    }
                }
            } finally {
                // Runs on every exit path; onDispose also calls close on the same source.
                source.close()
                journal.record("camera", "wifi.disconnected")
            }
        }
        job.invokeOnCompletion { worker.close() }
        // The flag is cleared before the source is closed and the job cancelled, so nothing in
        // flight can update state after disposal.
        onDispose {
            active.set(false)
            source.close()
            job.cancel()
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The bitmap is drawn first, so the pose overlay sits on top of it in the same box.
        Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.TopStart) {
            bitmap?.let { Image(it, "Podgląd kamery Wi-Fi", Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
            PoseOverlay(frame, false)
        }
        // A source error takes precedence over the visibility message.
        Text(
            sourceError ?: if (frame?.fullBodyVisible() == true) "Widoczna sylwetka z kamery Wi-Fi — technika jeszcze nieoceniana" else "Oczekiwanie na sylwetkę z kamery Wi-Fi",
        )
        Text("Inferencja: ${inferenceMs ?: "—"} ms • opóźnienie transmisji jeszcze niezwalidowane")
    }
}
