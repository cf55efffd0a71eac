/*
 * Checks that the installation id is made once and reused by new store instances on the same app.
 * It also checks how the push provider and token are picked from the FCM and RuStore tokens.
 */
package ru.calvalia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BombilaDeviceStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun installationIdIsMadeOnceAndKept() {
        val id = BombilaDeviceStore(app).installationId
        assertTrue(id.isNotBlank())
        assertEquals(id, BombilaDeviceStore(app).installationId)
    }

    @Test
    fun preferredPushFollowsTheTokens() {
        val store = BombilaDeviceStore(app)
        fun preferred() = store.pushProvider to store.pushToken

        store.fcmPushToken = "fcm-1"
        // A non-empty RuStore token wins over the FCM one. Setting a token to an empty string
        // makes it count as absent.
        assertEquals("" to "fcm-1", preferred())
        store.rustorePushToken = "rustore-1"
        assertEquals("rustore" to "rustore-1", preferred())
        store.rustorePushToken = ""
        assertEquals("" to "fcm-1", preferred())
        store.fcmPushToken = ""
        assertEquals("" to "", preferred())
    }
}
