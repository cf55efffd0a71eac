/*
 * Tests the two OkHttp interceptor factories by making real calls through a client whose last
 * interceptor answers every request with 200 and the body pong, so no network is reached. One test
 * checks that the header interceptor overwrites the caller's User-Agent and request id, adds the
 * package name header, and makes a new id for every call. The other checks that logging goes to
 * one tagged logger when enabled and nowhere at all when disabled.
 */
package com.vk.push.core.network.http

import com.vk.push.common.Logger
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpInterceptorFactoriesTest {

    /**
     * Returns itself from createLogger and records each tag. The test can then count the tagged
     * loggers the factory asked for and read every line in one place.
     */
    private class RecordingLogger : Logger {
        val tags = mutableListOf<String>()
        val lines = mutableListOf<String>()

        override fun createLogger(tag: String): Logger = also { tags += tag }

        override fun info(message: String) {
            lines += message
        }
    }

    /** Sends [request] through [interceptor]; the server's part is played by the last interceptor. */
    private fun send(interceptor: Interceptor, request: Request): Request {
        lateinit var sent: Request
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addInterceptor { chain ->
                sent = chain.request()
                // The interceptor never calls proceed, so the chain ends here. sent holds the
                // request exactly as the interceptor under test left it.
                Response.Builder().request(sent).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body("pong".toResponseBody("text/plain".toMediaType())).build()
            }
            .build()
        // The body is read and the response closed through use, so each call finishes before send
        // returns.
        client.newCall(request).execute().use { it.body!!.string() }
        return sent
    }

    @Test
    fun headersAreSetFreshOnEveryRequestReplacingTheCallers() {
        val interceptor = HttpHeadersInterceptorFactory.create("1.4.2", "ru.calvalia.app")
        val request = Request.Builder().url("http://127.0.0.1/ping")
            .header("x-vkpns-request-id", "mine").header("User-Agent", "okhttp").build()

        // The same Request object is sent twice, which shows that the id is made per call and is
        // not kept on the request or in the interceptor.
        val first = send(interceptor, request)
        val second = send(interceptor, request)
        assertEquals(listOf("1.4.2"), first.headers("User-Agent"))
        assertEquals(listOf("ru.calvalia.app"), first.headers("X-Vkpns-Package-Name"))
        assertEquals(1, first.headers("x-vkpns-request-id").size)
        assertNotEquals("mine", first.header("x-vkpns-request-id"))
        assertNotEquals(first.header("x-vkpns-request-id"), second.header("x-vkpns-request-id"))
    }

    @Test
    fun enabledLoggingSendsBodyLinesToOneTaggedLoggerAndDisabledLogsNothing() {
        val request = Request.Builder().url("http://127.0.0.1/ping").build()
        val enabled = RecordingLogger()
        val logging = HttpLoggingInterceptorFactory.create(enabled, enabled = true)
        send(logging, request)
        send(logging, request)
        // Two calls gave one tag, so the factory makes its tagged logger once and not per request.
        assertEquals(listOf("HttpLogging"), enabled.tags)
        assertTrue(enabled.lines.contains("--> GET http://127.0.0.1/ping"))
        assertTrue(enabled.lines.contains("pong"))

        val disabled = RecordingLogger()
        send(HttpLoggingInterceptorFactory.create(disabled, enabled = false), request)
        // Joining tags and lines checks both in one assertion. A disabled factory does not even
        // create a tagged logger.
        assertEquals(emptyList<String>(), disabled.tags + disabled.lines)
    }
}
