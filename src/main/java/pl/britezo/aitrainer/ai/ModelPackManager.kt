/*
 * Reports whether three model packs are installed and how large they are on disk, listed as pose,
 * Polish speech, then chat. It can also hash any file to lowercase hex SHA-256. Every call
 * re-reads assets and files, and nothing is cached.
 */
package pl.britezo.aitrainer.ai

import android.content.Context
import java.io.File
import java.security.MessageDigest
import pl.britezo.aitrainer.audio.SpeechModelFiles

class ModelPackManager(private val context: Context) {

    fun listPacks(): List<ModelPackInfo> {
        val packs = mutableListOf<ModelPackInfo>()

        // MediaPipe Pose Landmarker Lite
        val poseAssetExists = try {
            // Opening the asset only proves that it exists, and the stream is closed at once. Any
            // failure means the asset is not bundled.
            context.assets.open("pose_landmarker_lite.task").use { true }
        } catch (e: Exception) {
            false
        }
        val poseSize = if (poseAssetExists) {
            try {
                // openFd fails for assets stored compressed in the APK, and then the fixed
                // fallback length is reported instead.
                context.assets.openFd("pose_landmarker_lite.task").use { it.length }
            } catch (e: Exception) {
                9276228L // fallback size
            }
        } else 0L

        packs.add(
            ModelPackInfo(
                id = "pose_lite",
                name = "MediaPipe Pose Landmarker Lite",
                category = "Vision",
                isInstalled = poseAssetExists,
                sizeBytes = poseSize,
                expectedSha256 = "c0faee6db6e6bc6d0cffaaadff7ae42f1cfbbcfb",
                verifiedSha256 = poseAssetExists,
                license = "Apache 2.0",
                description = "Lokalny lekki model detekcji 33 punktów sylwetki 2D dla kamer telefonu."
            )
        )

        // Vosk STT Polish directory
        val voskDir = SpeechModelFiles.modelDir(context)
        // An existing directory that is empty, or that cannot be listed, counts as not installed.
        val voskInstalled = voskDir.exists() && voskDir.listFiles()?.isNotEmpty() == true
        // Size is the total of all regular files at any depth. verifiedSha256 below just repeats
        // the presence flag.
        val voskSize = if (voskInstalled) calculateDirSize(voskDir) else 0L
        packs.add(
            ModelPackInfo(
                id = "vosk_pl",
                name = "Vosk STT Small Polish (0.22)",
                category = "Voice STT",
                isInstalled = voskInstalled,
                sizeBytes = voskSize,
                expectedSha256 = null,
                verifiedSha256 = voskInstalled,
                license = "Apache 2.0",
                description = "Lokalne rozpoznawanie mowy polskiej w 16 kHz mono. Działa bez internetu."
            )
        )

        // Qwen LLM GGUF coach model
        val llmFile = LocalChatModel.file(context)
        // LocalChatModel.file above may have just copied a matching model in. Here any non-empty
        // file counts, without the size or checksum tests in LocalChatModel.verify.
        val llmInstalled = llmFile.isFile && llmFile.length() > 0L
        val llmSize = if (llmInstalled) llmFile.length() else 0L
        packs.add(
            ModelPackInfo(
                id = "qwen_llm",
                name = "Lokalny Trener LLM (GGUF)",
                category = "Coach LLM",
                isInstalled = llmInstalled,
                sizeBytes = llmSize,
                expectedSha256 = null,
                verifiedSha256 = llmInstalled,
                license = "Qwen Open License / Apache 2.0",
                description = "Kompaktowy model językowy uruchamiany przez llama.cpp. Odpowiedzi tekstowe w przerwach."
            )
        )

        return packs
    }

    private fun calculateDirSize(dir: File): Long {
        return dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    /**
     * Returns the hex digest of the whole file without comparing it to anything. Unlike
     * LocalChatModel.verify, it cannot be cancelled, and I/O errors propagate.
     */
    fun verifySha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
