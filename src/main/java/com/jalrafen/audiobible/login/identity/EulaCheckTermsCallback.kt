/*
 * Acts on the latest EULA id passed to onSuccess: if it equals the stored id and that EULA was
 * accepted, the callback gets true and the stored info; otherwise the EULA screen is launched, and
 * an error reports false.
 */
package com.jalrafen.audiobible.login.identity

import androidx.activity.result.ActivityResultLauncher
import com.jalrafen.audiobible.manager.ManagerHelper

class EulaCheckTermsCallback(
    private val currentInfo: EulaInfo,
    private val callback: (Boolean, EulaInfo?) -> Unit,
    private val startActivityForEula: ActivityResultLauncher<EulaInfo.EulaActivityResultModel>
) : ManagerHelper.CallbackUIWithResult<String?> {
    override fun onSuccess(latestEulaId: String?) {
        if (latestEulaId == currentInfo.eulaId && currentInfo.accepted) {
            callback(true, currentInfo)
            return
        }
        startActivityForEula.launch(EulaInfo.EulaActivityResultModel(callback))
    }

    override fun onError(nErrorCode: Int, error: String?) {
        callback(false, null)
    }
}
