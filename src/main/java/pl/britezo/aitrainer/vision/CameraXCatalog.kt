/*
 * Reports which device cameras CameraX can open by asking the process camera provider about each
 * lens facing. The provider arrives asynchronously, so the call suspends until its listener runs
 * on the main thread. It then resumes with the matching inputs or with the provider's error. Wi-Fi
 * is never checked, since selector() rejects it.
 */
package pl.britezo.aitrainer.vision

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class CameraXCatalog(context: Context) : CameraCatalog {
    /**
     * Holds the application context, so no shorter-lived context is kept.
     */
    private val context = context.applicationContext

    override suspend fun available(): Set<CameraInput> = suspendCancellableCoroutine { continuation ->
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener(
            {
                // A cancelled caller is no longer active, so the result is dropped.
                if (!continuation.isActive) return@addListener
                try {
                    val provider = providerFuture.get()
                    continuation.resume(
                        setOf(CameraInput.REAR, CameraInput.FRONT, CameraInput.EXTERNAL)
                            .filter { provider.hasCamera(it.selector()) }
                            .toSet(),
                    )
                } catch (error: Exception) {
                    continuation.resumeWithException(error)
                }
            },
            ContextCompat.getMainExecutor(context),
        )
    }
}
