/*
 * Follows a spoken phrase while the app is in front. The launch intent must name
 * BombilaMainActivity and the speech service must be declared. With the activity resumed, a speak
 * call is voiced by the in-process engine and starts no service. After pause and stop, the app no
 * longer counts as in the foreground.
 */
package ru.calvalia.app

import android.content.Intent
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class BombilaMainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchIntentOpensActivityAndSpeechThenSkipsTheService() {
        // Drops any engine left by an earlier test in this process, so the last engine found below
        // is the one made by this speak.
        resetVoiceHelper()
        val launch = app.packageManager.getLaunchIntentForPackage("ru.calvalia.app")!!
        assertEquals(BombilaMainActivity::class.java.name, launch.component?.className)
        assertNotNull(app.packageManager.resolveService(Intent(app, BombilaSpeechService::class.java), 0))

        val activity = Robolectric.buildActivity(BombilaMainActivity::class.java, launch).setup()
        assertTrue(BombilaAppState.isAppInForeground())
        BombilaSpeechService.speak(app, "Заказ принят")
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test reports the init itself, since the shadow engine does not.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Заказ принят", engine.lastSpokenText)
        assertNull(shadowOf(app).nextStartedService)

        activity.pause().stop()
        assertFalse(BombilaAppState.isAppInForeground())
    }
}
