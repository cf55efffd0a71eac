/*
 * Runs a task on the main thread once its message queue goes idle.
 */
package com.vk.push.core.utils

import android.os.Handler
import android.os.Looper

internal object IdleHandler {
    fun post(task: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            Looper.myQueue().addIdleHandler {
                task.invoke()
                // Returning false unregisters the idle handler, so the task runs only once.
                false
            }
        }
    }
}
