/*
 * Installs the speech model bundled in assets into no-backup storage and checks its integrity.
 * prepare checks the raw manifest against a fixed SHA-256 and rejects unsafe or duplicate paths.
 * It then either rechecks an existing install directory named after that hash, or copies each
 * listed asset into a random staging directory, validates it and renames it into place. validate
 * requires the set of files to equal the manifest list, with matching size and SHA-256 for each
 * file.
 */
package pl.britezo.aitrainer.audio

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object SpeechModelFiles {
    private const val MANIFEST = "vosk-pl-manifest.json"
    private const val MANIFEST_SHA = "bcb71b6dcb36734ab91fc0e98535fc9b783b395dd323f3b937ebb4b91770b487"
    /**
     * Hashes the file in 8 KiB chunks and returns 64 lowercase hex characters.
     */
    private fun sha(file: File): String = MessageDigest.getInstance("SHA-256").let { digest ->
        file.inputStream().use { input -> val buffer = ByteArray(8192); while (true) { val count = input.read(buffer); if (count < 0) break; digest.update(buffer, 0, count) } }
        digest.digest().joinToString("") { "%02x".format(it) }
    }
    @Synchronized
    fun prepare(context: Context): File {
        val bytes = context.assets.open(MANIFEST).use { input -> input.readBytes() }
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The raw bytes are hashed before parsing, so any edit to the manifest fails here before
        // any file is written.
        require(digest == MANIFEST_SHA) { "Speech manifest checksum mismatch" }
        val manifest = JSONObject(bytes.toString(Charsets.UTF_8))
        val files = manifest.getJSONArray("files")
        val paths = (0 until files.length()).map { files.getJSONObject(it).getString("path") }
        // Reject paths that could escape the staging directory, and duplicates
        require(paths.none { it.contains("..") || it.startsWith('/') || it.contains('\\') } && paths.distinct().size == paths.size)
        val parent = File(context.noBackupFilesDir, "speech-models").apply { check(isDirectory || mkdirs()) }
        // The first 12 hex characters of the manifest hash go into the name, so a different
        // manifest installs into a different directory.
        val target = File(parent, "pl-0.22-${MANIFEST_SHA.take(12)}")
        // An existing install is rechecked on every call; a mismatch throws from validate rather
        // than reinstalling.
        if (target.exists()) { validate(paths, files, target); return target }
        // The copy goes into a unique staging directory, and the target appears only through the
        // rename after validation passes.
        val staged = File(parent, "staging-${UUID.randomUUID()}").apply { check(mkdir()) }
        try {
            for (relative in paths) {
                val destination = File(staged, relative)
                check(destination.parentFile!!.isDirectory || destination.parentFile!!.mkdirs())
                context.assets.open("${manifest.getString("assetRoot")}/$relative").use { input ->
                    destination.outputStream().use { output -> input.copyTo(output) }
                }
            }
            validate(paths, files, staged)
            check(staged.renameTo(target)) { "Speech model installation failed" }
        } finally { if (staged.exists()) staged.deleteRecursively() }
        return target
    }
    private fun validate(paths: List<String>, files: JSONArray, root: File) {
        // invariantSeparatorsPath uses '/', so the walked paths compare directly with the manifest
        // entries.
        val actual = root.walkTopDown().filter { it.isFile }.map { it.relativeTo(root).invariantSeparatorsPath }.toSet()
        check(actual == paths.toSet()) { "Speech model inventory mismatch" }
        // The length is checked first, so && skips hashing a file whose size already differs.
        for (i in 0 until files.length()) { val entry = files.getJSONObject(i); val file = File(root, entry.getString("path")); check(file.length() == entry.getLong("bytes") && sha(file) == entry.getString("sha256")) { "Speech model checksum mismatch" } }
    }
    fun modelDir(context: Context): File = File(context.noBackupFilesDir, "speech-models")
}
