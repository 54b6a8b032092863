package pl.britezo.aitrainer.vision

import java.io.ByteArrayInputStream
import java.io.EOFException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MjpegCameraTest {
    @Test
    fun endpointAcceptsLocalIpv4AndRefusesTheRest() {
        val camera = LocalCameraEndpoint.parse(" http://192.168.1.20:8080/video?fps=15 ")
        assertEquals(8080, camera.uri.port)
        assertEquals("/video", camera.uri.path)
        for (ok in listOf("https://10.0.0.5:8443/stream/mjpeg", "http://172.16.4.9/", "http://169.254.7.1:81/x")) {
            assertEquals(ok, LocalCameraEndpoint.parse(ok).uri.toString())
        }
        for (refused in listOf(
            "http://8.8.8.8/video", "http://172.32.0.1/", "http://127.0.0.1:8080/", "http://camera.local/",
            "http://[fe80::1]/", "http://user:secret@192.168.1.20/", "ftp://192.168.1.20/", "http://192.168.1.020/",
        )) {
            assertThrows(refused, IllegalArgumentException::class.java) { LocalCameraEndpoint.parse(refused) }
        }
    }

    private fun part(eol: String, length: Int, body: ByteArray, type: String = "image/jpeg") =
        "--frame$eol".toByteArray() + "Content-Type: $type${eol}Content-Length: $length$eol$eol".toByteArray() + body + eol.toByteArray()

    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 0xFF.toByte(), 0xD9.toByte())
    private val quoted = "multipart/x-mixed-replace; boundary=\"frame\""

    @Test
    fun readerReadsJpegPartsAndRefusesBadOnes() {
        val tiny = jpeg.copyOf(2) + jpeg.copyOfRange(4, 6)
        val stream = part("\r\n", 6, jpeg) + part("\n", 4, tiny) + "--frame--\r\n".toByteArray()
        val reader = MultipartJpegReader(ByteArrayInputStream(stream), quoted)
        assertArrayEquals(jpeg, reader.nextFrame())
        assertArrayEquals(tiny, reader.nextFrame())
        assertThrows(EOFException::class.java) { reader.nextFrame() }

        assertThrows(IllegalArgumentException::class.java) { MultipartJpegReader(ByteArrayInputStream(stream), "image/jpeg") }
        fun read(bytes: ByteArray) = MultipartJpegReader(ByteArrayInputStream(bytes), "multipart/x-mixed-replace;boundary=frame").nextFrame()
        assertThrows(IllegalStateException::class.java) { read(part("\r\n", 6, jpeg, "text/plain")) }
        assertThrows(IllegalStateException::class.java) { read(part("\r\n", 2, jpeg)) }
        assertThrows(IllegalStateException::class.java) { read(part("\r\n", 4, byteArrayOf(0, 1, 2, 3))) }
    }
}
