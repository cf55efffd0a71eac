package com.vk.push.core.network.http

import com.vk.push.common.Logger
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Factory class for creating logging interceptors.
 */
internal object HttpLoggingInterceptorFactory {

    private const val LOG_TAG = "HttpLogging"

    /**
     * Creates an HttpLoggingInterceptor.
     * Determines the logging level based on the enabled parameter:
     * - If logging is enabled (enabled = true) - BODY
     * - If logging is disabled (enabled = false) - NONE
     *
     * @param logger The logger
     * @param enabled Flag indicating whether HTTP logging is enabled
     * @return Configured HttpLoggingInterceptor
     */
    fun create(logger: Logger, enabled: Boolean): Interceptor {
        val httpLoggerWrapper = getLoggerWrapper(logger, enabled)
        val level = getLoggingLevel(enabled)

        return HttpLoggingInterceptor(httpLoggerWrapper).apply {
            this.level = level
        }
    }

    private fun getLoggerWrapper(
        logger: Logger,
        enabled: Boolean
    ): HttpLoggingInterceptor.Logger {

        // When disabled, the level is NONE, so the default logger is never invoked; it only
        // satisfies the constructor.
        return if (enabled) {
            // Tagged logger is created lazily on the first logged message
            val httpLogger by lazy { logger.createLogger(LOG_TAG) }
            // BODY level logs full headers and bodies, so every line of request and response
            // content goes to the tagged logger at info level.
            HttpLoggingInterceptor.Logger { message -> httpLogger.info(message) }
        } else {
            HttpLoggingInterceptor.Logger.DEFAULT
        }
    }

    private fun getLoggingLevel(enabled: Boolean): HttpLoggingInterceptor.Level {
        // BODY is the most verbose level; NONE skips logging entirely without removing the
        // interceptor.
        return if (enabled) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }
}
