/*
 * Keeps at most one partial wake lock per tag suffix, named "Bombila:" plus the suffix, each with
 * a timeout. acquire first releases any lock under the same suffix before making a new one. Both
 * methods lock on the object, which guards the map.
 */
package ru.calvalia.app

import android.content.Context
import android.os.PowerManager
import java.util.LinkedHashMap

object BombilaWakeLockHelper {

    private val locks = LinkedHashMap<String, PowerManager.WakeLock>()

    @Synchronized
    fun acquire(context: Context, tagSuffix: String, timeoutMs: Long) {
        release(tagSuffix)
        val appContext = context.applicationContext
        val powerManager = appContext.getSystemService(PowerManager::class.java) ?: return
        val lock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Bombila:$tagSuffix"
        ).apply {
            // Without reference counting, a single release frees the lock however often it was
            // acquired.
            setReferenceCounted(false)
        }
        // The lock is stored even if acquire throws, so a later release still removes it.
        locks[tagSuffix] = lock
        runCatching {
            // Timeouts below 1 s are raised to 1000 ms, so 500 becomes 1000 while 25 000 stays as
            // it is.
            lock.acquire(timeoutMs.coerceAtLeast(1_000L))
        }
    }

    @Synchronized
    fun release(tagSuffix: String) {
        val lock = locks.remove(tagSuffix) ?: return
        runCatching {
            // The timeout may already have released the lock, hence the isHeld check.
            if (lock.isHeld) {
                lock.release()
            }
        }
    }
}
