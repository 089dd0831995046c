package com.jalrafen.audiobible.login.identity

import com.jalrafen.audiobible.manager.ManagerHelper

class EulaPushResponseCallback (
    private val callback: (Boolean) -> Unit,
    private val eulaInfo: EulaInfo) : ManagerHelper.Callback
{
    override fun onSuccess() {
        //Since the update completed, set this local one to synced so we don't push it again without
        //the user changing it.
        eulaInfo.syncedWithLoginServer = true
        eulaInfo.save()
        callback(true)
    }

    override fun onError(nErrorCode: Int, error: String?) {
        callback(false)
    }
}
