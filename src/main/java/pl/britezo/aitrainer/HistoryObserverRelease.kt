/*
 * Undoes a history view's lifecycle registration when its Compose effect is disposed.
 */
package pl.britezo.aitrainer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class HistoryObserverRelease(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val foreground: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared before the observer is removed, so anything reading this flag sees the view as
        // no longer in the foreground.
        foreground.value = false
        lifecycle.removeObserver(observer)
    }
}
