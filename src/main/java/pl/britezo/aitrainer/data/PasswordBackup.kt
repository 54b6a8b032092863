/*
 * Writes and reads a password-encrypted backup stream: a 32-byte header (format marker, PBKDF2
 * salt, random nonce prefix) followed by length-prefixed AES-GCM records. Writer and read derive
 * the same key from the password and the header's salt. Each record is bound to its position. A
 * writer must end with finish, whose type-3 record read requires as the last thing in the stream.
 */
package pl.britezo.aitrainer.data

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object PasswordBackup {
    private val magic = "AITBK001".toByteArray(Charsets.US_ASCII)
    private const val rounds = 210_000
    const val MAX_RECORDS = 100_000
    const val MAX_BYTES = 256L * 1024 * 1024
    const val MAX_FRAME = 1_048_576

    private fun key(password: CharArray, salt: ByteArray): SecretKeySpec {
        // The 12-to-256-character limit applies to both writing and reading, so a backup whose
        // password is outside it cannot be opened.
        require(password.size in 12..256) { "Password must contain 12 to 256 characters" }
        val spec = PBEKeySpec(password, salt, rounds, 256)
        val encoded = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
        } finally { spec.clearPassword() }
        // The raw derived bytes are zeroed once the key spec has been built.
        return try { SecretKeySpec(encoded, "AES") } finally { encoded.fill(0) }
    }

    private fun crypt(mode: Int, key: SecretKeySpec, header: ByteArray, index: Int, bytes: ByteArray): ByteArray {
        // The nonce is the header's 8 random bytes plus the 4-byte big-endian index, so records
        // within one backup never share a nonce. Adding the header and index as associated data
        // makes reordered or foreign records fail authentication.
        val nonce = header.copyOfRange(24, 32) + ByteBuffer.allocate(4).putInt(index).array()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(mode, key, GCMParameterSpec(128, nonce))
        cipher.updateAAD(header + ByteBuffer.allocate(4).putInt(index).array())
        return cipher.doFinal(bytes)
    }

    class Writer(output: OutputStream, password: CharArray) {
        private val stream = DataOutputStream(output)
        private val header: ByteArray
        private val key: SecretKeySpec
        private var index = 0
        private var written = 0L
        private var finished = false

        init {
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val nonce = ByteArray(8).also { SecureRandom().nextBytes(it) }
            header = magic + salt + nonce
            key = PasswordBackup.key(password, header.copyOfRange(8, 24))
            stream.write(header)
        }

        fun record(type: Int, bytes: ByteArray) {
            check(!finished)
            // Keeping the payload under MAX_FRAME caps the plaintext, type byte included, at
            // MAX_FRAME.
            require(type in 1..3 && bytes.size < MAX_FRAME)
            check(index < MAX_RECORDS)
            val encrypted = crypt(Cipher.ENCRYPT_MODE, key, header, index++, byteArrayOf(type.toByte()) + bytes)
            // The count covers the ciphertext and its 4-byte length prefix. For example, a
            // 100-byte payload becomes 101 plaintext bytes, 117 bytes with the 16-byte tag, and
            // adds 121.
            written += encrypted.size + 4L
            check(written <= MAX_BYTES)
            stream.writeInt(encrypted.size)
            stream.write(encrypted)
        }

        fun finish() {
            // After this, finished blocks further records; the stream is flushed but not closed.
            record(3, ByteArray(0))
            finished = true
            stream.flush()
        }
    }

    fun read(input: InputStream, password: CharArray, onRecord: (Int, ByteArray) -> Unit) {
        val stream = DataInputStream(input)
        val header = ByteArray(32).also(stream::readFully)
        require(header.copyOfRange(0, 8).contentEquals(magic)) { "Unsupported backup format" }
        val key = key(password, header.copyOfRange(8, 24))
        var index = 0
        var total = 0L
        while (true) {
            check(index < MAX_RECORDS)
            // If the stream ends before an end record, this read throws instead of returning.
            val size = stream.readInt()
            // The minimum of 17 is one type byte plus the 16-byte tag.
            require(size in 17..(MAX_FRAME + 16))
            total += size + 4L
            check(total <= MAX_BYTES)
            val data = crypt(Cipher.DECRYPT_MODE, key, header, index++, ByteArray(size).also(stream::readFully))
            require(data.isNotEmpty())
            val type = data[0].toInt()
            if (type == 3) {
                // The end record must be empty and followed by end of stream, so trailing bytes
                // are rejected.
                require(data.size == 1 && stream.read() == -1)
                break
            }
            require(type in 1..2)
            // Each record is passed on only after it has decrypted and authenticated, with the
            // type byte stripped.
            onRecord(type, data.copyOfRange(1, data.size))
        }
    }
}
