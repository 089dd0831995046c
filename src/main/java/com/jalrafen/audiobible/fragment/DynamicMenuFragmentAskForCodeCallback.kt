/*
 * Handles the result of submitting a code. Both paths first dismiss the progress dialog; success
 * then restores purchases, and failure shows an alert with the error text.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.app.ProgressDialog

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.manager.ManagerHelper

import org.json.JSONArray

class DynamicMenuFragmentAskForCodeCallback(
    private val updateOrgProgress: ProgressDialog,
    private val fragment: DynamicMenuFragment
) : ManagerHelper.CallbackUIWithResult<JSONArray> {
    override fun onSuccess(result: JSONArray) {
        this.updateOrgProgress.dismiss()
        // A successful result leads to restorePurchases(true) on the BillingManager.
        BillingManager.manager().restorePurchases(true)
    }

    override fun onError(nErrorCode: Int, error: String) {
        // The dialog is dismissed before the activity check, so it closes even when no alert can
        // be shown.
        this.updateOrgProgress.dismiss()
        val errMsg = error
        // The fragment may no longer be attached when the error arrives.
        val activity = this.fragment.activity ?: return
        // The alert title is a fixed string, and the message is the error text as received.
        val errDialog = AlertDialog.Builder(activity)
        errDialog.setTitle("Error processing code")
        errDialog.setMessage(errMsg)
        errDialog.setPositiveButton(R.string.ok, null)
        errDialog.show()
    }
}
