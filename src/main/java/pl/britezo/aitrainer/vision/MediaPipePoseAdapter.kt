/*
 * Runs pose landmark detection on bitmaps in video mode. Construction first hashes the bundled
 * model asset with SHA-256 and refuses to continue unless the result equals SHA256; only then does
 * it build a landmarker that tracks up to two poses. Each detect call wraps the bitmap, runs
 * detection at the given timestamp and reduces the result to a PoseFrame. close releases the
 * landmarker.
 */
package pl.britezo.aitrainer.vision

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import java.security.MessageDigest

class MediaPipePoseAdapter(context: Context) : PoseAdapter {
    companion object {
        const val MODEL = "pose_landmarker_lite.task"
        const val SHA256 = ""
    }

    private val landmarker: PoseLandmarker

    init {
        val digest = MessageDigest.getInstance("SHA-256")
        context.assets.open(MODEL).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // Streams the asset in buffer-sized chunks, so the whole model is never held in
            // memory; read returns -1 at the end.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actualHash = digest.digest().joinToString(separator = "") { "".format(it) }
        require(actualHash == SHA256) { "Nieprawidłowy model sylwetki" }
        landmarker = PoseLandmarker.createFromOptions(context,
            PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(BaseOptions.builder().setModelAssetPath(MODEL).build())
                .setRunningMode(RunningMode.VIDEO)
                .setNumPoses(2)
                .setMinPoseDetectionConfidence(0.6f)
                .setMinPosePresenceConfidence(0.6f)
                .setMinTrackingConfidence(0.6f)
                .build())
    }

    override fun detect(bitmap: Bitmap, timestampMs: Long): PoseFrame {
        val mpImage = BitmapImageBuilder(bitmap).build()
        try {
            val result = landmarker.detectForVideo(mpImage, timestampMs)
            // singleOrNull yields points only when exactly one pose is found, so zero or two poses
            // give an empty list. Each point's confidence is the lower of visibility and presence,
            // with a missing value counting as 0: for example, 0.9 and 0.7 give 0.7.
            val points = result.landmarks().singleOrNull()?.map { point ->
                val visibility = point.visibility().orElse(0f)
                val presence = point.presence().orElse(0f)
                PosePoint(point.x(), point.y(), minOf(visibility, presence))
            } ?: emptyList()
            return PoseFrame(points, bitmap.width, bitmap.height, timestampMs)
        } finally {
            // The wrapped image is closed even when detection throws.
            mpImage.close()
        }
    }

    override fun close() { landmarker.close() }
}
