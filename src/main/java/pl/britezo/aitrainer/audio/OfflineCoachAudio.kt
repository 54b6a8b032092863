/*
 * Plays spoken coaching prompts through Android TextToSpeech only when an installed offline Polish
 * voice is available, and plays a cue tone before each one, with the tone alone as the fallback.
 * The engine starts up asynchronously, and its callback is posted to the main thread. There,
 * initialize chooses the voice, sets availability, installs the progress listener and replays any
 * request held in pending. speak, stop and the posted callbacks share currentId, pending and one
 * audio focus request, and a callback acts only when its utterance id equals currentId.
 * outputActive and outputEndedMs are volatile so outputMayEcho can report speech plus a one-second
 * tail to other threads.
 */
package pl.britezo.aitrainer.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import pl.britezo.aitrainer.TrainerApplication
import pl.britezo.aitrainer.journal.EventJournal
import java.util.UUID

/**
 * Android TTS is used only with a local Polish voice; tones remain available
 * otherwise.
 */
class OfflineCoachAudio(
    context: Context,
    private val journal: EventJournal = (context.applicationContext as TrainerApplication).journal,
    private val onCompleted: () -> Unit = {},
) : CoachAudio {
    // Progress and init callbacks are re-posted through this handler, so currentId, pending and
    // focus are changed on the main thread.
    private val main = Handler(Looper.getMainLooper())
    private val audio = context.getSystemService(AudioManager::class.java)!!
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    // Transient focus that lets other audio duck; any negative change, meaning a focus loss of any
    // kind, stops playback before it is logged.
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener({ change ->
            if (change < 0) {
                stop("focus_lost")
                journal.record("audio", "focus.lost", mapOf("change" to change.toString()))
            }
        }, main)
        .build()
    // Cue tones on the music stream at volume 65 on ToneGenerator's 0–100 scale; released in
    // close.
    private val tones = ToneGenerator(AudioManager.STREAM_MUSIC, 65)
    // Random prefix for this instance's utterance ids and journal entries, so ids from another
    // instance never match currentId.
    private val audioId = UUID.randomUUID().toString()
    // Stored so initialize applies a rate chosen by updateRate before the engine was ready.
    private var speechRate = 0.95f
    private val tts: TextToSpeech

    // Compose state behind availability, so the UI recomposes when it changes; only this class can
    // write it.
    private var availabilityState by mutableStateOf(SpeechAvailability.INITIALIZING)
    var availability: SpeechAvailability
        get() = availabilityState
        private set(value) {
            availabilityState = value
        }
    // At most one request, with its interrupt flag, held while the engine is INITIALIZING;
    // initialize replays it and stop discards it.
    private var pending: Pair<CoachMessage, Boolean>? = null
    // Utterance ids must be unique across every audio instance in the process so
    // a stale callback can never affect a new session.
    private var sequence = 0L
    // Id of the last submitted utterance that has not finished yet, or null when idle; callbacks
    // carrying any other id are ignored.
    private var currentId: String? = null
    private var closed = false
    @Volatile private var outputActive = false
    // Starts at -2000 so outputMayEcho is false at launch, because elapsedRealtime() minus -2000
    // is at least 2000, past the 1000 ms window.
    @Volatile private var outputEndedMs = -2_000L
    // For example, if output ends at 10,000 ms, this stays true until 10,999 ms.
    val outputMayEcho: Boolean
        get() = outputActive || SystemClock.elapsedRealtime() - outputEndedMs < 1_000

    // require throws unless the rate is finite and within 0.7..1.3, and check throws off the main
    // thread; the rate applies at once and is kept for initialize.
    fun updateRate(rate: Float) {
        require(rate.isFinite() && rate in 0.7f..1.3f)
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        speechRate = rate
        tts.setSpeechRate(rate)
        journal.record("audio", "rate.changed", mapOf("rate" to rate.toString()))
    }

    /** True when initialization is done and no prompt is pending, queued or playing. */
    val canSpeakFeedback: Boolean
        get() = !closed &&
            availability != SpeechAvailability.INITIALIZING &&
            pending == null && currentId == null && !tts.isSpeaking

    val isSpeaking: Boolean get() = !closed && tts.isSpeaking

    init {
        // The init listener may run on another thread, and posting to main orders it with speak
        // and stop.
        tts = TextToSpeech(context.applicationContext) { status ->
            main.post { initialize(status) }
        }
    }

    private fun initialize(status: Int) {
        if (closed) return
        // Keeps Polish voices that need no network and lack the "notInstalled" feature, takes the
        // highest quality first and breaks ties by name so the choice is stable.
        val voice = if (status == TextToSpeech.SUCCESS) {
            tts.voices.orEmpty()
                .filter {
                    it.locale.language == "pl" && !it.isNetworkConnectionRequired &&
                        it.features.orEmpty().none { f -> f == "notInstalled" }
                }
                .sortedWith(compareByDescending<Voice> { it.quality }.thenBy { it.name })
                .firstOrNull()
        } else null
        // OFFLINE_POLISH requires both a voice and setVoice accepting it; a failed init status
        // also ends in UNAVAILABLE, where only tones play.
        availability = if (voice != null && tts.setVoice(voice) == TextToSpeech.SUCCESS) {
            SpeechAvailability.OFFLINE_POLISH
        } else SpeechAvailability.UNAVAILABLE
        tts.setAudioAttributes(attributes)
        tts.setSpeechRate(speechRate)
        journal.record(
            "audio", "initialized",
            mapOf(
                "availability" to availability.name,
                "voice" to (voice?.name ?: "none"),
                "quality" to (voice?.quality?.toString() ?: "unknown"),
                "audioId" to audioId,
            )
        )
        // Callbacks arrive off the main thread, so each one journals at once and posts its state
        // changes to main.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                // Confirms that the Android TTS service reached playback.
                journal.record(
                    "audio", "speech.started",
                    mapOf("id" to (utteranceId ?: "unknown"))
                )
            }

            override fun onDone(utteranceId: String?) {
                journal.record(
                    "audio", "speech.callback.done",
                    mapOf("id" to (utteranceId ?: "unknown"))
                )
                main.post {
                    // Ids of older utterances, which QUEUE_FLUSH or stop replaced, fail this
                    // check, so they cannot clear a newer prompt or fire onCompleted.
                    if (!closed && utteranceId == currentId) {
                        currentId = null
                        outputActive = false
                        outputEndedMs = SystemClock.elapsedRealtime()
                        journal.record(
                            "audio", "speech.completed",
                            mapOf("id" to (utteranceId ?: "unknown"))
                        )
                        audio.abandonAudioFocusRequest(focus)
                        Log.i("AiTrainer", "offline_tts_completed")
                        // Runs only when an utterance finishes naturally, never after stop or an
                        // error.
                        onCompleted()
                    }
                }
            }

            @Deprecated("Android callback")
            override fun onError(utteranceId: String?) {
                journal.record(
                    "audio", "speech.callback.error",
                    mapOf("id" to (utteranceId ?: "unknown"))
                )
                main.post {
                    if (!closed && utteranceId == currentId) {
                        // A failed voice is not used for later prompts.
                        availability = SpeechAvailability.UNAVAILABLE
                        stop("tts_error")
                        journal.record(
                            "audio", "speech.failed",
                            mapOf("id" to (utteranceId ?: "unknown"))
                        )
                        // The negative tone tells the user the prompt failed; stop has already
                        // silenced the cue tone.
                        tones.startTone(ToneGenerator.TONE_PROP_NACK, 250)
                        Log.e("AiTrainer", "offline_tts_failed")
                    }
                }
            }

            // Fired after tts.stop or a flush; it releases focus but does not call onCompleted.
            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                journal.record(
                    "audio", "speech.callback.stopped",
                    mapOf(
                        "id" to (utteranceId ?: "unknown"),
                        "interrupted" to interrupted.toString(),
                    )
                )
                main.post {
                    if (!closed && utteranceId == currentId) {
                        currentId = null
                        outputActive = false
                        outputEndedMs = SystemClock.elapsedRealtime()
                        audio.abandonAudioFocusRequest(focus)
                    }
                }
            }
        })
        Log.i("AiTrainer", "offline_tts_availability=$availability")
        // The buffered request now meets the final availability, so it is spoken or played as a
        // tone only.
        pending?.let { (message, interrupt) ->
            pending = null
            speak(message, interrupt)
        }
    }

    // Order: optional interrupt, buffering while initializing, dropping if busy without interrupt,
    // taking focus, the cue tone, then speech or the tone alone.
    override fun speak(message: CoachMessage, interrupt: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) return
        // Interrupting also discards any pending request before this one is considered.
        if (interrupt) stop("replaced")
        journal.record(
            "audio", "speech.requested",
            mapOf(
                "text" to message.text,
                "cue" to message.cue.name,
                "interrupt" to interrupt.toString(),
            )
        )
        // While TTS initializes, a non-interrupting request does not replace a
        // pending interrupting one.
        if (availability == SpeechAvailability.INITIALIZING) {
            // For example, with pending (A, true), speak(B, false) drops B; with pending (A,
            // false), B replaces A.
            if (pending?.second == true && !interrupt) return
            pending = message to interrupt
            return
        }
        // A non-interrupting prompt never cuts off speech; it is dropped, not queued.
        if (!interrupt && (currentId != null || tts.isSpeaking)) {
            journal.record("audio", "speech.skipped.busy")
            return
        }
        // Without focus nothing plays, not even the cue tone.
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            journal.record("audio", "focus.denied")
            return
        }
        val tone = when (message.cue) {
            AudioCue.READY -> ToneGenerator.TONE_PROP_ACK
            AudioCue.WARNING -> ToneGenerator.TONE_PROP_NACK
            AudioCue.STOP -> ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD
        }
        tones.startTone(tone, 180)
        if (availability != SpeechAvailability.OFFLINE_POLISH) {
            journal.record("audio", "speech.unavailable.tone_only")
            // Releases focus once the 180 ms tone has ended, unless speech has started since.
            main.postDelayed({
                if (!closed && currentId == null) audio.abandonAudioFocusRequest(focus)
            }, 250)
            return
        }
        sequence++
        currentId = "$audioId-$sequence"
        outputActive = true
        // Ids look like "<audioId>-3", and QUEUE_FLUSH discards queued speech; if submission
        // fails, later prompts are tone only.
        if (tts.speak(message.text, TextToSpeech.QUEUE_FLUSH, null, currentId) != TextToSpeech.SUCCESS) {
            availability = SpeechAvailability.UNAVAILABLE
            stop("submit_failed")
            journal.record("audio", "speech.submit.failed")
        } else {
            journal.record(
                "audio", "speech.submitted",
                mapOf("id" to (currentId ?: "unknown"), "text" to message.text)
            )
        }
    }

    // Resets all playback state even when idle, which also restarts the one-second echo window.
    override fun stop(reason: String) {
        val interruptedId = currentId
        val hadPending = pending != null
        pending = null
        currentId = null
        outputActive = false
        outputEndedMs = SystemClock.elapsedRealtime()
        // currentId is already null, so the onStop callback for interruptedId fails the id check
        // and changes nothing.
        tts.stop()
        tones.stopTone()
        audio.abandonAudioFocusRequest(focus)
        journal.record(
            "audio", "stopped",
            mapOf(
                "interruptedId" to (interruptedId ?: "none"),
                "pending" to hadPending.toString(),
                "reason" to reason,
                "audioId" to audioId,
            )
        )
    }

    // A second call returns early; stop runs before closed is set, and then the engine and tone
    // generator are released.
    override fun close() {
        if (closed) return
        stop("disposed")
        closed = true
        tts.shutdown()
        tones.release()
    }
}
