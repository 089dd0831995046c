/*
 * Turns the outcome of an ownership lookup into an authentication state for one menu action: each
 * callback first dismisses the progress dialog, then calls the fragment's performAction with
 * Authenticated when an item came back and Failed when it did not.
 */
package com.jalrafen.audiobible.fragment

import android.app.ProgressDialog

import com.jalrafen.audiobible.data.menu.DynamicMenuAction
import com.jalrafen.audiobible.login.RegisteredItem
import com.jalrafen.audiobible.manager.ManagerHelper

class ItemOwnedCallback(private val progressDialog: ProgressDialog,
                        private val fragment: DynamicMenuFragment,
                        private val menuAction: DynamicMenuAction) :
    ManagerHelper.CallbackUIWithResult<RegisteredItem?> {
    override fun onSuccess(item: RegisteredItem?) {
        progressDialog.dismiss()
        // A server answer without an item counts as not owned, so the auth-fail branch runs.
        if (item != null) {
            fragment.performAction(menuAction, DynamicMenuFragment.AuthenticationState.Authenticated)
        } else {
            fragment.performAction(menuAction, DynamicMenuFragment.AuthenticationState.Failed)
        }
    }

    /**
     * The error code and message are not looked at, so any failure is handled like a missing item.
     */
    override fun onError(nErrorCode: Int, error: String?) {
        progressDialog.dismiss()
        fragment.performAction(menuAction, DynamicMenuFragment.AuthenticationState.Failed)
    }
}
