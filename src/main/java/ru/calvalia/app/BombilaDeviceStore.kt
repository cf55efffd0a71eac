/*
 * Persists device identity, push tokens, notification progress and user preferences in a private
 * SharedPreferences file, one key per property. Setters write with apply, which updates the
 * in-memory values at once and saves to disk in the background. Setting either the RuStore or the
 * FCM token re-derives the pushProvider and pushToken pair, so those two reflect the platform
 * tokens stored so far.
 */
package ru.calvalia.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class BombilaDeviceStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("bombila_android", Context.MODE_PRIVATE)

    /**
     * A missing or blank id is replaced by a fresh random UUID, which the getter stores so later
     * reads return the same value.
     */
    var installationId: String
        get() = prefs.getString("installation_id", null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { installationId = it }
        set(value) = prefs.edit().putString("installation_id", value).apply()

    var deviceAuthToken: String
        get() = prefs.getString("device_auth_token", "") ?: ""
        set(value) = prefs.edit().putString("device_auth_token", value).apply()

    var lastNotificationId: Int
        get() = prefs.getInt("last_notification_id", 0)
        set(value) = prefs.edit().putInt("last_notification_id", value).apply()

    var lastHandledNotificationId: Int
        get() = prefs.getInt("last_handled_notification_id", 0)
        set(value) = prefs.edit().putInt("last_handled_notification_id", value).apply()

    var serviceMode: String
        get() = prefs.getString("service_mode", "idle") ?: "idle"
        set(value) = prefs.edit().putString("service_mode", value).apply()

    /**
     * Voice and heads-up default to on, while notificationsEnabled defaults to off until it is
     * explicitly set.
     */
    var voiceEnabled: Boolean
        get() = prefs.getBoolean("voice_enabled", true)
        set(value) = prefs.edit().putBoolean("voice_enabled", value).apply()

    var notificationsEnabled: Boolean
        get() = prefs.getBoolean("notifications_enabled", false)
        set(value) = prefs.edit().putBoolean("notifications_enabled", value).apply()

    var headsUpEnabled: Boolean
        get() = prefs.getBoolean("heads_up_enabled", true)
        set(value) = prefs.edit().putBoolean("heads_up_enabled", value).apply()

    var pushProvider: String
        get() = prefs.getString("push_provider", "") ?: ""
        set(value) = prefs.edit().putString("push_provider", value).apply()

    var pushToken: String
        get() = prefs.getString("push_token", "") ?: ""
        set(value) = prefs.edit().putString("push_token", value).apply()

    var rustorePushToken: String
        get() = prefs.getString("rustore_push_token", "") ?: ""
        set(value) {
            prefs.edit().putString("rustore_push_token", value).apply()
            // Runs after the write so syncPreferredPush reads the new token back from prefs.
            syncPreferredPush()
        }

    var fcmPushToken: String
        get() = prefs.getString("fcm_push_token", "") ?: ""
        set(value) {
            prefs.edit().putString("fcm_push_token", value).apply()
            syncPreferredPush()
        }

    /**
     * These prompt flags start false on a fresh install and only change when set.
     */
    var onboardingShown: Boolean
        get() = prefs.getBoolean("onboarding_shown", false)
        set(value) = prefs.edit().putBoolean("onboarding_shown", value).apply()

    var powerPromptShown: Boolean
        get() = prefs.getBoolean("power_prompt_shown", false)
        set(value) = prefs.edit().putBoolean("power_prompt_shown", value).apply()

    var exactAlarmPromptShown: Boolean
        get() = prefs.getBoolean("exact_alarm_prompt_shown", false)
        set(value) = prefs.edit().putBoolean("exact_alarm_prompt_shown", value).apply()

    var currentRole: String
        get() = prefs.getString("current_role", "") ?: ""
        set(value) = prefs.edit().putString("current_role", value).apply()

    /**
     * Picks the active push registration: a non-blank RuStore token wins and sets the provider to
     * "rustore"; otherwise a non-blank FCM token is used with an empty provider; with neither,
     * both fields are cleared. For example, an empty RuStore token and an FCM token "abc" give
     * provider "" and token "abc".
     */
    fun syncPreferredPush() {
        val rustore = rustorePushToken
        val fcm = fcmPushToken
        when {
            rustore.isNotBlank() -> {
                pushProvider = "rustore"
                pushToken = rustore
            }
            fcm.isNotBlank() -> {
                pushProvider = ""
                pushToken = fcm
            }
            else -> {
                pushProvider = ""
                pushToken = ""
            }
        }
    }
}
