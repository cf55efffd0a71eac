package com.vk.push.common

/**
 * Logger handed in by the caller of the module's factories.
 */
interface Logger {
    /** Returns a logger whose messages carry [tag]. */
    fun createLogger(tag: String): Logger

    fun info(message: String)
}
