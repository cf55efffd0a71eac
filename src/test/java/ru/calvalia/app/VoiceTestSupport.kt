package ru.calvalia.app

import java.util.concurrent.atomic.AtomicBoolean

/**
 * BombilaVoiceHelper keeps one engine for the whole process, and tests share a process: this drops
 * the engine that an earlier test left, so that each test starts and reports its own.
 */
fun resetVoiceHelper() {
    BombilaVoiceHelper.stop()
    val type = BombilaVoiceHelper::class.java
    type.getDeclaredField("engine").apply { isAccessible = true }.set(null, null)
    type.getDeclaredField("ready").apply { isAccessible = true }.setBoolean(null, false)
    (type.getDeclaredField("initializing").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
}
