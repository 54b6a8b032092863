package pl.britezo.aitrainer.vision

/** Uniform scale followed by an offset along each axis. */
data class FitTransform(val scale: Float, val offsetX: Float, val offsetY: Float)
