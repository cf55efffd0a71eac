/*
 * Tracks whether the app's UI is showing, combining a visibility flag with a synchronized count of
 * started activities.
 */
package ru.calvalia.app

object BombilaAppState {
    @Volatile
    var isActivityVisible: Boolean = false

    @Volatile
    private var startedActivityCount: Int = 0

    @Synchronized
    fun onActivityStarted() {
        startedActivityCount += 1
    }

    @Synchronized
    fun onActivityStopped() {
        // Clamps at zero, so an unmatched stop cannot make the count negative.
        if (startedActivityCount > 0) {
            startedActivityCount -= 1
        }
    }

    fun isAppInForeground(): Boolean = isActivityVisible || startedActivityCount > 0
}
