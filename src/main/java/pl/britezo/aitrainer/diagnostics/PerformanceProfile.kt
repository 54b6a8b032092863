/*
 * Holds one named bundle of camera, inference, language model context, diagnostics and view
 * settings.
 */
package pl.britezo.aitrainer.diagnostics

data class PerformanceProfile(
    val profileName: String,
    val targetCameraFps: Int,
    val inferenceThreads: Int,
    val llmContextTokens: Int,
    val diagnosticsIntervalSeconds: Int,
    val enableHighResolutionVision: Boolean,
    val recommendedViewMode: String,
)
