/*
 * Ends a Compose disposable effect by first detaching the lifecycle observer and then closing the
 * offline coach audio that was registered with it.
 */
package pl.britezo.aitrainer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import pl.britezo.aitrainer.audio.OfflineCoachAudio

private class AudioLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val audio: OfflineCoachAudio,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        audio.close()
    }
}
