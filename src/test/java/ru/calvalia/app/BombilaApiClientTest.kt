/*
 * Runs BombilaApiClient against an HTTP server in the same process. The server records each
 * request's method and path, its device token header and its body, and answers with a fixed events
 * JSON and a status the test can change. The tests cover the events fetch and the context post,
 * including what each does on an error status.
 */
package ru.calvalia.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BombilaApiClientTest {
    private class Received(val line: String, val token: String?, val body: String)

    /**
     * This list is thread-safe because the server's handler runs on the server's own thread while
     * the test reads the list.
     */
    private val received = CopyOnWriteArrayList<Received>()
    private var status = 200
    /**
     * Port 0 lets the system pick a free port, which base reads back. The server starts when the
     * test instance is built, and JUnit builds a new instance for each test method.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText()
            received += Received("${exchange.requestMethod} ${exchange.requestURI}", exchange.requestHeaders.getFirst("X-Bombila-Device-Token"), body)
            val reply = """{"events":[{"id":8}]}""".toByteArray()
            exchange.sendResponseHeaders(status, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun fetchEventsReturnsTheServersJson() {
        // The base here ends with a slash, yet the recorded path has no double slash: it is
        // /api/mobile/device/events?last_id=7.
        val events = BombilaApiClient.fetchEvents("$base/", "token-1", 7)
        assertEquals(8, events!!.getJSONArray("events").getJSONObject(0).getInt("id"))
        assertEquals("GET /api/mobile/device/events?last_id=7", received.single().line)
        assertEquals("token-1", received.single().token)

        // A 503 turns the result into null, even though the body is still valid JSON.
        status = 503
        assertNull(BombilaApiClient.fetchEvents(base, "token-1", 7))
    }

    @Test
    fun postContextSendsEveryFieldAndIgnoresAFailingServer() {
        // The positional arguments map in order to service_mode, last_notification_id, the three
        // enabled flags, push_provider, push_token, app_version and app_channel. The body must
        // hold exactly these nine keys.
        BombilaApiClient.postContext(base, "token-1", "online", 12, true, false, true, "rustore", "push-1", "1.4.2", "beta")
        val sent = received.single()
        assertEquals("POST /api/mobile/device/context", sent.line)
        assertEquals("token-1", sent.token)
        val body = JSONObject(sent.body)
        assertEquals(
            mapOf(
                "service_mode" to "online", "last_notification_id" to 12, "notifications_enabled" to true,
                "voice_enabled" to false, "heads_up_enabled" to true, "push_provider" to "rustore",
                "push_token" to "push-1", "app_version" to "1.4.2", "app_channel" to "beta",
            ),
            body.keys().asSequence().associateWith { body.get(it) },
        )

        status = 500
        // This call leaves out the last four arguments and must not throw on a 500. The count of 2
        // shows the request was still sent.
        BombilaApiClient.postContext(base, "token-1", "idle", 0, false, false, false)
        assertEquals(2, received.size)
    }
}
