/*
 * Speaks a phrase aloud. When the app is in the foreground it speaks directly; otherwise it goes
 * through a foreground service that holds a partial wake lock while the voice helper talks. The
 * companion's speak picks the route. The service's onStartCommand shows a notification, acquires
 * the "speech" wake lock and tears itself down from the helper's completion callback. Teardown
 * always releases the same "speech" tag, so a new phrase replaces the previous lock rather than
 * adding to it.
 */
package ru.calvalia.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat

class BombilaSpeechService : Service() {

    override fun onCreate() {
        super.onCreate()
        BombilaNotificationHelper.ensureChannels(this)
        BombilaVoiceHelper.warmUp(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra(EXTRA_TEXT)?.trim().orEmpty()
        // A missing or blank text extra means there is nothing to say, so the service drops its
        // wake lock and stops at once.
        if (text.isBlank()) {
            BombilaWakeLockHelper.release(SPEECH_WAKE_LOCK_TAG)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelfResult(startId)
            return START_NOT_STICKY
        }

        // The 25 s timeout lets the lock lapse on its own if the completion callback never runs.
        BombilaWakeLockHelper.acquire(this, SPEECH_WAKE_LOCK_TAG, 25_000L)
        startForeground(
            BombilaNotificationHelper.voiceServiceNotificationId(),
            BombilaNotificationHelper.buildVoiceServiceNotification(this, text)
        )
        BombilaVoiceHelper.speak(this, text) {
            BombilaWakeLockHelper.release(SPEECH_WAKE_LOCK_TAG)
            stopForeground(STOP_FOREGROUND_REMOVE)
            // stopSelfResult only stops the service if startId is still the latest start, so a
            // newer phrase keeps it alive.
            stopSelfResult(startId)
        }
        // If the process dies before stopSelfResult, the system redelivers this intent with its
        // text and the phrase is spoken again.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        BombilaWakeLockHelper.release(SPEECH_WAKE_LOCK_TAG)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TEXT = "text"
        private const val SPEECH_WAKE_LOCK_TAG = "speech"

        fun speak(context: Context, text: String) {
            val phrase = text.trim()
            if (phrase.isBlank()) return

            val appContext = context.applicationContext
            // In the foreground no service or wake lock is needed.
            if (BombilaAppState.isAppInForeground()) {
                BombilaVoiceHelper.warmUp(appContext)
                BombilaVoiceHelper.speak(appContext, phrase)
                return
            }

            val intent = Intent(appContext, BombilaSpeechService::class.java)
                .putExtra(EXTRA_TEXT, phrase)
            val started = runCatching {
                ContextCompat.startForegroundService(appContext, intent)
            }.isSuccess
            // If starting the service throws, the phrase is spoken in place under a shorter 12 s
            // lock that the completion callback releases.
            if (!started) {
                BombilaWakeLockHelper.acquire(appContext, SPEECH_WAKE_LOCK_TAG, 12_000L)
                BombilaVoiceHelper.warmUp(appContext)
                BombilaVoiceHelper.speak(appContext, phrase) {
                    BombilaWakeLockHelper.release(SPEECH_WAKE_LOCK_TAG)
                }
            }
        }

        /**
         * The helper's stop discards the queued callbacks without running them. Stopping the
         * service then reaches onDestroy, which releases the wake lock.
         */
        fun stopSpeaking(context: Context) {
            BombilaVoiceHelper.stop()
            runCatching { context.stopService(Intent(context, BombilaSpeechService::class.java)) }
        }
    }
}
