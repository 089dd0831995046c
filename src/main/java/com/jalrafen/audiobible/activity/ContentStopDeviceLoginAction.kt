/*
 * Switches the shared sign-in method state to 1 and calls the stop callback, doing nothing when it
 * already holds 1, so the callback runs only on an actual change.
 */
package com.jalrafen.audiobible.activity

import androidx.compose.runtime.MutableIntState

internal class ContentStopDeviceLoginAction(
    private val onStopDeviceLoginFlow: () -> Unit,
    private val signInMethodDelegate: MutableIntState
) : Function0<Unit> {

    override fun invoke() {
        val method = signInMethodDelegate.intValue
        if (method != 1) {
            signInMethodDelegate.intValue = 1
            onStopDeviceLoginFlow()
        }
    }

}
