/*
 * These are thin wrappers that call NotificationManager's channel methods directly, with no
 * version checks.
 */
package com.vk.push.core.utils

import android.app.NotificationChannel
import android.app.NotificationManager

internal fun NotificationManager.getNotificationChannelCompat(channelId: String) =
    getNotificationChannel(channelId)

/**
 * Yields null when no channel exists for this id.
 */
internal fun NotificationManager.getNotificationChannelImportanceCompat(channelId: String): Int? =
    getNotificationChannel(channelId)?.importance

internal fun NotificationManager.createNotificationChannelCompat(channel: NotificationChannel) {
    createNotificationChannel(channel)
}
