/*
 * Tests BombilaVoiceHelper's single shared engine, with init reported by hand. The cases are:
 * phrases sent before init, a speak blocked on a background thread until init, completion
 * callbacks of superseded utterances, and a failed init. Each test resets the helper first, and
 * done records the phrases whose completion callback ran.
 */
package ru.calvalia.app

import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class BombilaVoiceHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val done = mutableListOf<String>()

    @Before
    fun setUp() = resetVoiceHelper()

    /**
     * Each phrase's callback adds that same phrase, so done shows whose completion fired.
     */
    private fun speak(phrase: String) = BombilaVoiceHelper.speak(app, phrase) { done += phrase }

    private fun lastEngine() = ShadowTextToSpeech.getLastTextToSpeechInstance()

    @Test
    fun onlyTheLatestPhraseQueuedBeforeInitIsSpokenWithItsOwnCompletion() {
        val started = System.nanoTime()
        speak("первая")
        speak("вторая")
        // The init callback comes on the main thread, so waiting for it there would only hold it up.
        assertTrue(System.nanoTime() - started < 1_000_000_000L)
        val engine = shadowOf(lastEngine())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Only the later phrase is spoken. A speak before init replaces the pending phrase rather
        // than queuing behind it.
        assertEquals(listOf("вторая"), engine.spokenTextList)

        shadowOf(Looper.getMainLooper()).idle()
        // The replaced phrase's callback never runs.
        assertEquals(listOf("вторая"), done)
    }

    @Test
    fun initOnTheMainThreadWakesASpeakWaitingInTheBackground() {
        BombilaVoiceHelper.warmUp(app)
        val caller = Thread { speak("первая") }.apply { start() }
        // Spins until the caller is in a timed wait, which means it is blocked waiting for init.
        // The init below is then what wakes it.
        while (caller.isAlive && caller.state != Thread.State.TIMED_WAITING) Thread.sleep(1)
        val started = System.nanoTime()
        shadowOf(lastEngine()).onInitListener.onInit(TextToSpeech.SUCCESS)
        caller.join(1_000)
        // Under a second shows the waiter woke on init rather than after its own timeout.
        assertTrue(System.nanoTime() - started < 1_000_000_000L)
        assertEquals(listOf("первая"), shadowOf(lastEngine()).spokenTextList)
    }

    @Test
    fun doneOfASupersededUtteranceIsIgnored() {
        BombilaVoiceHelper.warmUp(app)
        shadowOf(lastEngine()).onInitListener.onInit(TextToSpeech.SUCCESS)
        speak("первая")
        Thread.sleep(2) // utterance ids are made from the wall clock in milliseconds
        speak("вторая")

        val looper = shadowOf(Looper.getMainLooper())
        repeat(3) { looper.runOneTask() } // the engine reports both starts, then the first done
        // The first phrase's done arrives after the second phrase started, so its callback is
        // skipped.
        assertEquals(emptyList<String>(), done)
        looper.idle()
        // Only the current utterance's done reaches its callback.
        assertEquals(listOf("вторая"), done)
    }

    @Test
    fun failedInitDropsThePhraseAndTheNextCallMakesANewEngine() {
        speak("первая")
        val failed = lastEngine()
        shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
        // A failed init shuts the engine down and does not keep the phrase for a later engine.
        assertTrue(shadowOf(failed).isShutdown)

        BombilaVoiceHelper.warmUp(app)
        val fresh = lastEngine()
        // warmUp after a failure builds a new engine instead of reusing the shut one.
        assertNotSame(failed, fresh)
        shadowOf(fresh).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        // Nothing is spoken and no callback runs on the new engine, so the first phrase is gone.
        assertEquals(emptyList<String>(), shadowOf(fresh).spokenTextList + done)
    }
}
