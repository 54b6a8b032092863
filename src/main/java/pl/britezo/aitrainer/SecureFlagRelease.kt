package pl.britezo.aitrainer

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Clears FLAG_SECURE on dispose while expanded, unless the window was already secure before. */
internal class SecureFlagRelease(
    private val wasSecure: Boolean,
    private val window: Window?,
    private val expanded: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Only clears while expanded; a window that was already secure keeps its flag, and a null
        // window is skipped.
        if (expanded.value && !wasSecure) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
