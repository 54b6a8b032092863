/*
 * JNI bindings to the aitrainer_llm library, which loads on first use; the other calls take the
 * handle that create returns.
 */
package pl.britezo.aitrainer.ai

object LlamaNative {
    init { System.loadLibrary("aitrainer_llm") }
    external fun create(): Long
    external fun load(handle: Long, path: String): Boolean
    external fun generate(handle: Long, prompt: ByteArray, sink: TokenSink, limit: Int): Int
    external fun cancel(handle: Long)
    external fun close(handle: Long)
}
