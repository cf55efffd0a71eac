/*
 * Checks three Android helpers under Robolectric. The first is the DataStore get and set
 * extensions, with defaults, removal by null and a flow view. The second is IdleHandler.post,
 * which runs its task once at the main looper's next idle. The third reads a notification
 * channel's importance, which is null for an unknown id.
 */
package com.vk.push.core.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Handler
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreUtilsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun dataStoreValuesAreReadWrittenRemovedAndObserved() = runBlocking {
        // The store gets its own scope and a file in a temporary folder. The scope is cancelled at
        // the end so the DataStore's work does not outlive the test.
        val scope = CoroutineScope(Dispatchers.IO + Job())
        val store = PreferenceDataStoreFactory.create(scope = scope) { File(folder.root, "device.preferences_pb") }
        val key = stringPreferencesKey("current_role")

        assertNull(store.getValue(key))
        // The default is returned only while the key is absent. After setValue with driver, the
        // same call yields driver.
        assertEquals("guest", store.getValue(key, "guest"))
        store.setValue(key, "driver")
        assertEquals("driver", store.getValue(key, "guest"))
        assertEquals("driver", store.getValueFlow(key).first())
        // Setting null removes the key, so both the plain read and the flow then give null.
        store.setValue(key, null)
        assertNull(store.getValue(key))
        assertNull(store.getValueFlow(key).first())
        scope.cancel()
    }

    @Test
    fun idleTaskRunsOnceWhenMainLooperGoesIdle() {
        var runs = 0
        // The task must not run when it is posted, only once the looper has no more messages.
        IdleHandler.post { runs++ }
        assertEquals(0, runs)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)
        // A later message and idle pass prove the task does not run again on later idles.
        Handler(Looper.getMainLooper()).post { }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)
    }

    @Test
    fun channelImportanceIsReadForExistingChannelOnly() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannelCompat(NotificationChannel("orders", "Orders", NotificationManager.IMPORTANCE_HIGH))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannelImportanceCompat("orders"))
        // An id with no channel gives null, not a default importance.
        assertNull(manager.getNotificationChannelImportanceCompat("missing"))
    }
}
