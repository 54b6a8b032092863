/*
 * Finds, adopts, imports and checks the single expected chat model file under noBackupFilesDir.
 * Both verify and import read in 64 KiB chunks and poll active before each read, so a caller can
 * stop a long copy or hash. A stop surfaces as an IllegalStateException carrying "Cancelled".
 */
package pl.britezo.aitrainer.ai

import android.content.Context
import android.net.Uri
import android.os.StatFs
import java.io.File
import java.security.MessageDigest
import java.util.UUID

object LocalChatModel {
    const val ID = "Qwen3.5-0.8B-Q4_0"
    const val BYTES = 563_036_064L
    const val SHA = "57d1997790d1744fba5b40a7317df71ea5e2acee28c47e78f0cce39c0703f8cf"
    // Adopts a model already placed in /data/local/tmp when its size matches
    fun file(context: Context) = File(context.noBackupFilesDir, "chat-models/$ID.gguf").also { target ->
        if (!target.exists()) File("/data/local/tmp/$ID.gguf")
            .takeIf { it.isFile && it.length() == BYTES }
            ?.let { source -> target.parentFile?.mkdirs(); try { source.copyTo(target, true) } catch (e: Exception) { target.delete() } }
    }

    fun verify(file: File, active: () -> Boolean = { true }) {
        check(file.isFile && file.length() == BYTES) { "Missing or incorrect local chat model" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input -> ByteArray(64 * 1024).let { buffer -> while (true) { if (!active()) error("Cancelled"); val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) } } }
        check(digest.digest().joinToString("") { "%02x".format(it) } == SHA) { "Chat model checksum mismatch" }
    }

    fun import(context: Context, uri: Uri, active: () -> Boolean): File {
        // Calling file first may already adopt the /data/local/tmp copy. An existing target is
        // verified and returned, and is never overwritten.
        val target = file(context); target.parentFile!!.apply { if (!isDirectory) check(mkdirs()) }
        if (target.exists()) { verify(target, active); return target }
        // Needs strictly more than 563,036,064 + 67,108,864 = 630,144,928 free bytes on the target
        // volume.
        check(StatFs(target.parent).availableBytes > BYTES + 64L * 1024 * 1024) { "Brak miejsca na model i rezerwę 64 MB." }
        // A unique temp name in the same directory keeps renameTo on one volume. The final path
        // only appears after the copy has passed verify.
        val partial = File(target.parentFile, "import-${UUID.randomUUID()}.tmp")
        try {
            context.contentResolver.openInputStream(uri)!!.use { input -> partial.outputStream().use { output ->
                ByteArray(64 * 1024).let { buffer -> var copied = 0L; while (true) { if (!active()) error("Cancelled"); val n = input.read(buffer); if (n < 0) break; copied += n; check(copied <= BYTES) { "Incorrect model size" }; output.write(buffer, 0, n) } }
            } }
            // An oversized stream is stopped during the copy, and a short one fails the length
            // check in verify.
            verify(partial, active); check(active()); check(partial.renameTo(target))
        } finally { check(!partial.exists() || partial.delete()) }
        return target
    }
}
