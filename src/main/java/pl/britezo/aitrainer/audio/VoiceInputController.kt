/*
 * Runs on-device speech recognition from the microphone on one worker thread and turns what it
 * hears into command, preference, feedback, question or uncertainty callbacks on the main thread.
 * start must run on the main looper. It checks the recording permission, creates a fresh run token
 * and epoch, and hands the worker a loop. The loop reads 320-sample frames, feeds them to an
 * energy voice-activity detector and the decoder, and routes each result. Every post back to the
 * main thread is dropped unless the token is still set, its epoch is current and it is still the
 * active token, so stop silences a run at once.
 */
package pl.britezo.aitrainer.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.LinkedHashSet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pl.britezo.aitrainer.journal.EventJournal

class VoiceInputController(
    context: Context,
    private val journal: EventJournal,
    private val onCommand: (VoiceIntent) -> Unit,
    private val onUncertain: () -> Unit = {},
    private val onQuestion: (String) -> Unit = {},
    private val outputMayEcho: () -> Boolean = { false },
    private val onPreference: (PreferenceCommand) -> Unit = {},
    private val onFeedback: (FeedbackCommand) -> Unit = {},
) : LocalVoiceInput {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    // Token of the running session, or null when none; start refuses to begin while it is set,
    // including after stop until the worker's finally clears it.
    private val active = AtomicReference<AtomicBoolean?>()
    private val recorder = AtomicReference<PcmRecorder?>()
    // Bumped by every start and stop; posts compare it with the epoch they captured, so a late
    // post from an ended run cannot change state or fire callbacks.
    private val generation = AtomicLong()
    private val mutableState = MutableStateFlow(VoiceInputState())
    val state: StateFlow<VoiceInputState> = mutableState.asStateFlow()
    private var closed = false

    override fun start() {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Does nothing after close, or while a previous run is still winding down on the worker.
        if (closed || active.get() != null) return
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            mutableState.value = VoiceInputState(
                VoiceInputStatus.FAILED, "Brak zgody na mikrofon.")
            journal.record("microphone", "permission.denied")
            return
        }
        val token = AtomicBoolean(true)
        val epoch = generation.incrementAndGet()
        active.set(token)
        mutableState.value = VoiceInputState(VoiceInputStatus.PREPARING)
        journal.record("microphone", "preparing")
        worker.execute {
            try {
                VoskSpeechDecoder(context, journal).use { decoder ->
                    if (!token.get()) return@execute
                    AndroidPcmRecorder(context).use { runtime ->
                        recorder.set(runtime)
                        if (!token.get()) return@execute
                        runtime.start()
                        journal.record("microphone", "started", mapOf(
                            "sampleRate" to "16000",
                            "aec" to runtime.echoCancellation.toString()))
                        main.post {
                            if (token.get() && generation.get() == epoch &&
                                active.get() === token)
                                mutableState.value = VoiceInputState(VoiceInputStatus.LISTENING)
                        }
                        // 320 samples at 16000 Hz is 20 ms of audio per frame.
                        val frame = ShortArray(320)
                        val vad = EnergyVad()
                        val router = PolishVoiceRouter()
                        // Each intent fires at most once per utterance, so partial and final
                        // results repeating the same words do not trigger it twice.
                        val handled = LinkedHashSet<VoiceIntent>()
                        var outputOverlap = false
                        var lastRejected = ""
                        // Starts 15 s back so the first uncertainty hint is never throttled.
                        var lastUnknownFeedback = -15_000L
                        var streamMs = 0L; var usedSamples = 0L
                        fun process(speech: RecognizedSpeech) {
                            val routed = router.route(speech)
                            val intent = routed.intent
                            if (intent != null) {
                                // Commands that start or change something are ignored while our own output may echo.
                                if (outputOverlap && intent in setOf(
                                        VoiceIntent.START,
                                        VoiceIntent.RESUME,
                                        VoiceIntent.PLAN_APPLY,
                                        VoiceIntent.PREFERENCE_CHANGE,
                                        VoiceIntent.FEEDBACK_CHANGE)) {
                                    journal.record("voice", "command.rejected.output_overlap",
                                        mapOf("intent" to intent.name))
                                } else if (handled.add(intent)) {
                                    main.post {
                                        if (token.get() && generation.get() == epoch &&
                                            active.get() === token) {
                                            // Feedback wins over preference, which wins over a
                                            // plain command; only one callback runs per routed
                                            // result.
                                            routed.feedback?.let(onFeedback)
                                                ?: routed.preference?.let(onPreference)
                                                ?: onCommand(intent)
                                            // A spoken STOP ends the session after its callback
                                            // has run.
                                            if (routed.intent == VoiceIntent.STOP) stop("voice_stop")
                                        }
                                    }
                                    journal.record("voice", "command.recognized", mapOf(
                                        "intent" to intent.name, "final" to speech.isFinal.toString()))
                                }
                            } else if (speech.text.isNotBlank()) {
                                // A question is forwarded only for final unknown text of at most
                                // 500 characters, with confidence at least 0.80 (a missing
                                // confidence counts as 0.0), and only when no echo overlap was
                                // seen.
                                if (speech.isFinal && routed.reason == "unknown" &&
                                    speech.text.length <= 500 &&
                                    (speech.confidence ?: 0.0) >= 0.80 && !outputOverlap) {
                                    main.post {
                                        if (token.get() && generation.get() == epoch &&
                                            active.get() === token) onQuestion(speech.text)
                                    }
                                }
                                if (speech.isFinal && routed.reason == "unknown" && outputOverlap) {
                                    journal.record("voice", "question.rejected.output_overlap")
                                }
                                val reason = "${speech.text}:${routed.reason}"
                                // Repeated partial results with the same text and reason are
                                // journaled once; the key is reset on each final result.
                                if (reason != lastRejected) {
                                    journal.record("voice", "command.rejected", mapOf(
                                        "text" to speech.text, "reason" to routed.reason))
                                    lastRejected = reason
                                }
                                val now = SystemClock.elapsedRealtime()
                                // && binds tighter than ||, so the 0.80 threshold applies only to
                                // "unknown". Hints are spaced at least 15 s apart: finals at 20 s
                                // and 30 s give one hint.
                                if (speech.isFinal && (
                                        routed.reason == "uncertain" ||
                                            routed.reason == "unknown" &&
                                            (speech.confidence ?: 0.0) < 0.80) &&
                                    now - lastUnknownFeedback >= 15_000
                                ) {
                                    lastUnknownFeedback = now
                                    main.post {
                                        if (token.get() && generation.get() == epoch &&
                                            active.get() === token) onUncertain()
                                    }
                                }
                            }
                            if (speech.isFinal) {
                                handled.clear()
                                lastRejected = ""
                            }
                        }
                        while (token.get()) {
                            val read = runtime.read(frame)
                            if (!token.get()) break
                            // A non-positive read is treated as a device failure and reported
                            // through the catch below.
                            if (read <= 0)
                                throw IllegalStateException("Microphone read failed ($read)")
                            usedSamples += read
                            // Stream position in milliseconds, advancing at least one step per frame.
                            streamMs = maxOf(streamMs + 1, 1_000 * usedSamples / 16_000)
                            val observed = vad.update(frame, read, streamMs)
                            if ((observed.state == VadState.START ||
                                    observed.state == VadState.SPEAKING) &&
                                outputMayEcho()) outputOverlap = true
                            if (observed.state == VadState.START ||
                                observed.state == VadState.END) journal.record(
                                "vad", observed.state.name.lowercase(), mapOf(
                                    "reason" to (observed.reason ?: "activity")))
                            process(decoder.accept(frame, read))
                            if (observed.state == VadState.END) {
                                // At the end of an utterance the final result is flushed and the
                                // decoder is reset for the next one.
                                process(decoder.finish()); decoder.reset()
                                handled.clear(); outputOverlap = false
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                // Errors after a stop, such as a read interrupted by stopping the recorder, are
                // dropped without being reported.
                if (!token.get()) return@execute
                journal.record("microphone", "failed", mapOf("type" to error.javaClass.simpleName))
                main.post {
                    // Only the epoch is checked here, because finally may already have cleared
                    // active before this post runs.
                    if (token.get() && generation.get() == epoch) mutableState.value = VoiceInputState(
                        VoiceInputStatus.FAILED, "Mikrofon lub lokalne rozpoznawanie jest niedostępne.")
                }
            }
            finally {
                recorder.set(null)
                // Clears the slot only if it still holds this run's token.
                active.compareAndSet(token, null)
                journal.record("microphone", "released")
            }
        }
    }

    override fun stop(reason: String) {
        // Invalidates pending posts, ends the worker loop and stops the recorder to unblock a
        // pending read, in that order.
        generation.incrementAndGet()
        active.get()?.set(false)
        recorder.get()?.let { runCatching { it.stop() } }
        // Returns to the default DISABLED state with no error.
        mutableState.value = VoiceInputState()
        journal.record("microphone", "stopped", mapOf("reason" to reason))
    }

    override fun close() {
        if (closed) return
        stop("disposed")
        closed = true
        // Already queued work still finishes, but the cleared token makes a running loop exit.
        worker.shutdown()
    }
}
