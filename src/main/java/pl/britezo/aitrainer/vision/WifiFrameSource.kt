/*
 * Streams JPEG frames from an HTTP camera on a Wi-Fi network and decodes each one into a
 * downscaled bitmap stamped with the elapsed-realtime clock. Each collection of frames() opens one
 * connection, registers it in activeConnection and reads multipart parts until it is cancelled or
 * fails. close() sets the shared closed flag and disconnects the registered connection on a
 * single-thread executor, which unblocks a pending read. A failure that follows close() is
 * reported as a CancellationException rather than the I/O error. Once closed, any new collection
 * fails at once.
 */
package pl.britezo.aitrainer.vision

import android.content.Context
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import kotlin.coroutines.coroutineContext
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

class WifiFrameSource(
    context: Context,
    private val endpoint: LocalCameraEndpoint
) : CameraFrameSource {

    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val closed = AtomicBoolean(false)
    /**
     * Holds the connection of the collection in progress so close() can disconnect it from another
     * thread; finally clears it only if it still holds that same connection.
     */
    private val activeConnection = AtomicReference<HttpURLConnection?>()
    private val cleanup = Executors.newSingleThreadExecutor()

    override fun frames(): Flow<CameraImage> = flow {
        if (closed.get()) throw CancellationException("Camera input closed")
        // Uses the first network whose capabilities include the Wi-Fi transport and binds the
        // connection to it, so requests go to the camera's network even when another network is
        // the default; fails if no such network exists.
        val network = connectivity.allNetworks.firstOrNull { candidate ->
            connectivity.getNetworkCapabilities(candidate)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: error("Połącz telefon z siecią Wi-Fi kamery.")
        val connection = network.openConnection(endpoint.uri.toURL()) as HttpURLConnection
        activeConnection.set(connection)
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "multipart/x-mixed-replace")
        try {
            // Checks closed again after registering the connection, because close() may have run
            // before set() and found nothing to disconnect.
            check(!closed.get())
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "Kamera odrzuciła połączenie HTTP (${connection.responseCode})."
            }
            connection.inputStream.use { input ->
                val reader = MultipartJpegReader(input, connection.contentType.orEmpty())
                while (true) {
                    coroutineContext.ensureActive()
                    val jpeg = reader.nextFrame()
                    val frameTimeMillis = SystemClock.elapsedRealtime()
                    // Checked again after the blocking read so that a frame arriving during
                    // cancellation is neither decoded nor emitted.
                    coroutineContext.ensureActive()
                    // This pass reads only the header dimensions, so oversized frames are rejected
                    // before any pixel memory is allocated.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
                    check(
                        bounds.outWidth in 1..8192 &&
                            bounds.outHeight in 1..8192 &&
                            bounds.outWidth.toLong() * bounds.outHeight <= 48_000_000L
                    ) { "Nieobsługiwany rozmiar obrazu kamery." }
                    // Doubles the sample size until the longer side divided by it is at most 960.
                    // For a 4000x3000 frame: 4000, 2000 and 1000 all exceed 960, and 500 does not,
                    // so sampleSize ends at 8.
                    var sampleSize = 1
                    while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 960) {
                        sampleSize *= 2
                    }
                    val options = BitmapFactory.Options().apply {
                        inSampleSize = sampleSize
                    }
                    val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
                        ?: error("Nie można odczytać klatki JPEG.")
                    emit(CameraImage(bitmap, frameTimeMillis))
                }
            }
        } catch (error: Exception) {
            // When close() caused the failure, for example a disconnected stream throwing, the
            // error becomes the cause of a CancellationException.
            if (closed.get()) throw CancellationException("Camera input closed").apply { initCause(error) }
            throw error
        } finally {
            activeConnection.compareAndSet(connection, null)
            connection.disconnect()
        }
    }.buffer(0).flowOn(Dispatchers.IO)

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Disconnecting on the executor keeps close() from blocking its caller; shutdown still
        // lets the queued disconnect run.
        activeConnection.getAndSet(null)?.let { connection -> cleanup.execute { connection.disconnect() } }
        cleanup.shutdown()
    }
}
