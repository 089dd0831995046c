/*
 * Runs sign-in through an OpenID Connect authorization-code flow with AppAuth, and also offers
 * email login, privacy terms and a contact screen. Setup runs on a single-thread executor.
 * initializeAppAuth rebuilds the authorization services and fetches the discovery document when
 * the stored AuthState has none. initializeClient and initializeAuthRequest then build one request
 * per provider, and warmUpBrowser prepares a Custom Tabs intent and releases mAuthIntentLatch. A
 * provider button runs doAuth, which waits on that latch before launching the browser. The result
 * is exchanged for tokens, and the userinfo JSON goes to LoginManager.
 */
package com.jalrafen.audiobible.login.identity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.jalrafen.audiobible.BuildConfig
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.BaseActivity
import com.jalrafen.audiobible.activity.FeedbackActivity
import com.jalrafen.audiobible.activity.LoginActivity
import com.jalrafen.audiobible.activity.WebActivity
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.login.ApplicationInfo
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.LanguageUtils
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import net.openid.appauth.browser.AnyBrowserMatcher
import net.openid.appauth.browser.BrowserAllowList
import net.openid.appauth.browser.VersionedBrowserMatcher
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * The screen finishes itself after a successful email or identity login, on back, or on skip when
 * login is optional. The three display methods switch its layout between loading, error and
 * provider-choice views.
 */
class IdentityLoginActivity : BaseActivity() {
    private val mLogger = LoggerFactory.getLogger(javaClass)

    /**
     * Both lateinit fields are assigned at the top of onCreate, before any listener or executor
     * task can read them.
     */
    private lateinit var mAuthStateManager: AuthStateManager
    private lateinit var mConfiguration: Configuration

    /**
     * Set by loginWithSocial and read again by performTokenRequest and fetchUserInfo, so the token
     * exchange and refresh use the same service that started the flow.
     */
    private var currentSocialLogin: String? = null
    /**
     * mAuthService accepts any browser. mAuthServiceForExternalBrowser is limited to an allow
     * list, and getAuthServiceFor returns it only for the key "external".
     */
    private var mAuthService: AuthorizationService? = null
    private var mAuthServiceForExternalBrowser: AuthorizationService? = null
    /**
     * These references are written on the executor thread and read on the UI thread, so they are
     * held in AtomicReferences.
     */
    private val mClientId = AtomicReference<String>()
    /**
     * Keyed by provider name plus "external". It stays null until createAuthRequests runs and is
     * cleared again whenever the services are recreated.
     */
    private val mAuthRequests = AtomicReference<Map<String, AuthorizationRequest>>()
    private val mAuthIntent = AtomicReference<CustomTabsIntent>()
    /**
     * Starts at one so doAuth blocks until a warm-up task has run. warmUpBrowser swaps in a fresh
     * latch each time it is called.
     */
    private var mAuthIntentLatch = CountDownLatch(1)
    /**
     * Counts consecutive failed warm-ups. It goes back to zero as soon as one intent builder is
     * produced.
     */
    private var warmUpRetryCounter = 0
    /**
     * The callback is empty; this launcher exists only so that EulaInfo.checkTerms can start its
     * terms screen through it.
     */
    private val startActivityForEula = registerForActivityResult(EulaInfo.EulaActivityResultContract()) {}
    /**
     * The activity closes only when LoginActivity returns RESULT_OK and LoginManager already
     * reports a login; the EULA response is pushed first and finish runs in its callback.
     */
    private val startActivityForEmailLogin = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK && LoginManager.manager().isLoggedIn) {
            EulaInfo.pushEulaResponseToServer(false) {
                finish()
            }
        }
    }
    /**
     * Whatever the logout screen returns, the whole AppAuth setup is restarted so that fresh
     * requests exist for the now-unauthorized state.
     */
    private val startActivityForLogout = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        mExecutor.submit { this.initializeAppAuth() }
    }

    /**
     * This field is replaced in onStart after onStop shuts it down, so tasks must always be
     * submitted through the field rather than a saved reference.
     */
    private var mExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLogger.info("IdentityLoginActivity created.")

        mAuthStateManager = AuthStateManager.getInstance(this)
        mConfiguration = Configuration.getInstance(this)

        setContentView(R.layout.identity_activity_login)

        // Up navigation is offered only when the app can be used without logging in.
        setDisplayHomeAsUpEnabled(!AppSettings.getBoolean("loginrequiretouseapp"))
        title = this.getString(R.string.login_button_title)

        // Retry reruns the full setup, including disposing and rebuilding both authorization
        // services.
        findViewById<View>(R.id.retry).setOnClickListener(View.OnClickListener { _: View? ->
            mLogger.info("Retry button pressed.")
            mExecutor.submit(Runnable { this.initializeAppAuth() })
        })

        findViewById<View>(R.id.start_auth).setOnClickListener { v: View? ->
            mLogger.info("Email Login button pressed")
            loginWithEmail()
        }
        // Back always closes the screen, even when login is required to use the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                this@IdentityLoginActivity.finish()
            }
        })
        // When login is required, the skip button is hidden, and its click handler below also
        // refuses to finish without a login.
        findViewById<View?>(R.id.buttonSkipLogin)?.visibility = if (AppSettings.getBoolean("loginrequiretouseapp")) View.GONE else View.VISIBLE
        // All four provider buttons are hidden first; only names listed in
        // BuildConfig.SUPPORTED_SOCIAL_LOGINS are shown again, and unknown names are ignored.
        findViewById<View?>(R.id.start_auth_google)?.visibility = View.GONE
        findViewById<View?>(R.id.start_auth_apple)?.visibility = View.GONE
        findViewById<View?>(R.id.start_auth_facebook)?.visibility = View.GONE
        findViewById<View?>(R.id.start_auth_naver)?.visibility = View.GONE
        for (social in BuildConfig.SUPPORTED_SOCIAL_LOGINS) {
            when (social) {
                "google" -> findViewById<View?>(R.id.start_auth_google)?.visibility = View.VISIBLE
                "apple" -> findViewById<View?>(R.id.start_auth_apple)?.visibility = View.VISIBLE
                "naver" -> findViewById<View?>(R.id.start_auth_naver)?.visibility = View.VISIBLE
                "facebook" -> findViewById<View?>(R.id.start_auth_facebook)?.visibility = View.VISIBLE
            }
        }
        // The empty branch leaves the user on this screen; otherwise skipping simply finishes.
        findViewById<View?>(R.id.buttonSkipLogin)?.setOnClickListener { v: View? ->
            // ensure user is logged in if app is private
            if (AppSettings.getBoolean("loginrequiretouseapp") && !LoginManager.manager().isLoggedIn) {

            } else {
                finish()
            }
        }
        findViewById<View>(R.id.start_auth_google).setOnClickListener { v: View? ->
            mLogger.info("Google Login button pressed")
            loginWithSocial("google")
        }
        findViewById<View>(R.id.start_auth_apple).setOnClickListener { v: View? ->
            mLogger.info("Apple Login button pressed")
            loginWithSocial("apple")
        }
        findViewById<View>(R.id.start_auth_facebook).setOnClickListener { v: View? ->
            mLogger.info("Facebook Login button pressed")
            loginWithSocial("facebook")
        }
        findViewById<View>(R.id.start_auth_naver).setOnClickListener { v: View? ->
            mLogger.info("Naver Login button pressed")
            loginWithSocial("naver")
        }
        findViewById<View>(R.id.buttonPrivacyAndTerms).setOnClickListener { v: View? ->
            mLogger.info("Privacy button pressed")
            showPrivacyAndTerms()
        }
        findViewById<View>(R.id.buttonContactUs).setOnClickListener { v: View? ->
            mLogger.info("Contact button pressed")
            showContactUs()
        }

        // An invalid configuration shows a non-recoverable error, with the retry button hidden,
        // and stops onCreate before any AppAuth work starts.
        if (!mConfiguration.isValid) {
            displayError(mConfiguration.configurationError, false)
            return
        }

        // A changed configuration makes the old AuthState unusable, so it is replaced with an
        // empty one before the new configuration is accepted.
        if (mConfiguration.hasConfigurationChanged()) {
            // discard any existing authorization state due to the change of configuration
            mLogger.info("Configuration change detected, discarding old state")
            mAuthStateManager.replace(AuthState())
            mConfiguration.acceptConfiguration()
        }

        // displayAuthCancelled has an empty body, so this extra currently changes nothing on
        // screen.
        if (intent.getBooleanExtra(EXTRA_FAILED, false)) {
            displayAuthCancelled()
        }

        displayLoading(this.getString(R.string.loading_msg))
        // An already authorized user is sent to IdentityLogoutActivity first. Setup then happens
        // in startActivityForLogout's callback instead of here.
        if (mAuthStateManager.current.isAuthorized) {
            Intent(this, IdentityLogoutActivity::class.java).apply {
                startActivityForLogout.launch(this)
            }
        } else {
            mExecutor.submit(Runnable { this.initializeAppAuth() })
        }

    }

    private fun showPrivacyAndTerms() {
        // onError is empty, so a failed lookup leaves the button with no visible effect. A null
        // result puts a null url extra into WebActivity.
        LoginManager.manager().getApplicationInfo(object : ManagerHelper.CallbackUIWithResult<ApplicationInfo> {
            override fun onSuccess(result: ApplicationInfo?) {
                val privacyStatement = result?.privacyStatement
                val i = Intent(this@IdentityLoginActivity, WebActivity::class.java)
                i.putExtra("url", privacyStatement)
                i.putExtra("title", this@IdentityLoginActivity.getString(R.string.login_privacy_and_terms))
                i.putExtra("hideNavBar", true)
                startActivity(i)
                AnalyticsTracker.Tracker().sendEventWithCategory("user", "privacy policy", result?.privacyStatement, 0)
            }

            override fun onError(nErrorCode: Int, error: String) {
            }

        })
    }

    private fun showContactUs() {
        Intent(this, FeedbackActivity::class.java).run {
            startActivity(this)
        }
    }

    /**
     * LoginActivity is launched from the block that EulaInfo.checkTerms calls back with, and its
     * result is handled by startActivityForEmailLogin.
     */
    private fun loginWithEmail() {
        EulaInfo.checkTerms(startActivityForEula) { _, _ ->
            val i = Intent(this, LoginActivity::class.java)
            startActivityForEmailLogin.launch(i)
        }
    }

    private fun loginWithSocial(social: String) {
        currentSocialLogin = social
        startAuth(social)
    }

    /**
     * On the first start the executor is still running, so nothing happens. After onStop, a new
     * executor is created, and setup reruns only if no requests exist but a discovery
     * configuration does.
     */
    override fun onStart() {
        super.onStart()
        if (mExecutor.isShutdown) {
            mExecutor = Executors.newSingleThreadExecutor()
            if (mAuthRequests.get() == null && mAuthStateManager.current.authorizationServiceConfiguration != null) {
                mExecutor.submit { this.initializeAppAuth() }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // shutdownNow interrupts the running task. A doAuth waiting on the latch logs the
        // interruption and carries on. Tasks still queued are dropped.
        mExecutor.shutdownNow()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both services are disposed here; recreateAuthorizationService disposes them the same way
        // before building new ones.
        if (mAuthService != null) {
            mAuthService!!.dispose()
            mAuthService = null
        }
        if (mAuthServiceForExternalBrowser != null) {
            mAuthServiceForExternalBrowser!!.dispose()
            mAuthServiceForExternalBrowser = null
        }
    }

    /**
     * Called on the UI thread. The loading view shows at once, and doAuth is queued behind any
     * setup task already on the single-thread executor.
     */
    fun startAuth(social: String) {
        displayLoading(this.getString(R.string.app_login_wait_msg))
        mExecutor.submit { this.doAuth(social) }
    }

    /**
     * The options are shown first so the screen never stays on loading. A cancelled browser
     * returns silently, because displayAuthCancelled does nothing.
     */
    private val startActivityForAuthResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        displayAuthOptions()
        if (it.resultCode == Activity.RESULT_CANCELED) {
            displayAuthCancelled()
            return@registerForActivityResult
        }
        it.data?.let { data ->
            val response = AuthorizationResponse.fromIntent(data)
            val ex = AuthorizationException.fromIntent(data)

            // Either a response or an exception is recorded in the shared AuthState before
            // deciding how to continue.
            if (response != null || ex != null) {
                mAuthStateManager.updateAfterAuthorization(response, ex)
            }

            // Only a response carrying an authorization code leads to the token exchange; an
            // exception message, or the generic error string, is shown otherwise.
            if (response?.authorizationCode != null) {
                mAuthStateManager.updateAfterAuthorization(response, ex)
                exchangeAuthorizationCode(response)
            } else if (ex != null) {
                displayError(ex.message, true)
            } else {
                displayError(this.getString(R.string.error_string), true)
            }
        }
    }

    /**
     * Runs on the executor. Recreating the services also clears mAuthRequests and mAuthIntent, so
     * requests and intent are always rebuilt after it.
     */
    private fun initializeAppAuth() {
        mLogger.info("Initializing AppAuth")
        recreateAuthorizationService()

        // A configuration already stored in AuthState skips the network fetch and goes straight to
        // the client setup.
        if (mAuthStateManager.current.authorizationServiceConfiguration != null) {
            mLogger.info("auth config already established")
            initializeClient()
            return
        }

        runOnUiThread {
            displayLoading(this.getString(R.string.loading_msg))
        }
        mLogger.info("Retrieving OpenID discovery doc")
        // When discoveryUri is null, no fetch starts, and the screen stays on the loading view.
        val retrieval = mConfiguration.discoveryUri?.let {
            AuthorizationServiceConfiguration.RetrieveConfigurationCallback { config, ex ->
                runOnUiThread {
                    handleConfigurationRetrievalResult(config, ex)
                }
            }.apply {
                AuthorizationServiceConfiguration.fetchFromUrl(it, this, mConfiguration.connectionBuilder)
            }
        }

    }

    /**
     * Runs on the UI thread. A failed fetch shows a recoverable error, so Retry can run
     * initializeAppAuth again.
     */
    private fun handleConfigurationRetrievalResult(config: AuthorizationServiceConfiguration?, ex: AuthorizationException?) {
        if (config == null) {
            mLogger.error("Failed to retrieve discovery document", ex)
            displayError(this.getString(R.string.error_string) + " : " + ex?.message, true)
            return
        }

        mLogger.info("Discovery document retrieved")
        // The fetched configuration starts a new AuthState, which replaces whatever state was
        // stored before.
        mAuthStateManager.replace(AuthState(config))
        // After onStop the executor is shut down, so the client setup waits for onStart, which
        // finds no requests but a stored configuration and restarts setup.
        if (!mExecutor.isShutdown) {
            mExecutor.submit { this.initializeClient() }
        }
    }

    /**
     * Only a statically configured client ID is handled. When it is null, no requests are built
     * and the options are not shown.
     */
    private fun initializeClient() {
        if (mConfiguration.clientId != null) {
            mLogger.info("Using static client ID: " + mConfiguration.clientId)
            // use a statically configured client ID
            mClientId.set(mConfiguration.clientId)
            // initializeAuthRequest touches views, so it is posted to the UI thread.
            runOnUiThread { initializeAuthRequest() }

        }
    }

    /**
     * Runs on the executor. The latch makes it wait until warmUpBrowser has stored an intent or
     * given up.
     */
    private fun doAuth(social: String) {
        try {
            mAuthIntentLatch.await()
        } catch (ex: InterruptedException) {
            mLogger.warn("Interrupted while waiting for auth intent")
        }
        EulaInfo.checkTerms(startActivityForEula) { _, _ ->
            val authService = getAuthServiceFor(social)
            // The request is looked up by the provider name. A provider absent from the map, or a
            // missing intent, ends in the generic recoverable error.
            val authRequest = mAuthRequests.get()?.get(social)

            val authIntent = authRequest?.let { request ->
                mAuthIntent.get()?.let { customTabsIntent ->
                    authService?.getAuthorizationRequestIntent(request, customTabsIntent)
                }
            }
            if (authIntent != null) {
                startActivityForAuthResultLauncher.launch(authIntent)
            } else {
                runOnUiThread {
                    displayError(this.getString(R.string.error_string), true)
                }
            }
        }
    }

    /**
     * With the current buttons, the names google, apple, facebook and naver all map to
     * mAuthService. Only the key "external" selects the allow-listed service.
     */
    private fun getAuthServiceFor(social: String?) =
        if (doesSocialRequireExternalBrowser(social)) mAuthServiceForExternalBrowser else mAuthService

    private fun doesSocialRequireExternalBrowser(social: String?) =
        social == "external"

    /**
     * createTokenExchangeRequest builds the code-for-token request from the response, including
     * the stored PKCE verifier that AppAuth keeps in the request.
     */
    private fun exchangeAuthorizationCode(authorizationResponse: AuthorizationResponse) {
        displayLoading(this.getString(R.string.app_login_wait_msg))
        performTokenRequest(
            authorizationResponse.createTokenExchangeRequest()
        ) { tokenResponse: TokenResponse?,  authException: AuthorizationException? ->
            this.handleCodeExchangeResponse(tokenResponse, authException)
        }
    }

    private fun performTokenRequest(
        request: TokenRequest,
        callback: AuthorizationService.TokenResponseCallback
    ) {
        // When client authentication cannot be built for the token endpoint, an error is shown and
        // no token request is sent.
        val clientAuthentication: ClientAuthentication = try {
            mAuthStateManager.current.clientAuthentication
        } catch (ex: ClientAuthentication.UnsupportedAuthenticationMethod) {
            mLogger.debug(
                "Token request cannot be made, client authentication for the token "
                        + "endpoint could not be constructed (%s)",
                ex
            )
            displayError(ex.message, true)
            return
        }

        // The service is chosen from currentSocialLogin. If it is null, the request is silently
        // skipped.
        getAuthServiceFor(currentSocialLogin)?.performTokenRequest(
            request, clientAuthentication, callback
        )
    }

    private fun handleCodeExchangeResponse(
        tokenResponse: TokenResponse?, authException: AuthorizationException?
    ) {
        // The token response or exception updates the shared AuthState first; isAuthorized is then
        // checked on that updated state.
        mAuthStateManager.updateAfterTokenResponse(tokenResponse, authException)
        if (!mAuthStateManager.current.isAuthorized) {
            // A null errorDescription leaves the message as the error string followed by ": " and
            // nothing else.
            val message = (this.getString(R.string.error_string) + ": "
                   + (authException?.errorDescription ?: ""))
            runOnUiThread {
                displayError(message, true)
            }
        } else {
            runOnUiThread { this.fetchUserInfo() }
        }
    }

    private fun fetchUserInfo() {
        displayLoading(this.getString(R.string.app_login_wait_msg))
        getAuthServiceFor(currentSocialLogin)?.let {
            // performActionWithFreshTokens refreshes the access token first if AppAuth considers
            // it expired, then calls the three-argument overload.
            mAuthStateManager.current.performActionWithFreshTokens(it) { accessToken: String?,
                idToken: String?,
                authException: AuthorizationException?
                ->
                this.fetchUserInfo(accessToken, idToken, authException)
            }
        }
    }

    private fun fetchUserInfo(
        accessToken: String?, idToken: String?, ex: AuthorizationException?
    ) {
        // A failed refresh stops the flow with a recoverable error, before any network call is
        // made.
        if (ex != null) {
            mLogger.error("Token refresh failed when fetching user info")
            runOnUiThread { displayError(ex.message, true) }
            return
        }
        val authService = mAuthStateManager.current.authorizationServiceConfiguration
        val discovery = authService?.discoveryDoc
        // An endpoint set in the configuration takes precedence over the one in the discovery
        // document.
        val userInfoEndpoint = if (mConfiguration.userInfoEndpointUri != null)
            Uri.parse(mConfiguration.userInfoEndpointUri.toString())
        else
            Uri.parse(discovery?.userinfoEndpoint.toString())

        // The HTTP call runs on the executor, so it is lost if onStop shuts the executor down
        // first.
        mExecutor.submit {
            try {
                val conn = mConfiguration.connectionBuilder.openConnection(userInfoEndpoint)
                conn.setRequestProperty("Authorization", "Bearer $accessToken")
                // Redirects are not followed, so the bearer token is sent only to the configured
                // endpoint.
                conn.instanceFollowRedirects = false
                val response = conn.inputStream
                    .bufferedReader()
                    .use { it.readText() }
                val json = JSONObject(response)
                runOnUiThread {
                    // The parsed JSON is handed to LoginManager on the UI thread. The activity
                    // finishes only if that leaves a user logged in, after the EULA response has
                    // been pushed.
                    LoginManager.manager().loginFromIdentity(json)
                    if (LoginManager.manager().isLoggedIn) {
                        EulaInfo.pushEulaResponseToServer(false) { finish() }
                    }
                }
            } catch (ioEx: IOException) {
                mLogger.error("Network error when querying userinfo endpoint", ioEx)
                runOnUiThread { displayError(ioEx.message, true) }
            } catch (jsonEx: JSONException) {
                Log.e(TAG, "Failed to parse userinfo response")
                runOnUiThread { displayError(jsonEx.message, true) }
            }
        }
    }

    /**
     * Disposes the existing authorization services, creates new ones for the
     * embedded and the external browser, and clears pending auth requests and intents.
     */
    private fun recreateAuthorizationService() {
        mLogger.info("Discarding existing AuthService instance")
        if (mAuthService != null) {
            mAuthService!!.dispose()
        }

        if (mAuthServiceForExternalBrowser != null) {
            mAuthServiceForExternalBrowser!!.dispose()
        }

        mAuthService = createAuthorizationService(false)
        mAuthServiceForExternalBrowser = createAuthorizationService(true)
        // Clearing these means doAuth finds no request until initializeAuthRequest has run again.
        mAuthRequests.set(null)
        mAuthIntent.set(null)
    }

    /**
     * Creates an [AuthorizationService] with the specified configuration.
     */
    private fun createAuthorizationService(useExternalBrowser: Boolean): AuthorizationService {
        mLogger.info("Creating authorization service")
        val builder = AppAuthConfiguration.Builder()

        // The external-browser service matches only Chrome, Samsung Internet and Firefox. The
        // other service accepts whatever browser AppAuth finds.
        builder.setBrowserMatcher(if (useExternalBrowser)
            BrowserAllowList(
                VersionedBrowserMatcher.CHROME_BROWSER,
                VersionedBrowserMatcher.SAMSUNG_BROWSER,
                VersionedBrowserMatcher.FIREFOX_BROWSER
            )
        else AnyBrowserMatcher.INSTANCE)
        builder.setConnectionBuilder(mConfiguration.connectionBuilder)

        return AuthorizationService(this, builder.build())
    }

    /* ************************************************************************* *
     * UI helper methods                                                         *
     * ************************************************************************* */
    private fun displayLoading(loadingMessage: String) {
        // View changes must happen on the UI thread, so every executor-side caller wraps display
        // calls in runOnUiThread.
        findViewById<View>(R.id.loading_container).visibility = View.VISIBLE
        findViewById<View>(R.id.auth_container).visibility = View.GONE
        findViewById<View>(R.id.error_container).visibility = View.GONE
        val loadingDescription = findViewById<TextView>(R.id.loading_description)
        loadingDescription.text = loadingMessage
    }


    /**
     * A recoverable error shows the retry button, which reruns the whole setup; a non-recoverable
     * one hides it.
     */
    private fun displayError(error: String?, recoverable: Boolean) {
        mLogger.error(error)
        findViewById<View>(R.id.error_container).visibility = View.VISIBLE
        findViewById<View>(R.id.loading_container).visibility = View.INVISIBLE
        findViewById<View>(R.id.auth_container).visibility = View.GONE

        val errStr = findViewById<TextView>(R.id.error_description)
        errStr.text = error
        findViewById<View>(R.id.retry).visibility = if (recoverable) View.VISIBLE else View.GONE
    }

    private fun displayAuthCancelled() {
        // do nothing
    }


    /**
     * Builds the auth requests, warms up the browser and shows the login options.
     */
    private fun initializeAuthRequest() {
        // After onStop the executor is shut down, so submitting the warm-up would be rejected; the
        // method returns early instead.
        if (mExecutor.isShutdown) {
            return
        }
        createAuthRequests()
        warmUpBrowser()
        displayAuthOptions()
    }


    /**
     * Shows the login options and hides the loading and error views.
     */
    private fun displayAuthOptions() {
        findViewById<View>(R.id.auth_container).visibility = View.VISIBLE
        findViewById<View>(R.id.loading_container).visibility = View.INVISIBLE
        findViewById<View>(R.id.error_container).visibility = View.GONE
    }


    /**
     * Prepares a Custom Tabs intent for the auth requests on the executor,
     * retrying up to three times on failure, and releases the auth intent latch when done.
     */
    private fun warmUpBrowser() {
        // The latch is replaced before the task is queued, so a doAuth queued afterwards waits on
        // the new latch.
        mAuthIntentLatch = CountDownLatch(1)
        mExecutor.execute {
            mLogger.info("Warming up browser instance for auth request")
            try {
                // mutableMapOf keeps insertion order. With providers google and apple, the keys
                // are google, apple and external, and mAuthIntent ends up holding the last intent
                // built, which is from external when that request exists.
                mAuthRequests.get()?.let {
                    for (entry in it) {
                        val authRequest = entry.value
                        var intentBuilder = authRequest.toUri()?.let { uri ->
                            val authService = getAuthServiceFor(entry.key)
                            authService?.createCustomTabsIntentBuilder(uri)?.let { builder ->
                                builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                                    .setShowTitle(true).setUrlBarHidingEnabled(true)
                            }
                        }
                        if (intentBuilder != null) {
                            warmUpRetryCounter = 0
                            intentBuilder = intentBuilder.setDefaultColorSchemeParams(
                                CustomTabColorSchemeParams.Builder()
                                    .setToolbarColor(
                                        ContextCompat.getColor(this, R.color.app_bar_color)
                                    )
                                    .setNavigationBarColor(
                                        ContextCompat.getColor(this, R.color.app_bar_color)
                                    )
                                    .build()
                            )
                            mAuthIntent.set(intentBuilder.build())
                        }
                    }
                }
            } catch (ex: Exception) {
                mLogger.error("Error warming up the browser: ${ex.message}")
                // The counter allows three retries after the first failure, for four attempts in
                // all. Each retry reruns initializeAuthRequest on the UI thread, which rebuilds
                // the requests and queues a new warm-up.
                if (warmUpRetryCounter < 3) {
                    warmUpRetryCounter++
                    runOnUiThread {
                        initializeAuthRequest()
                    }
                }
            } finally {
                // Counting down in finally means a waiting doAuth is released even when no intent
                // could be built. It then fails with the generic error.
                mAuthIntentLatch.countDown()
            }
        }
    }

    /**
     * Returns null until both a discovery configuration and a client ID exist; createAuthRequests
     * then leaves that provider out of the map.
     */
    private fun createAuthRequest(social: String): AuthorizationRequest? {
        val authServiceConfig = mAuthStateManager.current.authorizationServiceConfiguration ?: return null
        val clientId = mClientId.get() ?: return null

        // Each request uses the code response type and prompt LOGIN, which asks the server to show
        // its login screen. The app_id and social parameters tell the server which provider to
        // use.
        return AuthorizationRequest.Builder(
            authServiceConfig, clientId, ResponseTypeValues.CODE, mConfiguration.redirectUri
        ).setScope(mConfiguration.scope)
            .setPrompt(AuthorizationRequest.Prompt.LOGIN)
            .setUiLocales(LanguageUtils.getNormalizedLanguageTagForLocale(UserSettings.getPreferredLocale()))
            .setAdditionalParameters(
                mapOf(
                    Pair("app_id", LoginManager.getAppLoginServerID()),
                    Pair("social", social),
                )
            ).build()
    }

    private fun createAuthRequests() {
        val authRequests = mutableMapOf<String, AuthorizationRequest>()
        for (social in BuildConfig.SUPPORTED_SOCIAL_LOGINS) {
            createAuthRequest(social)?.let {
                authRequests[social] = it
            }
        }
        // The "external" entry is always attempted in addition to the configured providers, and
        // its key is the only one that selects the allow-listed browser service.
        createAuthRequest("external")?.let {
            authRequests["external"] = it
        }
        mAuthRequests.set(authRequests)
    }

    companion object {
        /**
         * The key of the boolean intent extra that onCreate reads to decide whether to call
         * displayAuthCancelled.
         */
        private const val EXTRA_FAILED = "failed"
        private const val TAG = "LoginActivity"
    }
}
