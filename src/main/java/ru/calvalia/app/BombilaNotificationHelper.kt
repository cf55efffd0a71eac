/*
 * Creates the silent notification channel for spoken messages and builds the ongoing notification
 * that the voice service shows while it runs. It also fixes one id for that notification.
 */
package ru.calvalia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.vk.push.core.utils.createNotificationChannelCompat
import com.vk.push.core.utils.getNotificationChannelCompat

object BombilaNotificationHelper {
    private const val VOICE_CHANNEL_ID = "bombila_voice"
    private const val VOICE_SERVICE_NOTIFICATION_ID = 1001

    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Once the channel exists, this returns early, so repeated calls never recreate it or
        // change it.
        if (manager.getNotificationChannelCompat(VOICE_CHANNEL_ID) != null) return
        // Low importance and no sound: the spoken phrase is the only sound.
        val channel = NotificationChannel(VOICE_CHANNEL_ID, "Голосовые сообщения", NotificationManager.IMPORTANCE_LOW)
            .apply { setSound(null, null) }
        manager.createNotificationChannelCompat(channel)
    }

    fun voiceServiceNotificationId(): Int = VOICE_SERVICE_NOTIFICATION_ID

    /**
     * Call ensureChannels before this. The builder only names VOICE_CHANNEL_ID, and from API 26 on
     * a notification needs its channel to exist.
     */
    fun buildVoiceServiceNotification(context: Context, text: String): Notification =
        Notification.Builder(context, VOICE_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
            .setContentTitle("Bombila")
            .setContentText(text)
            .setOngoing(true)
            .build()
}
