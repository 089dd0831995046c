/*
 * Switches the shared sign-in method state to 0 and starts the device login flow, skipping both
 * steps when the state already holds 0 so repeated calls never restart it.
 */
package com.jalrafen.audiobible.activity

import androidx.compose.runtime.MutableIntState

internal class ContentStartDeviceLoginAction(
    private val onStartDeviceLoginFlow: () -> Unit,
    private val signInMethodDelegate: MutableIntState
) : Function0<Unit> {

    override fun invoke() {
        val method = signInMethodDelegate.intValue
        if (method != 0) {
            signInMethodDelegate.intValue = 0
            onStartDeviceLoginFlow()
        }
    }

}
