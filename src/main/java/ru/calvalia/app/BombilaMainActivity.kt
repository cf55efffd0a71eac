/*
 * Reports this activity's lifecycle to BombilaAppState. Start and stop go through its callbacks,
 * while resume and pause set the visible flag directly, and both are updated before the super
 * calls on the way down.
 */
package ru.calvalia.app

import android.app.Activity

class BombilaMainActivity : Activity() {

    override fun onStart() {
        super.onStart()
        BombilaAppState.onActivityStarted()
    }

    override fun onResume() {
        super.onResume()
        BombilaAppState.isActivityVisible = true
    }

    override fun onPause() {
        BombilaAppState.isActivityVisible = false
        super.onPause()
    }

    override fun onStop() {
        BombilaAppState.onActivityStopped()
        super.onStop()
    }
}
