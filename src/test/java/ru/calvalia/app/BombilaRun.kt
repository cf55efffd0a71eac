package ru.calvalia.app

import android.app.Notification
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start command: Robolectric plays Android, the host of this app, and this class does the host's
 * part (launching, starting the service the app asks for, the speech engine's reports) and prints what
 * a user would see or hear. Run: mvn -q test -Dtest=BombilaRun -Dsurefire.failIfNoSpecifiedTests=false -Dphrase="…"
 */
@RunWith(RobolectricTestRunner::class)
class BombilaRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val phrase = System.getProperty("phrase").orEmpty()
        val engine = { ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it) } }

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(BombilaMainActivity::class.java, launch).setup()
        println("Opened ${launch.component?.className}; app in the foreground: ${BombilaAppState.isAppInForeground()}")

        BombilaSpeechService.speak(app, phrase)
        engine()?.onInitListener?.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        println("Spoken in the app: ${engine()?.lastSpokenText ?: "nothing"}")

        activity.pause().stop()
        println("App in the foreground: ${BombilaAppState.isAppInForeground()}")
        BombilaSpeechService.speak(app, phrase)
        val request = shadowOf(app).nextStartedService
        if (request == null) {
            println("No service started: nothing to speak")
            return
        }
        val service = Robolectric.buildService(BombilaSpeechService::class.java, request).create().get()
        engine()?.clearLastSpokenText()
        service.onStartCommand(request, 0, 1)
        val notification = shadowOf(service).lastForegroundNotification
        println("Foreground notification: ${notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)}")
        println("Spoken by the service: ${engine()?.lastSpokenText ?: "nothing"}")
        shadowOf(Looper.getMainLooper()).idle()
        println("Service stopped: ${shadowOf(service).isStoppedBySelf}")
    }
}
