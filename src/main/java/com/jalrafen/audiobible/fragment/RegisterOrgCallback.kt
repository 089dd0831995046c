/*
 * Result callback that dismisses the given progress dialog on either outcome, and on error shows a
 * long toast with the error text.
 */
package com.jalrafen.audiobible.fragment

import android.app.ProgressDialog
import android.widget.Toast

import com.jalrafen.audiobible.manager.ManagerHelper

class RegisterOrgCallback(private val progressDialog: ProgressDialog) :
    ManagerHelper.CallbackUIWithResult<Boolean?> {
    // The progress dialog closes on both outcomes.
    override fun onSuccess(result: Boolean?) {
        progressDialog.dismiss()
    }

    override fun onError(nErrorCode: Int, error: String?) {
        progressDialog.dismiss()
        // The toast borrows the dialog's context; for code 5 with a null or empty message it reads
        // "Error 5".
        Toast.makeText(progressDialog.context, if (error.isNullOrEmpty()) "Error $nErrorCode" else error, Toast.LENGTH_LONG).show()
    }
}
