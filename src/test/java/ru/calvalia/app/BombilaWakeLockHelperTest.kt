/*
 * Checks BombilaWakeLockHelper against Robolectric's clock. Locks are tagged with a Bombila:
 * prefix, and timeouts under a second are raised to one second. Locks are kept per tag, so
 * acquiring a tag again releases the old lock, and release frees the current one.
 */
package ru.calvalia.app

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BombilaWakeLockHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun shortTimeoutIsRaisedToOneSecond() {
        BombilaWakeLockHelper.acquire(app, "short", 500L)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertEquals("Bombila:short", shadowOf(lock).tag)
        // A 500 ms request is still held at 900 ms and gone at 1100 ms, so the timeout used was
        // 1000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(900))
        assertTrue(lock.isHeld)
        ShadowSystemClock.advanceBy(Duration.ofMillis(200))
        assertFalse(lock.isHeld)
    }

    @Test
    fun acquiringTheTagAgainReplacesTheLockAndReleaseFreesIt() {
        BombilaWakeLockHelper.acquire(app, "poll", 60_000L)
        val first = ShadowPowerManager.getLatestWakeLock()
        BombilaWakeLockHelper.acquire(app, "poll", 60_000L)
        val second = ShadowPowerManager.getLatestWakeLock()
        assertFalse(first.isHeld)
        assertTrue(second.isHeld)

        // Release goes by tag alone, with no lock object needed.
        BombilaWakeLockHelper.release("poll")
        assertFalse(second.isHeld)
    }
}
