package pl.britezo.aitrainer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Wipes the held secret characters when the effect is disposed. */
internal class SecretWipe(
    private val secret: MutableState<CharArray?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Overwrites the characters in place on dispose; nothing happens when no secret is held.
        secret.value?.fill('\u0000')
    }
}
