/*
 * Decodes a stream of byte chunks to text, carrying an incomplete trailing UTF-8 sequence across
 * calls in pending.
 */
package pl.britezo.aitrainer.ai

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/** Splits arbitrary byte chunks without breaking multibyte UTF-8 output text. */
class Utf8Tokens {
    private val decoder = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
    private var pending = ByteArray(0)

    fun append(bytes: ByteArray, endOfInput: Boolean = false): String {
        require(bytes.size <= 8 * 1024)
        // Prepends leftover bytes so a character split between chunks decodes whole; a two-byte
        // letter cut after its first byte is completed by the next call.
        val input = ByteBuffer.wrap(pending + bytes)
        val output = CharBuffer.allocate(input.remaining() + 4)
        // With endOfInput set, a truncated trailing sequence is reported as malformed and thrown
        // instead of kept.
        decoder.decode(input, output, endOfInput).also {
            if (it.isError) it.throwException()
        }
        pending = ByteArray(input.remaining()).also { input.get(it) }
        check(pending.size <= 3)
        if (endOfInput) {
            decoder.flush(output).also { if (it.isError) it.throwException() }
        }
        output.flip()
        return output.toString()
    }
}
