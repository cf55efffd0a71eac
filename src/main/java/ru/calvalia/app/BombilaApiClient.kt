/*
 * Talks to the server's mobile device endpoints over HttpURLConnection: fetchEvents polls for
 * events after a given id and returns the parsed JSON body, while postContext reports the device's
 * current settings and push registration. Both build the URL from a base with trailing slashes
 * removed and authenticate with the device token header. Both disconnect the connection in a
 * finally block whether or not the call succeeds.
 */
package ru.calvalia.app

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object BombilaApiClient {
    fun fetchEvents(baseUrl: String, authToken: String, lastId: Int): JSONObject? {
        val url = URL("${baseUrl.trimEnd('/')}/api/mobile/device/events?last_id=$lastId")
        val connection = (url.openConnection() as? HttpURLConnection) ?: return null
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("X-Bombila-Device-Token", authToken)
            connection.setRequestProperty("Accept", "application/json")
            val code = connection.responseCode
            // A non-2xx status returns null without reading the body; network and JSON parsing
            // exceptions are not caught here and reach the caller.
            if (code !in 200..299) return null
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    fun postContext(
        baseUrl: String,
        authToken: String,
        serviceMode: String,
        lastNotificationId: Int,
        notificationsEnabled: Boolean,
        voiceEnabled: Boolean,
        headsUpEnabled: Boolean,
        pushProvider: String = "",
        pushToken: String = "",
        appVersion: String = "",
        appChannel: String = "",
    ) {
        val url = URL("${baseUrl.trimEnd('/')}/api/mobile/device/context")
        val connection = (url.openConnection() as? HttpURLConnection) ?: return
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Bombila-Device-Token", authToken)

            // The optional push and app fields default to empty strings, so every key is sent in
            // each report.
            val payload = JSONObject()
                .put("service_mode", serviceMode)
                .put("last_notification_id", lastNotificationId)
                .put("notifications_enabled", notificationsEnabled)
                .put("voice_enabled", voiceEnabled)
                .put("heads_up_enabled", headsUpEnabled)
                .put("push_provider", pushProvider)
                .put("push_token", pushToken)
                .put("app_version", appVersion)
                .put("app_channel", appChannel)

            connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            // Requesting the input stream waits for the server's response, whose body is
            // discarded; an error status throws here and is swallowed below.
            connection.inputStream?.close()
        } catch (_: Exception) {
            // Best-effort report; failures are ignored.
        } finally {
            connection.disconnect()
        }
    }
}
