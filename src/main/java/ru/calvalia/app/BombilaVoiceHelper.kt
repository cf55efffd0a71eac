/*
 * Wraps one shared TextToSpeech engine set to Russian, created lazily and initialised
 * asynchronously. speak queues a phrase with its completion callback. Once the engine is ready,
 * flushPending makes the latest queued phrase the active utterance under a timestamp id and speaks
 * it with QUEUE_FLUSH. The progress listener sends done and error events to finishUtterance, which
 * ignores any id but the active one, drops audio focus and runs the callback. Entry points and
 * flushPending lock on the object, and the volatile fields let the init callback and waiting
 * threads see each other's writes.
 */
package ru.calvalia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object BombilaVoiceHelper {

    /**
     * Set while an engine is being built so that only one TextToSpeech is constructed at a time;
     * the init callback clears it.
     */
    private val initializing = AtomicBoolean(false)
    private val pending = ConcurrentLinkedQueue<String>()

    @Volatile
    private var engine: TextToSpeech? = null

    @Volatile
    private var ready = false

    /**
     * Replaced on each new initialisation and counted down by its init callback.
     */
    @Volatile
    private var initLatch: CountDownLatch? = null

    @Volatile
    private var audioManager: AudioManager? = null

    @Volatile
    private var audioFocusRequest: AudioFocusRequest? = null

    @Volatile
    private var activeUtteranceId: String? = null

    /**
     * Callback for the queued phrase; flushPending moves it to activeOnDone when that phrase
     * starts.
     */
    @Volatile
    private var pendingOnDone: (() -> Unit)? = null

    @Volatile
    private var activeOnDone: (() -> Unit)? = null

    fun warmUp(context: Context) {
        ensureEngine(context.applicationContext)
    }

    /**
     * Queued and active callbacks are discarded, not invoked, and the cleared active id makes any
     * late done event a no-op.
     */
    @Synchronized
    fun stop() {
        pending.clear()
        pendingOnDone = null
        activeOnDone = null
        activeUtteranceId = null
        runCatching { engine?.stop() }
        abandonAudioFocus()
    }

    @Synchronized
    fun speak(context: Context, text: String, onDone: (() -> Unit)? = null) {
        val cleanText = text.trim()
        if (cleanText.isBlank()) return
        // Replaces any queued phrase; its earlier callback is dropped without running.
        pending.clear()
        pending += cleanText
        pendingOnDone = onDone
        val appContext = context.applicationContext
        // Waits up to 2200 ms for initialisation, but not on the main thread, where the init callback
        // arrives. If the engine is not ready by then, the phrase stays queued and the init callback
        // speaks it, but without requesting audio focus.
        val speech = ensureReadyEngine(appContext, 2200L) ?: return
        requestAudioFocus(appContext)
        flushPending(speech)
    }

    private fun ensureReadyEngine(context: Context, timeoutMs: Long): TextToSpeech? {
        val current = engine
        if (ready && current != null) return current
        ensureEngine(context)
        if (!ready && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                initLatch?.await(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // Re-checks ready because the wait may have timed out.
        return if (ready) engine else null
    }

    private fun ensureEngine(context: Context) {
        if (ready && engine != null) return
        // Callers that lose this race return at once and rely on the latch or on the init
        // callback's flush.
        if (!initializing.compareAndSet(false, true)) return
        val latch = CountDownLatch(1)
        initLatch = latch
        val appContext = context.applicationContext
        engine = TextToSpeech(appContext) { status ->
            initializing.set(false)
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                runCatching {
                    engine?.setAudioAttributes(buildSpeechAudioAttributes())
                }
                engine?.language = Locale("ru", "RU")
                engine?.setOnUtteranceProgressListener(
                    object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) = Unit

                        override fun onDone(utteranceId: String?) {
                            finishUtterance(utteranceId)
                        }

                        @Deprecated("Deprecated in Java")
                        override fun onError(utteranceId: String?) {
                            finishUtterance(utteranceId)
                        }

                        override fun onError(utteranceId: String?, errorCode: Int) {
                            finishUtterance(utteranceId)
                        }
                    }
                )
                // Wakes a waiting speak first: it holds the lock that flushPending takes.
                latch.countDown()
                flushPending(null)
            } else {
                ready = false
                pending.clear()
                pendingOnDone = null
                activeOnDone = null
                activeUtteranceId = null
                abandonAudioFocus()
                engine?.shutdown()
                engine = null
            }
            latch.countDown()
        }
    }

    @Synchronized
    fun finishUtterance(utteranceId: String?) {
        // Stale ids are ignored, for example the done event of an utterance that flushPending or
        // stop has already cut off.
        if (utteranceId.isNullOrBlank() || utteranceId != activeUtteranceId) return
        activeUtteranceId = null
        val onDone = activeOnDone
        activeOnDone = null
        abandonAudioFocus()
        // The callback runs while the object's lock is held.
        onDone?.invoke()
    }

    @Synchronized
    private fun flushPending(ttsOverride: TextToSpeech?) {
        val tts = ttsOverride ?: engine ?: return
        // Only the most recently queued phrase is spoken.
        var text = pending.poll()
        // For example, with the queue ["a", "b"], text ends as "b".
        while (true) {
            val next = pending.poll() ?: break
            text = next
        }
        val cleanText = text?.trim().orEmpty()
        if (cleanText.isBlank()) return
        val onDone = pendingOnDone
        pendingOnDone = null
        val utteranceId = "bombila-${System.currentTimeMillis()}"
        activeUtteranceId = utteranceId
        activeOnDone = onDone
        // Stopping the old utterance may fire its done event, but activeUtteranceId already names
        // the new one, so that event is ignored.
        runCatching { tts.stop() }
        tts.speak(
            cleanText,
            TextToSpeech.QUEUE_FLUSH,
            null,
            utteranceId
        )
    }

    private fun buildSpeechAudioAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    /**
     * Asks for transient, duckable focus. The result is not checked and focus changes are not
     * acted on.
     */
    private fun requestAudioFocus(context: Context) {
        val manager = context.applicationContext.getSystemService(AudioManager::class.java) ?: return
        audioManager = manager
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(buildSpeechAudioAttributes())
            .setAcceptsDelayedFocusGain(false)
            .setOnAudioFocusChangeListener { }
            .build()
        audioFocusRequest = request
        runCatching {
            manager.requestAudioFocus(request)
        }
    }

    /**
     * Uses the manager saved by the last request. Clearing the request makes a second abandon a
     * no-op.
     */
    private fun abandonAudioFocus() {
        val manager = audioManager ?: return
        val request = audioFocusRequest
        if (request != null) {
            runCatching { manager.abandonAudioFocusRequest(request) }
        }
        audioFocusRequest = null
    }
}
