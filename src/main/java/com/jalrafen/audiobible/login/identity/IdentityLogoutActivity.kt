/*
 * Signs the user out of an OpenID Connect provider through AppAuth and then clears the local
 * login. onCreate builds the AppAuth service and reads the stored AuthState. If that state is
 * authorized, endSession opens the provider's end-session page, and the result launcher calls
 * signOut when the user returns. Otherwise signOut runs at once. signOut keeps the provider
 * configuration and any client registration, drops the tokens, tells LoginManager to log out and
 * closes the screen. onDestroy releases the AppAuth service and the executor.
 */
package com.jalrafen.audiobible.login.identity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.BaseActivity
import com.jalrafen.audiobible.login.LoginManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationService
import net.openid.appauth.EndSessionRequest
import org.slf4j.LoggerFactory

class IdentityLogoutActivity : BaseActivity() {
    private lateinit var mExecutor: ExecutorService
    private lateinit var mStateManager: AuthStateManager
    private lateinit var mConfiguration: Configuration
    private var mAuthService: AuthorizationService? = null
    private val mLogger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The callback ignores the returned result, so local sign-out happens even if
     * the browser step was cancelled.
     */
    private val startActivityForLogoutResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        mLogger.info("Return from browser logout handler.")
        signOut()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLogger.info("IdentityLogoutActivity activity created.")

        mStateManager = AuthStateManager.getInstance(this)
        mExecutor = Executors.newSingleThreadExecutor()
        mConfiguration = Configuration.getInstance(this)
        val appAuthConfig = AppAuthConfiguration.Builder()
            .setConnectionBuilder(Configuration.getInstance(this).connectionBuilder)
            .build()

        // Uses the same connection builder as the rest of the login configuration, so end-session
        // requests go over the same HTTP setup.
        mAuthService = AuthorizationService(this, appAuthConfig)

        setContentView(R.layout.identity_activity_logout)

        setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.action_sign_out)
        // Only the loading view stays visible while the browser round trip or the local sign-out
        // runs.
        displayLoading(getString(R.string.please_wait))

        if (mStateManager.getCurrent().isAuthorized) {
            endSession()
            // The sign-out button starts the browser end-session flow again.
            findViewById<View>(R.id.sign_out).setOnClickListener {
                endSession()
            }
        } else {
            signOut()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mAuthService?.dispose()
        mExecutor.shutdownNow()
    }

    private fun displayLoading(message: String) {
        findViewById<View>(R.id.loading_container).visibility = View.VISIBLE
        findViewById<View>(R.id.authorized).visibility = View.GONE
        findViewById<View>(R.id.not_authorized).visibility = View.GONE
        (findViewById<View>(R.id.loading_description) as TextView).text = message
    }

    private fun endSession() {
        mLogger.info("End session called.")
        val currentState = mStateManager.getCurrent()
        val endSessionEndpoint =
            currentState.authorizationServiceConfiguration?.endSessionEndpoint
        // If discovery gave no end-session endpoint, there is no provider page to visit, so only
        // local state is cleared.
        if (endSessionEndpoint != null) {
            val endSessionIntent = mAuthService?.let {
                // The ID token hint lets the provider identify the session to end. After logout it
                // redirects to the configured URI, which brings control back to the launcher.
                val endSessionRequest = EndSessionRequest.Builder(currentState.authorizationServiceConfiguration!!)
                    .setIdTokenHint(currentState.idToken)
                    .setPostLogoutRedirectUri(mConfiguration.endSessionRedirectUri)
                    .build()

                it.getEndSessionRequestIntent(endSessionRequest)
            }
            startActivityForLogoutResultLauncher.launch(endSessionIntent!!)
        } else {
            signOut()
        }
    }

    private fun signOut() {
        // discard the authorization and token state, but retain the configuration and
        // dynamic client registration (if applicable), to save from retrieving them again.
        mLogger.info("Sign out called.")
        val currentState = mStateManager.getCurrent()
        val configuration = currentState.authorizationServiceConfiguration
        if (configuration != null) {
            // A fresh AuthState built from the configuration alone has no tokens, so isAuthorized
            // is false afterwards.
            val clearedState = AuthState(configuration)
            if (currentState.lastRegistrationResponse != null) {
                clearedState.update(currentState.lastRegistrationResponse)
            }
            mStateManager.replace(clearedState)
        }

        // Runs even when no configuration was stored, so the app-level logout always happens.
        LoginManager.manager().logout(null)

        finish()
    }
}
