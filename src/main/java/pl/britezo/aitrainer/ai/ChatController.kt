/*
 * Runs model import and chat generation on one background thread and exposes progress as a
 * ChatState flow. Callers on the main thread start one operation at a time; a busy flag rejects
 * overlaps until the running task's cleanup clears it. Each operation gets a fresh AtomicBoolean
 * token that cancel() turns off, and it also signals the native handle under a lock. Generation
 * verifies the model file, creates and loads a native handle, and streams decoded text into a
 * growing answer. close() cancels, then makes every later call a no-op.
 */
package pl.britezo.aitrainer.ai

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.britezo.aitrainer.journal.EventJournal

// Background generation must never mutate Activity/ViewModel state directly.
// It posts immutable snapshots to the main thread and every async callback
// checks the request token plus lifecycle closure before publishing.
class ChatController(context: Context, private val journal: EventJournal) : LocalCoachChat {
    /**
     * Only the application context is kept, so background work holds no reference to whatever
     * Context was passed in.
     */
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs import and generation tasks one after another, never in parallel.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val mutableState = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = mutableState.asStateFlow()
    /**
     * Guards handle, so cancel() on the main thread and the worker's create and teardown see a
     * consistent value.
     */
    private val gate = Any()
    /**
     * The token of the latest operation; posted callbacks compare by identity so an older task
     * cannot publish over a newer one.
     */
    private var request: AtomicBoolean? = null
    private var requestId: String? = null
    private var handle = 0L
    /**
     * busy is set on the main thread and cleared only by a main-thread post from the matching
     * task's finally block.
     */
    private var busy = false; private var closed = false

    // Imports the model from the given URI on the worker thread; cancel() stops it.
    fun importModel(uri: Uri) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed || busy) { journal.record("model", "import.rejected.busy"); return }
        // Imports carry no requestId, so a cancel during import journals "none".
        val token = AtomicBoolean(true); request = token; busy = true; requestId = null
        mutableState.value = ChatState(ChatStatus.IMPORTING)
        journal.record("model", "import.started", mapOf("model" to "Qwen3.5-0.8B-Q4_0"))
        worker.execute {
            try {
                LocalChatModel.import(context, uri) { token.get() }
                journal.record("model", "import.completed", mapOf("model" to "Qwen3.5-0.8B-Q4_0"))
                // Success resets to an idle default state instead of a completed one.
                main.post { if (request === token && token.get() && !closed) mutableState.value = ChatState() }
            } catch (expected: Exception) {
                journal.record("model", "import.failed", mapOf("type" to expected.javaClass.simpleName))
                main.post { if (request === token && token.get() && !closed) mutableState.value = ChatState(ChatStatus.FAILED, error = "Import nieudany: sprawdź zgodność modelu i wolne miejsce.") }
            } finally { main.post { if (request === token) busy = false } }
        }
    }

    override fun ask(question: String, facts: TrainingFacts) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed || busy) { journal.record("llm", "request.rejected.busy"); return }
        val prompt = CoachPrompt.build(question, facts)
        // The random id tags every state snapshot and journal entry of this request.
        val token = AtomicBoolean(true); val id = UUID.randomUUID().toString()
        request = token; requestId = id; busy = true
        mutableState.value = ChatState(ChatStatus.LOADING, requestId = id)
        journal.record("llm", "request.started", mapOf("requestId" to id, "question" to question, "facts" to facts.toString(), "model" to "Qwen3.5-0.8B-Q4_0"))
        worker.execute {
            val started = SystemClock.elapsedRealtime(); var firstTokenMs: Long? = null
            val answer = StringBuilder(); var llamaHandle = 0L; var tokens = 0
            try {
                // Verification is blocking and cancelable.
                LocalChatModel.verify(LocalChatModel.file(context)) { token.get() }
                // Returning here still runs the finally block, which journals request.cancelled.
                if (!token.get()) return@execute
                llamaHandle = LlamaNative.create()
                // If cancel() ran before the handle was published, it saw 0 and could not signal
                // native code, so the token is rechecked here under the same lock.
                synchronized(gate) { handle = llamaHandle; if (!token.get()) LlamaNative.cancel(handle) }
                val model = LocalChatModel.file(context).absolutePath
                // A failed load throws IllegalStateException, which the catch below turns into
                // FAILED.
                check(LlamaNative.load(llamaHandle, model)) { "Model load failed" }
                if (!token.get()) return@execute
                journal.record("llm", "model.loaded", mapOf("requestId" to id, "elapsedMs" to (SystemClock.elapsedRealtime() - started).toString()))
                // append may return empty text, which is skipped; the endOfInput call flushes what
                // the decoder still holds.
                val decoder = Utf8Tokens(); val promptBytes = prompt.toByteArray(Charsets.UTF_8)
                tokens = LlamaNative.generate(llamaHandle, promptBytes, { bytes ->
                    if (!token.get()) return@generate false
                    val text = decoder.append(bytes)
                    if (text.isNotEmpty()) {
                        if (firstTokenMs == null) firstTokenMs = SystemClock.elapsedRealtime() - started
                        // With 4090 characters and a 10-character chunk, 4100 exceeds 4096, so the
                        // chunk is dropped and generation stops while the token stays true, and
                        // the truncated answer is still published as COMPLETE.
                        if (answer.length + text.length > 4096) return@generate false
                        // The builder is copied to a String so the main thread gets a value the
                        // worker no longer changes.
                        answer.append(text); val snapshot = answer.toString()
                        main.post { if (request === token && token.get() && !closed) mutableState.value = ChatState(ChatStatus.GENERATING, snapshot, requestId = id) }
                        journal.record("llm", "response.chunk", mapOf("requestId" to id, "text" to text, "characters" to answer.length.toString()))
                    }
                    // Returning the token lets a cancel between chunks stop generation.
                    token.get()
                }, 192)
                if (token.get()) {
                    answer.append(decoder.append(ByteArray(0), endOfInput = true))
                    val completed = answer.toString()
                    main.post { if (request === token && token.get() && !closed) mutableState.value = ChatState(ChatStatus.COMPLETE, completed, requestId = id) }
                }
            } catch (expected: Exception) {
                Log.e("AiTrainer", "ChatController failure: ${expected.message}", expected)
                // Errors after a cancel are neither published nor journaled as failures.
                if (token.get()) {
                    journal.record("llm", "request.failed", mapOf("requestId" to id, "type" to expected.javaClass.simpleName))
                    // The partial answer is kept next to the user-facing error.
                    main.post { if (request === token && token.get() && !closed) mutableState.value = ChatState(ChatStatus.FAILED, answer.toString(), "Nie można uruchomić lokalnego modelu. Sprawdź plik i miejsce w pamięci.", id) }
                }
            } finally {
                // The shared handle is cleared only if it still belongs to this task.
                synchronized(gate) { if (handle == llamaHandle) handle = 0L }
                if (llamaHandle != 0L) LlamaNative.close(llamaHandle)
                val result = if (token.get()) "request.finished" else "request.cancelled"
                journal.record("llm", result, mapOf("requestId" to id, "text" to answer.toString(), "tokens" to tokens.toString(), "firstTextMs" to (firstTokenMs?.toString() ?: "none"), "elapsedMs" to (SystemClock.elapsedRealtime() - started).toString()))
                main.post { if (request === token) busy = false }
            }
        }
    }

    override fun cancel(reason: String) {
        request?.set(false)
        synchronized(gate) { if (handle != 0L) LlamaNative.cancel(handle) }
        // Import, load, generate and completed states all turn into cancelled.
        if (mutableState.value.status in setOf(ChatStatus.IMPORTING, ChatStatus.LOADING, ChatStatus.GENERATING, ChatStatus.COMPLETE)) {
            // copy keeps text and requestId, so a partial answer stays visible after cancelling.
            mutableState.value = mutableState.value.copy(status = ChatStatus.CANCELLED)
        }
        journal.record("llm", "cancel.requested", mapOf("reason" to reason, "requestId" to (requestId ?: "none")))
    }

    /**
     * Shutdown lets the running task finish; its later posts are dropped by the closed checks.
     */
    override fun close() { if (closed) return; cancel("disposed"); closed = true; worker.shutdown() }
}
