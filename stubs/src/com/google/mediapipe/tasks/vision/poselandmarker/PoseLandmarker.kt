// Stand-in for MediaPipe's PoseLandmarker (com.google.mediapipe:tasks-vision is not served here).
// It opens the model asset that its options name, failing when that asset is missing, enforces
// the running mode and increasing video timestamps, and has no pose model: it finds no person, so
// every result has no landmarks.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.io.IOException

class PoseLandmarker private constructor(private val options: PoseLandmarkerOptions) : AutoCloseable {
    private var lastTimestampMs = Long.MIN_VALUE
    private var closed = false

    fun detectForVideo(image: MPImage, timestampMs: Long): PoseLandmarkerResult {
        check(!closed) { "PoseLandmarker is closed" }
        check(options.runningMode == RunningMode.VIDEO) { "Task is not initialized with the video mode" }
        require(timestampMs > lastTimestampMs) { "Input timestamp must be monotonically increasing" }
        lastTimestampMs = timestampMs
        image.bitmap()
        return PoseLandmarkerResult(emptyList(), timestampMs)
    }

    override fun close() { closed = true }

    class PoseLandmarkerOptions private constructor(
        val baseOptions: BaseOptions,
        val runningMode: RunningMode,
        val numPoses: Int,
        val minPoseDetectionConfidence: Float,
        val minPosePresenceConfidence: Float,
        val minTrackingConfidence: Float,
    ) {
        class Builder internal constructor() {
            private var baseOptions: BaseOptions? = null
            private var runningMode = RunningMode.IMAGE
            private var numPoses = 1
            private var minPoseDetectionConfidence = 0.5f
            private var minPosePresenceConfidence = 0.5f
            private var minTrackingConfidence = 0.5f
            fun setBaseOptions(value: BaseOptions): Builder = apply { baseOptions = value }
            fun setRunningMode(value: RunningMode): Builder = apply { runningMode = value }
            fun setNumPoses(value: Int): Builder = apply { numPoses = value }
            fun setMinPoseDetectionConfidence(value: Float): Builder = apply { minPoseDetectionConfidence = value }
            fun setMinPosePresenceConfidence(value: Float): Builder = apply { minPosePresenceConfidence = value }
            fun setMinTrackingConfidence(value: Float): Builder = apply { minTrackingConfidence = value }
            fun build(): PoseLandmarkerOptions = PoseLandmarkerOptions(
                checkNotNull(baseOptions) { "BaseOptions must be set" }, runningMode, numPoses,
                minPoseDetectionConfidence, minPosePresenceConfidence, minTrackingConfidence,
            )
        }

        companion object {
            @JvmStatic fun builder(): Builder = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions): PoseLandmarker {
            val path = checkNotNull(options.baseOptions.modelAssetPath) { "Model asset path is not set" }
            try {
                context.assets.open(path).use { it.readBytes() }
            } catch (missing: IOException) {
                throw IllegalStateException("Unable to open file at $path", missing)
            }
            return PoseLandmarker(options)
        }
    }
}
