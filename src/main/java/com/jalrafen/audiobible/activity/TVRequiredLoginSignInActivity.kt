package com.jalrafen.audiobible.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * TV screen that requires login. Device login and username/password login can run side by side,
 * and either one opens TvMainActivity.
 */
class TVRequiredLoginSignInActivity : TvActivity() {

    /**
     * Null until the device flow is set up, and set back to null on cancel.
     */
    private val deviceAuthenticationDataFlow = MutableStateFlow<LoginManager.DeviceFlowInitializationData?>(null)
    /**
     * True only while a username/password login is waiting for an answer.
     */
    private val manualLoginStartedDataFlow = MutableStateFlow<Boolean>(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra means sign-up. Any value other than MODE_SIGN_UP is logged as sign-in.
        val mode = intent.getStringExtra(MODE) ?: MODE_SIGN_UP
        AnalyticsTracker.Tracker().sendEventWithCategory(
            "tv_required_login",
            if (mode == MODE_SIGN_UP) "sign_up_viewed" else "sign_in_viewed",
            "",
            0L
        )

        setContent {
            Content(
                mode,
                deviceAuthenticationDataFlow,
                manualLoginStartedDataFlow,
                this::requestDeviceLogin,
                this::cancelDeviceLogin,
                this::login
            )
        }

        // Device login starts right away, without waiting for user input.
        requestDeviceLogin()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels a pending device login so it does not outlive this screen.
        cancelDeviceLogin()
    }

    private fun requestDeviceLogin() {
        val loginManager = LoginManager.manager()
        // The first callback gets the setup data to display. The second fires when the device
        // login finishes or fails.
        loginManager.requestDeviceLoginFlow(
            object : ManagerHelper.CallbackUIWithResult<LoginManager.DeviceFlowInitializationData> {

                override fun onSuccess(result: LoginManager.DeviceFlowInitializationData) {
                    deviceAuthenticationDataFlow.value = result
                }

                override fun onError(nErrorCode: Int, strError: String?) {
                    showErrorMsg(combineErrorMessage(strError, nErrorCode), null)
                }

            },
            object : ManagerHelper.CallbackUI {

                override fun onSuccess() {
                    AnalyticsTracker.Tracker().sendEventWithCategory("tv_required_login", "sign_in_device_flow", "", 0L)

                    startMainActivity()
                }

                override fun onError(nErrorCode: Int, strError: String?) {
                    // -2: the pending device login ended without an answer, so start a new one
                    if (nErrorCode == -2) {
                        requestDeviceLogin()
                    } else {
                        showErrorMessage(combineErrorMessage(strError, nErrorCode))
                    }
                }

            }
        )
    }

    private fun cancelDeviceLogin() {
        LoginManager.manager().cancelDeviceFlowLogin()

        // Clears the shown data so the screen does not keep showing a cancelled login.
        deviceAuthenticationDataFlow.value = null
    }

    private fun login(username: String, password: String) {
        manualLoginStartedDataFlow.value = true

        LoginManager.manager().login(
            username,
            password,
            false,
            object : ManagerHelper.CallbackUIWithResult<Boolean> {

                override fun onSuccess(result: Boolean) {
                    manualLoginStartedDataFlow.value = false

                    AnalyticsTracker.Tracker().sendEventWithCategory("tv_required_login", "sign_in_resource_flow", "", 0L)

                    startMainActivity()
                }

                override fun onError(nErrorCode: Int, error: String) {
                    manualLoginStartedDataFlow.value = false

                    showErrorMessage(combineErrorMessage(error, nErrorCode))
                }

            }
        )
    }

    private fun combineErrorMessage(errorMessage: String?, errorCode: Int): String {
        // For example, a null message with code 5 gives "Unknown error (5)".
        return (errorMessage ?: "Unknown error") + " (" + errorCode + ")"
    }

    private fun startMainActivity() {
        // Purchases are restored before entering the main screen.
        Managers.get(BillingManager::class.java).restorePurchases(true)

        val intent = Intent(this, TvMainActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot return to this login
            // screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    private fun showErrorMessage(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok), null)
            .create()
            .show()
    }

    companion object {
        const val MODE = "mode"
        const val MODE_SIGN_UP = "modeSignUp"
        const val MODE_SIGN_IN = "modeSignIn"
    }

}
