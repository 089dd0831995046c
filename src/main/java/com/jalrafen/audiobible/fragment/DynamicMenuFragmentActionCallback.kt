/*
 * Receives the URL from an exchange call and performs a copy of the original menu action that
 * carries it, with the same authentication state.
 */
package com.jalrafen.audiobible.fragment

import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.manager.ManagerHelper

class DynamicMenuFragmentActionCallback(private val menuAction: DynamicMenuAction,
                                        private val fragment: DynamicMenuFragment,
                                        private val authState: DynamicMenuFragment.AuthenticationState) :
    ManagerHelper.CallbackUIWithResult<String> {
    override fun onSuccess(tmpUrl: String) {
        // The URL is applied to a new DynamicMenuAction built from menuAction, not to menuAction
        // itself.
        val newAction = DynamicMenuAction(menuAction)
        newAction.handelUrlExchanged(tmpUrl)
        fragment.performAction(newAction, authState)
    }

    override fun onError(nErrorCode: Int, error: String) {
        // On error no action is performed and nothing is shown.
        return
    }
}
