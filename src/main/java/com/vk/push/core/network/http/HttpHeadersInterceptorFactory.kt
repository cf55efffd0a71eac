package com.vk.push.core.network.http

import java.util.UUID
import okhttp3.Interceptor

/**
 * Factory class for creating OkHttp interceptors that add common headers
 * to every request: x-vkpns-request-id, User-Agent, X-Vkpns-Package-Name.
 */
internal object HttpHeadersInterceptorFactory {

    const val DEFAULT_DEBUG_HEADER = "x-vkpns-request-id"
    private const val USER_AGENT_HEADER = "User-Agent"
    private const val PACKAGE_NAME_HEADER = "X-Vkpns-Package-Name"

    /**
     * Creates an interceptor that adds common headers.
     *
     * @param versionName Value for the User-Agent header
     * @param packageName Service package name
     * @return OkHttp interceptor
     */
    fun create(
        versionName: String,
        packageName: String
    ): Interceptor {
        // A fresh UUID is generated per request, including each retry or redirect that passes
        // through this interceptor.
        return Interceptor { chain ->
            val request = chain.request()
            // header() replaces any value already set for these names, so a caller-supplied
            // request id, User-Agent or package name is overwritten rather than duplicated.
            val requestWithDebug = request.newBuilder()
                .header(DEFAULT_DEBUG_HEADER, UUID.randomUUID().toString())
                .header(USER_AGENT_HEADER, versionName)
                .header(PACKAGE_NAME_HEADER, packageName)
                .build()

            chain.proceed(requestWithDebug)
        }
    }
}
