/*
 * Ends a Compose disposable effect by first detaching the lifecycle observer and then closing the
 * chat controller that was registered with it.
 */
package pl.britezo.aitrainer

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import pl.britezo.aitrainer.ai.ChatController

private class ChatLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val chat: ChatController,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        chat.close()
    }
}
