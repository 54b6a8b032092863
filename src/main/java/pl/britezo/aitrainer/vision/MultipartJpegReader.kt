/*
 * Splits a multipart/x-mixed-replace (MJPEG) HTTP body into single JPEG frames. The constructor
 * checks the content type and extracts the boundary. Each nextFrame call then skips to the next
 * boundary line, reads that part's headers up to a blank line and reads exactly Content-Length
 * bytes. All of this uses the same buffered stream, so calls must be sequential and the stream
 * position carries over between them.
 */
package pl.britezo.aitrainer.vision

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.Locale

internal class MultipartJpegReader(input: InputStream, contentType: String, private val maxBytes: Int = 2_000_000) {
    private val input = BufferedInputStream(input)
    private val boundary: String

    init {
        require(contentType.substringBefore(';').trim().equals("multipart/x-mixed-replace", ignoreCase = true)) {
            "Kamera musi udostępniać strumień HTTP/MJPEG."
        }
        // Takes the boundary parameter, quoted or bare, and strips its quotes; a missing boundary
        // throws IOException.
        val marker = Regex("""(?:^|;)\s*boundary\s*=\s*("[^"]+"|[^;\s]+)""", RegexOption.IGNORE_CASE)
            .find(contentType)?.groupValues?.get(1)?.trim('"') ?: throw IOException("Brak granicy MJPEG.")
        require(marker.length in 1..70 && marker.all { it in '!'..'\u007e' }) { "Nieprawidłowa granica MJPEG." }
        boundary = "--$marker"
    }

    fun nextFrame(): ByteArray {
        var scanned = 0
        while (true) {
            val line = readLine()
            // Adds two bytes per line for CRLF; more than 16 384 bytes of filler before a boundary
            // fails.
            scanned += line.length + 2
            check(scanned <= 16_384) { "Nieprawidłowa granica klatki MJPEG." }
            // The closing delimiter ends the stream with EOFException.
            if (line == "$boundary--") throw EOFException("")
            if (line != boundary) continue
            break
        }

        var headerBytes = 0
        val headers = LinkedHashMap<String, String>()
        while (true) {
            val line = readLine()
            headerBytes += line.length + 2
            if (headerBytes > 8_192) error("Nagłówek klatki jest zbyt duży.")
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            check(colon > 0) { "Nieprawidłowy nagłówek MJPEG." }
            val name = line.substring(0, colon).trim().lowercase(Locale.ROOT)
            // Names are lowercased before the check, so "Content-Type" and "content-type" count as
            // duplicates.
            check(!headers.containsKey(name)) { "Powtórzony nagłówek klatki." }
            headers[name] = line.substring(colon + 1).trim()
        }
        check(headers["content-type"]?.substringBefore(';')?.trim()?.equals("image/jpeg", ignoreCase = true) == true) {
            "Klatka kamery nie jest JPEG."
        }
        val length = headers["content-length"]?.toIntOrNull()
        // At least 4 bytes keeps the start and end marker checks below in range; at most maxBytes.
        check(length != null && length in 4..maxBytes) { "Brak poprawnego Content-Length klatki MJPEG." }
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(bytes, offset, length - offset)
            if (read < 0) throw EOFException("Niepełna klatka kamery.")
            if (read > 0) offset += read
        }
        // Frame data must start with the JPEG SOI marker FF D8 and end with the EOI marker FF D9.
        check(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
            bytes[length - 2] == 0xFF.toByte() && bytes[length - 1] == 0xD9.toByte()) { "Nieprawidłowa klatka JPEG." }
        return bytes
    }

    private fun readLine(): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val value = input.read()
            if (value < 0) throw EOFException("")
            if (value == '\n'.code) break
            // A line ends at LF, with any trailing CR removed; a line over 4 096 bytes or the end
            // of the stream fails.
            check(bytes.size() < 4_096) { "Linia MJPEG jest zbyt długa." }
            bytes.write(value)
        }
        return bytes.toString(Charsets.US_ASCII.name()).removeSuffix("\r")
    }
}
