/*
 * Drives BombilaSpeechService the way Android would start it after speak is called with no
 * activity in front. The steps are: take the intent that speak sent, create the service, report
 * engine init, then deliver onStartCommand. The tests cover a normal phrase (quiet foreground
 * notification, wake lock, speech, then stop on completion), an explicit stopSpeaking, and a blank
 * phrase.
 */
package ru.calvalia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class BombilaSpeechServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Drops the shared voice engine so the last engine in each test is the one this service made.
     */
    @Before
    fun setUp() = resetVoiceHelper()

    /** Starts the service as Android would, the engine reporting its init between create and start. */
    private fun startService(intent: Intent): Pair<ShadowService, ShadowTextToSpeech> {
        val service = Robolectric.buildService(BombilaSpeechService::class.java, intent).create().get()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Init is reported before onStartCommand, so the start command finds a ready engine.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        service.onStartCommand(intent, 0, 1)
        return shadowOf(service) to engine
    }

    @Test
    fun speakFromBackgroundShowsQuietNotificationSpeaksThenStops() {
        BombilaSpeechService.speak(app, "  Новый заказ  ")
        // With no activity started, speak starts the service instead, and nextStartedService is
        // that intent.
        val (service, engine) = startService(shadowOf(app).nextStartedService)

        // single() also checks that exactly one channel was created.
        val channel = app.getSystemService(NotificationManager::class.java)!!.notificationChannels.single()
        val notification = service.lastForegroundNotification
        assertEquals(channel.id, notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertNull(channel.sound)
        // The spaces around the phrase are trimmed, both in the notification text and in what is
        // spoken.
        assertEquals("Новый заказ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Новый заказ", engine.lastSpokenText)
        val lock: PowerManager.WakeLock = ShadowPowerManager.getLatestWakeLock()
        assertEquals("Bombila:speech", shadowOf(lock).tag)
        // The lock is held while speaking and released only when the utterance is done.
        assertTrue(lock.isHeld)

        shadowOf(Looper.getMainLooper()).idle() // the engine reports the utterance done
        assertFalse(lock.isHeld)
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
    }

    @Test
    fun stopSpeakingStopsEngineAndServiceWithoutCompletion() {
        BombilaSpeechService.speak(app, "Отмена")
        val (service, engine) = startService(shadowOf(app).nextStartedService)

        // The stop comes from outside the service, hence nextStoppedService rather than
        // isStoppedBySelf.
        BombilaSpeechService.stopSpeaking(app)
        assertTrue(engine.isStopped)
        assertEquals(BombilaSpeechService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        shadowOf(Looper.getMainLooper()).idle() // a late done of the stopped phrase
        // The done that follows a stop is ignored, so the service does not call stopSelf.
        assertFalse(service.isStoppedBySelf)
    }

    @Test
    fun blankRequestLeavesForegroundAndStopsAtOnce() {
        // Two spaces count as blank. The service leaves the foreground and stops itself without
        // speaking anything.
        val (service, engine) = startService(Intent(app, BombilaSpeechService::class.java).putExtra("text", "  "))
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
        assertTrue(engine.spokenTextList.isEmpty())
    }
}
