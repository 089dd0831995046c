/*
 * Handles the app's account, licensing, organization and downloadable-content requests against the
 * app's login, organization and store-support servers, plus OpenID Connect password and
 * device-code logins. Most public methods follow one pattern: check connectivity (and often
 * login), hand the request to doWork, read the JSON ServiceResponse, and report through
 * handleCallback, handleCallbackWithResult or handleCallbackError. Login state lives in the shared
 * user session. Password login, identity login and account creation write to it; logout,
 * clearLogin and a failed verifyLogin wipe it and reset the organization to the default.
 * Organization data from several responses goes through updateOrganization into
 * OrganizationSettings, which clears cached images, reloads the menu and notifies listeners. The
 * OIDC paths fetch the discovery document, call the token or device endpoints, then read userinfo
 * and feed those claims into the identity login path.
 */
package com.jalrafen.audiobible.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.login.appcontent.PackageDataContentItem;
import com.jalrafen.audiobible.login.identity.AuthStateManager;
import com.jalrafen.audiobible.login.identity.Configuration;
import com.jalrafen.audiobible.login.identity.EulaInfo;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.CryptoSupport;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.storage.FSImageCache;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.LanguageUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import static com.jalrafen.audiobible.login.NetworkHelper.*;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Triple;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.connectivity.ConnectionBuilder;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends LoginManagerHelper implements IManager {

    /**
     * Sent as the v query parameter on all five organization requests: RegisterOrganization,
     * GetOrganization, GetOrgAssets, getorgdetails and GetOrgList.
     */
    public static final String ORG_MENU_VERSION = "4";
    /**
     * Guards initialize and shutdown, so the foreground receiver is registered at most once and is
     * unregistered only when it was actually registered.
     */
    private boolean _bInitialized;
    /**
     * Kept so that shutdown can unregister the same receiver instance that initialize registered.
     */
    private LocalBroadcastReceiver _localBroadcastReceiver;
    /**
     * Signal for the most recent device-login flow. requestDeviceLoginFlow cancels the old signal
     * and replaces it. Each flow's lambdas capture their own signal, so replacing this field never
     * un-cancels an older flow.
     */
    private CancellationSignal _oidcDeviceLoginFlowCancellationSignal;
    /**
     * When false, postInitialize skips the startup organization refresh. The foreground receiver
     * still calls checkForOrgUpdates whatever this value is.
     */
    private final boolean _autoUpdateOrg;

    static {
        // Runs once, when the class loads. It ties the two content type strings to their
        // AppContentItem subclasses before any content request below reaches AppContentFactory.
        AppContentItem.AppContentFactory.registerClass(PackageDataContentItem.class, "application/fs.bible.package.data");
        AppContentItem.AppContentFactory.registerClass(BibleAppContentItem.class, "application/fs.bible");
    }

    /**
     * Returns the instance registered with Managers rather than building a new one.
     * addLoginDetailsToUrlParams also reads the session through this accessor.
     */
    public static LoginManager manager() {
        return Managers.get(LoginManager.class);
    }

    /**
     * The default constructor turns on the organization refresh in postInitialize.
     */
    public LoginManager() {
        this(true);
    }

    public LoginManager(boolean autoUpdateOrg) {
        _autoUpdateOrg = autoUpdateOrg;
    }

    // IManager

    @Override
    public boolean isInitialized() {
        return _bInitialized;
    }

    /**
     * Runs when the app reports an update. Clearing both stored timestamps makes any non-empty
     * server timestamp compare as changed, both in updateOrganization and in
     * checkForUpdatedDefaultMenu. Organization data and the default menu are then rebuilt on the
     * next check.
     */
    @Override
    public void doUpdate() {
        AppSettings.getInt("previousBuild", 0);

        // clear the stored organization timestamps
        OrganizationSettings.setOrganizationDefaultTimestamp("");
        OrganizationSettings.setOrganizationTimestamp("");
    }

    /**
     * Starts the optional organization refresh, then pings the server. The stored login is
     * re-verified only after the server answers, so an unreachable server never triggers the
     * logout branch of verifyLogin.
     */
    @Override
    public void postInitialize() {
        if (_autoUpdateOrg)
            checkForOrgUpdates();

        isServerAvailable(new CallbackWithResult<String>() {
            @Override
            public void onSuccess(String uptime) {
                getLogger().info("Server available: " + uptime);

                // No caller waits on this check, so no callback is given. Any resulting logout
                // reaches listeners through the notifier.
                verifyLogin(null);
            }

            @Override
            public void onError(int nErrorCode, String strMessage) {
                getLogger().info("Server not available: " + strMessage);
            }
        });
    }

    /**
     * Safe to call repeatedly: the flag is set before the receiver is created, so a second call
     * does nothing. The receiver listens only for the local "enteredForeground" broadcast.
     */
    @Override
    public void initialize() {
        if (!isInitialized()) {
            _bInitialized = true;

            // register broadcast receiver
            _localBroadcastReceiver = new LocalBroadcastReceiver();
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
        }
    }

    /**
     * Undoes only what initialize did. Calling it before initialize, or twice, changes nothing.
     */
    @Override
    public void shutdown() {
        if (_bInitialized) {
            // unregister broadcast receiver
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;

            _bInitialized = false;
        }
    }

    // This receiver is registered to listen for local broadcasts
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        /**
         * Every time the app comes back to the foreground, this re-runs checkForOrgUpdates, which
         * refreshes the default menu and, when logged in, the user's organization.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("enteredForeground".equals(action)) {
                checkForOrgUpdates();
            }
        }
    }

    // Identity methods

    public void loginFromIdentity(final JSONObject userClaims) {
        loginFromIdentity(userClaims, null);
    }

    public void loginFromIdentity(final JSONObject userClaims, final String accessToken) {
        loginFromIdentity(userClaims,accessToken, null);
    }

    /**
     * Always logs out first and continues with the identity login whether that logout succeeds or
     * fails. An offline logout error therefore does not block the new login; the session fields
     * are simply overwritten in _handleIdentityLogin.
     */
    public void loginFromIdentity(final JSONObject userClaims, final String accessToken, final Callback callback) {

        logout(new Callback() {
            @Override
            public void onSuccess() {
                _handleIdentityLogin(userClaims, accessToken, callback);
            }

            @Override
            public void onError(int nErrorCode, String strErrorMessage) {
                _handleIdentityLogin(userClaims, accessToken, callback);
            }
        });
    }

    /**
     * Finds the login token and client id in one of two places. With an access token, they come
     * from the decoded token payload claims "lt" and "fs_lcid". Without one, they come from the
     * userinfo claims "lt" and "sub". If the token cannot be decoded, both stay null and the error
     * branch reports -1.
     */
    private void _handleIdentityLogin(final JSONObject userClaims, final String accessToken, final Callback callback) {
        String loginToken = null;
        String clientID = null;

        if (!TextUtils.isEmpty(accessToken)) {
            final JSONObject tokenDetails = decodeOIDCAccessToken((accessToken));
            if (tokenDetails != null) {
                // decodeOIDCAccessToken returns non-null only after putting both header and
                // payload, so this check holds whenever tokenDetails is non-null.
                final JSONObject tokenPayload = Objects.requireNonNull(tokenDetails.optJSONObject("payload"));
                loginToken = tokenPayload.optString("lt");
                clientID = tokenPayload.optString("fs_lcid");
            }
        } else {
            loginToken = userClaims.optString("lt");
            clientID = userClaims.optString("sub");
        }

        if (!TextUtils.isEmpty(loginToken) && !TextUtils.isEmpty(clientID)) {
            // isNull is true for a missing key or a JSON null. Checking it first keeps a JSON null
            // from becoming the text "null" through optString, so absent names are stored as "".
            String lastName = "";
            if (!userClaims.isNull("family_name"))
                lastName = userClaims.optString("family_name");

            String firstName = "";
            if (!userClaims.isNull("given_name"))
                firstName = userClaims.optString("given_name");

            // These two have no null guard. A missing key yields "" from optString.
            String userName = userClaims.optString("user_name");
            String emailAddress = userClaims.optString("email");

            // All profile fields are set first and saved once. Analytics, the login notification
            // and the callback all run after the save, so listeners read the new session.
            getUserSession().setLoginToken(loginToken);
            getUserSession().setClientID(clientID);
            getUserSession().setLastName(lastName);
            getUserSession().setFirstName(firstName);
            getUserSession().setUserName(userName);
            getUserSession().setEmailAddress(emailAddress);
            getUserSession().save();

            AnalyticsTracker.Tracker().setUser(clientID);
            AnalyticsTracker.Tracker().sendEventWithCategory("user", "user login", null, 0);

            // Listeners hear about the login before the caller's callback runs.
            getNotifier().notifyUserLogin(emailAddress);
            if (callback != null)
                handleCallback(callback);
        } else {
            getLogger().error("Identity: Unable to get login token and/or client id");
            if (callback != null)
                handleCallbackError(callback, -1, "Unable to get login token and/or client id");
        }
    }

    /**
     * Splits the token on dots and accepts only exactly three parts. The first two parts are
     * decoded as URL-safe Base64 JSON and wrapped as {"header":…, "payload":…}. The third part is
     * not read. Returns null for any other part count or when either JSON fails to parse.
     */
    private JSONObject decodeOIDCAccessToken(final String accessToken) {
        JSONObject retObj = null;

        final String[] parts = accessToken.split("\\.");
        if (parts.length == 3) {
            final String headerJson = new String(Base64.decode(parts[0], Base64.URL_SAFE));
            final String payloadJson = new String(Base64.decode(parts[1], Base64.URL_SAFE));

            try {
                final JSONObject header = new JSONObject(headerJson);
                final JSONObject payload = new JSONObject(payloadJson);

                retObj = new JSONObject();
                retObj.put("header", header);
                retObj.put("payload", payload);
            }
            catch (JSONException e) {
                getLogger().error("Could not parse access token", e);
            }
        }

        return retObj;
    }

    // Live methods

    public void isServerAvailable(final CallbackWithResult<String> callback) {
        // Offline, this fails at once with code 1000 and the network_not_available text, without
        // queuing work. Online, it sends the app id, store name, install id and current login
        // token, each URL-encoded. It returns the server's "UpTime" string, which is "" when that
        // field is absent.
        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                String installId = PAAManager.getInstallId();
                ServiceResponse response = sendGETRequestToServer(String.format("servercheck?a=%s&s=%s&d=%s&l=%s", URLEncodeItem(getAppLoginServerID()), URLEncodeItem(BillingManager.manager().getStoreName()), URLEncodeItem(installId), URLEncodeItem(getUserSession().getLoginToken())));

                if (response != null) {
                    if (!response.isError()) {
                        handleCallbackWithResult(callback, response.data.optString("UpTime", ""));
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
            }, "isServerAvailable");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Sends only an analytics event under the "tracker" category; no server request is made.
     */
    public void track(final String trackCode) {
        AnalyticsTracker.Tracker().sendEventWithCategory("tracker", trackCode, null, 0);
    }

    /**
     * Does nothing, not even the callback, when logged out or offline. A successful reply means
     * the check finished, not that the user is still logged in. If the server reports isLoggedIn
     * false (also the default when the key is missing), the session is cleared, listeners are
     * told, and the organization reverts to the default before the success callback runs.
     */
    public void verifyLogin(final Callback callback) {
        if (isLoggedIn() && NetworkUtils.isConnected()) {

            doWork(() -> {
                ServiceResponse response = sendGETRequestToServer("verifylogin/" + getUserSession().getLoginToken());

                if (response != null) {
                    if (!response.isError()) {
                        boolean bIsLoggedIn = response.data.optBoolean("isLoggedIn", false);
                        if (!bIsLoggedIn) {
                            getUserSession().logout();
                            ((LoginStatusNotifier)getNotifier()).notifyUserLogout(getUserSession().getEmailAddress());
                            revertToDefaultOrganization();
                        }
                        handleCallback(callback);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -2, "");
                }
            }, "verifyLogin");
        }
    }

    /**
     * There are three cases. Logged in and online: the session is cleared locally before the
     * server Logout call, so the device stays logged out even if that call fails, but then the
     * error callback runs and the organization is not reverted. Logged in but offline: nothing is
     * cleared and the call fails with 1000. Not logged in: the local state is cleared, success is
     * reported, and the organization reverts.
     */
    public void logout(final Callback callback) {
        if (isLoggedIn()) {
            if (NetworkUtils.isConnected()) {
                // Built while the session still holds the login, because the next line clears it
                // and the background request needs the pre-logout values.
                final JSONObject params = getDefaultParameters();
                getUserSession().logout();
                AnalyticsTracker.Tracker().setUser(null);

                doWork(() -> {
                    ServiceResponse response = sendPOSTRequestToServer("Logout", params);

                    if (response != null) {
                        if (!response.isError()) {
                            // The caller hears of success first; the logout notification,
                            // analytics event and organization reset follow.
                            handleCallback(callback);
                            ((LoginStatusNotifier)getNotifier()).notifyUserLogout(getUserSession().getEmailAddress());
                            AnalyticsTracker.Tracker().sendEventWithCategory("user", "user log out", null, 0);
                            revertToDefaultOrganization();
                        } else {
                            handleCallbackError(callback, response.errorCode, response.errorMessage);
                        }
                    } else {
                        handleCallbackError(callback, -2, "");
                    }
                }, "logout");
            } else {
                handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
            }
        } else {
            // Not logged in at all: the local state is still cleared and success is reported, so
            // callers such as login can always continue.
            getUserSession().logout();
            AnalyticsTracker.Tracker().setUser(null);
            handleCallback(callback);
            getNotifier().notifyUserLogout(getUserSession().getEmailAddress());
            revertToDefaultOrganization();
        }
    }

    /**
     * A local-only logout: no server call and no callback. It clears the session, analytics user
     * and organization the same way the offline branch of logout does. oidcLogout uses it after
     * token revocation.
     */
    public void clearLogin() {
        getUserSession().logout();
        AnalyticsTracker.Tracker().setUser(null);
        getNotifier().notifyUserLogout(getUserSession().getEmailAddress());
        revertToDefaultOrganization();
    }

    public void login(final String emailAddress, final String password, final CallbackWithResult<Boolean> callback) {
        login(emailAddress, password, false, callback);
    }

    /**
     * Uses the same logout-first pattern as loginFromIdentity. forceLogout is passed to the server
     * unchanged as the "forceLogout" parameter.
     */
    public void login(final String emailAddress, final String password, final boolean forceLogout, final CallbackWithResult<Boolean> callback) {

        logout(new Callback() {
            @Override
            public void onSuccess() {
                _login(emailAddress, password, forceLogout, callback);
            }

            @Override
            public void onError(int nErrorCode, String strErrorMessage) {
                _login(emailAddress, password, forceLogout, callback);
            }
        });
    }

    /**
     * Offline, this fails with 1000 before any request. On server success, it copies token, client
     * id, appContext, names, email and email options into the session, applies the organization in
     * the same response, and saves. The callback result is the first-login flag.
     */
    private void _login(final String emailAddress, final String password, final boolean forceLogout, final CallbackWithResult<Boolean> callback) {

        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                try {
                    final JSONObject params = getDefaultParameters();
                    params.put("EmailAddress", emailAddress);
                    params.put("Password", password);
                    params.put("forceLogout", forceLogout);

                    ServiceResponse response = sendPOSTRequestToServer("Login", params);

                    if (response != null) {
                        if (!response.isError()) {
                            String loginToken = response.data.optString("loginToken");
                            String clientID = response.data.optString("clientID");
                            String appContext = response.data.optString("appContext");

                            // A JSON null or missing name is stored as "" rather than as the text
                            // optString would give for a null.
                            String lastName = "";
                            if (!response.data.isNull("lastName"))
                                lastName = response.data.optString("lastName");

                            String firstName = "";
                            if (!response.data.isNull("firstName"))
                                firstName = response.data.optString("firstName");

                            String userName = response.data.optString("userName");

                            List<EmailOption> emailOptions = EmailOption.getEmailOptionsFromJSONArray(response.data.optJSONArray("emailOptions"));

                            getUserSession().setLoginToken(loginToken);
                            getUserSession().setClientID(clientID);
                            getUserSession().setAppData(appContext);
                            getUserSession().setLastName(lastName);
                            getUserSession().setFirstName(firstName);
                            getUserSession().setUserName(userName);
                            getUserSession().setEmailAddress(emailAddress);
                            getUserSession().setEmailOptions(emailOptions);

                            // Applied before the session save. Organization values live in
                            // OrganizationSettings, not in the session, so this order does not
                            // affect what the save writes.
                            updateOrganization(response.data);

                            getUserSession().save();

                            // Read before marking. Swapping these two lines would make every login
                            // report false.
                            boolean isFirstLogin = getUserSession().checkIsFirstLogin();
                            getUserSession().markNotFirstLogin();

                            AnalyticsTracker.Tracker().setUser(clientID);
                            AnalyticsTracker.Tracker().sendEventWithCategory("user", "user login", null, 0);

                            // The caller gets its result before listeners receive the login
                            // notification.
                            handleCallbackWithResult(callback, isFirstLogin);

                            ((LoginStatusNotifier)getNotifier()).notifyUserLogin(getUserSession().getEmailAddress());
                        } else {
                            handleCallbackError(callback, response.errorCode, response.errorMessage);
                        }
                    } else {
                        handleCallbackError(callback, -1, "");
                    }
                }
                catch (JSONException ignored) {
                    // Only params.put can throw here; any such failure is reported as -1 with an
                    // empty message.
                    handleCallbackError(callback, -1, "");
                }

            }, "login");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Does nothing but report success when not logged in. Otherwise it fetches the discovery
     * document and, if a refresh token exists, posts it to the revocation endpoint with HTTP Basic
     * client credentials. It then replaces the auth state and clears the local login, whatever the
     * revocation outcome.
     */
    private void oidcLogout(final Callback callback) {
        if (!isLoggedIn()) {
            handleCallback(callback);
            return;
        }

        if (!NetworkUtils.isConnected()) {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
            return;
        }

        final Configuration config = Configuration.Companion.getInstance(BibleApplication.getContext());
        final Uri configUri = Objects.requireNonNull(config.getDiscoveryUri());
        AuthorizationServiceConfiguration.fetchFromUrl(configUri, (serviceConfig, ex) -> {
            if (ex != null) {
                handleCallbackError(callback, -1, ex.getMessage());
                return;
            }

            if (serviceConfig == null || serviceConfig.discoveryDoc == null) {
                handleCallbackError(callback, -1, "Unable to get service config");
                return;
            }

            doWork(() -> {
                final String refreshToken = AuthStateManager.Companion.getInstance(BibleApplication.getContext()).getCurrent().getRefreshToken();
                if (refreshToken != null) {
                    // The Basic credential is Base64 of "clientId:clientSecret" from the OIDC
                    // configuration.
                    final String clientCreds = CryptoSupport.toBase64(config.getClientId() + ":" + config.getClientSecret());
                    final String strPostParams = "token_hint=refresh_token&token=" + refreshToken;

                    try {
                        final HttpURLConnection connection = createOIDCNetworkRequest(serviceConfig.discoveryDoc.docJson.getString("revocation_endpoint"), "POST", config.getConnectionBuilder());
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        connection.setRequestProperty("Authorization", "Basic " + clientCreds);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

                        final OutputStream os = connection.getOutputStream();
                        os.write(strPostParams.getBytes());
                        os.close();

                        // Reading the status code makes the connection send the request. The code
                        // itself is ignored, and any exception is swallowed, so local logout
                        // proceeds even if revocation fails.
                        connection.getResponseCode();
                    }
                    catch (Exception ignored) {
                    }
                }

                // A fresh AuthState built from serviceConfig keeps the endpoint configuration but
                // holds no tokens, so later OIDC calls start clean.
                AuthStateManager.Companion.getInstance(BibleApplication.getContext()).replace(new AuthState(serviceConfig));
                clearLogin();
                handleCallback(callback);
            }, "oidcLogout");
        }, config.getConnectionBuilder());
    }

    /**
     * Password-grant login through AppAuth. The request carries the trimmed username, password,
     * device model as "description" and the client secret as extra parameters. After a token
     * arrives, finishOIDCLogin reads userinfo and runs the identity login. The auth state is
     * updated with the token response only after that succeeds, and the result passed on is always
     * false.
     */
    private void oidcLogin(final String email, final String password, final boolean bForceLogout, final CallbackWithResult<Boolean> callback) {
        final Configuration oidcConfig = Configuration.Companion.getInstance(BibleApplication.getContext());
        final HashMap<String, String> args = new HashMap<String, String>();
        args.put("username", email.trim());
        args.put("password", password);
        args.put("description", DeviceUtils.getModel());
        args.put("client_secret", oidcConfig.getClientSecret());

        final Uri configUri = Objects.requireNonNull(oidcConfig.getDiscoveryUri());
        AuthorizationServiceConfiguration.fetchFromUrl(configUri, (serviceConfig, ex) -> {
            if (ex != null) {
                handleCallbackError(callback, -1, ex.getMessage());
                return;
            }

            if (serviceConfig == null || serviceConfig.discoveryDoc == null) {
                handleCallbackError(callback, -1, "Unable to get service config");
                return;
            }

            // A new AuthorizationService is built for each login, using the same connection
            // builder as the discovery fetch.
            AuthorizationService authService = CreateAuthService(oidcConfig);

            TokenRequest tokRequest = new TokenRequest.Builder(serviceConfig, oidcConfig.getClientId())
                    .setGrantType("password")
                    .setScope(oidcConfig.getScope())
                    .setAdditionalParameters(args)
                    .build();

            authService.performTokenRequest(tokRequest, (response, ex1) -> {

                if (ex1 != null) {
                    handleCallbackError(callback, -1, ex1.getMessage());
                }
                else {
                    finishOIDCLogin(serviceConfig, response.accessToken, null, new CallbackUI() {
                        @Override
                        public void onSuccess() {
                            // Stored only after the identity login finished, so a failed userinfo
                            // or identity step leaves the previous auth state in place.
                            AuthStateManager.Companion.getInstance(BibleApplication.getContext()).updateAfterTokenResponse(response, null);
                            handleCallbackWithResult(callback, false);
                        }

                        @Override
                        public void onError(int nErrorCode, String strErrorMessage) {
                            handleCallbackError(callback, nErrorCode, strErrorMessage);
                        }
                    });
                }
            });
        }, oidcConfig.getConnectionBuilder());
    }

    /**
     * Builds the AppAuth service on the configuration's connection builder. The issuer HTTPS check
     * is skipped exactly when the configuration says HTTPS is not required.
     */
    private AuthorizationService CreateAuthService(Configuration oidcConfig) {
        return new AuthorizationService(BibleApplication.getContext(),
                new AppAuthConfiguration.Builder()
                        .setConnectionBuilder(oidcConfig.getConnectionBuilder())
                        .setSkipIssuerHttpsCheck(!oidcConfig.isHttpsRequired())
                        .build());
    }

    /**
     * Starts a device-code login and cancels any earlier one first. It posts client credentials to
     * the discovery document's device_authorization_endpoint. On HTTP 200 it gives the caller the
     * verification URLs and user code to show, then starts polling on the same signal. The final
     * login outcome goes to loginCompletionCallback, not to callback.
     */
    public void requestDeviceLoginFlow(final CallbackUIWithResult<DeviceFlowInitializationData> callback, final CallbackUI loginCompletionCallback) {
        cancelDeviceFlowLogin();

        final Configuration oidcConfig = Configuration.Companion.getInstance(BibleApplication.getContext());
        _oidcDeviceLoginFlowCancellationSignal = new CancellationSignal();
        // The local copy keeps this flow bound to its own signal, even after a later call replaces
        // the field.
        final CancellationSignal cancellationSignal = _oidcDeviceLoginFlowCancellationSignal;
        final Uri configUri = Objects.requireNonNull(oidcConfig.getDiscoveryUri());

        AuthorizationServiceConfiguration.fetchFromUrl(configUri, (serviceConfig, ex) -> {
            if (ex != null) {
                handleCallbackError(callback, -1, ex.getMessage());
                return;
            }

            if (serviceConfig == null || serviceConfig.discoveryDoc == null) {
                handleCallbackError(callback, -1, "Unable to get service config");
                return;
            }

            doWork(() -> {
               // A cancel that arrives during the discovery fetch stops the flow before any
               // request is sent.
               if (cancellationSignal.isCanceled()) {
                   return;
               }

                try {
                    // Never sent. waitForDeviceFlowLogin uses it only as the request template when
                    // it builds the TokenResponse stored in the auth state.
                    final TokenRequest tokRequest = new TokenRequest.Builder(serviceConfig, oidcConfig.getClientId())
                            .setGrantType("device_code")
                            .build();

                    final HttpURLConnection connection = createOIDCNetworkRequest(serviceConfig.discoveryDoc.docJson.getString("device_authorization_endpoint"), "POST", oidcConfig.getConnectionBuilder());
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    final OutputStream os = connection.getOutputStream();
                    // No extra fields: the body has only the client id, secret, scope and device
                    // description.
                    os.write(getOIDCPostBodyParameters().getBytes());
                    os.close();

                    final int code = connection.getResponseCode();
                    // getResponseCode blocks. Checking again afterwards means a cancel during the
                    // request produces no callback at all.
                    if (cancellationSignal.isCanceled()) {
                        connection.disconnect();
                        return;
                    }

                    if (code == HttpURLConnection.HTTP_OK) {
                        final InputStream is = connection.getInputStream();
                        final String response = IOUtils.toString(is);
                        final JSONObject jsonResp = new JSONObject(response);

                        // optInt and optLong yield 0 for missing fields. A missing interval
                        // therefore makes the poll loop run with no pause between requests.
                        final DeviceFlowInitializationData initData = new DeviceFlowInitializationData(
                                jsonResp.optString("verification_uri"),
                                jsonResp.optString("verification_uri_complete"),
                                jsonResp.optString("user_code"),
                                jsonResp.optString("device_code"),
                                jsonResp.optInt("interval"),
                                jsonResp.optLong("expires_in"));

                        is.close();

                        if (callback != null) {
                            handleCallbackWithResult(callback, initData);
                        }

                        // The initialization callback has already fired. waitForDeviceFlowLogin
                        // queues its own doWork, so this task goes on to disconnect and end while
                        // polling continues separately.
                        waitForDeviceFlowLogin(serviceConfig, tokRequest, initData.deviceCode, initData.interval, cancellationSignal, loginCompletionCallback);
                    }
                    else {
                        final InputStream is = connection.getErrorStream();
                        final String error = IOUtils.toString(is);
                        is.close();

                        // On any non-200 status, the server's error body is appended to the
                        // message.
                        handleCallbackError(callback, -1, "Unable to get login code - " + error);
                    }

                    connection.disconnect();
                } catch (Exception e) {
                    handleCallbackError(callback, -1, e.getMessage());
                }
            });
        }, oidcConfig.getConnectionBuilder());
    }

    /**
     * Polls the token endpoint until the device code is approved. The interval from the
     * authorization response is in seconds; for example, 5 becomes 5000 ms between polls. The loop
     * ends on success, on "expired_token" or another error, or when the cancellation signal fires.
     */
    private void waitForDeviceFlowLogin(final AuthorizationServiceConfiguration serviceConfig, final TokenRequest tokRequest, final String deviceCode, final int poolTimeInSeconds, final CancellationSignal cancellationSignal, final CallbackUI callback) {
        // Unlike the other error strings, any 400 error not handled in the switch below, such as a
        // pending authorization, leaves bContinue true. The loop then polls again after the
        // current interval.
        doWork(() -> {
            boolean bContinue = true;
            // The long multiplication keeps large second counts from overflowing int arithmetic.
            long pollingTime = poolTimeInSeconds * 1000L;
            while (bContinue) {
                try {
                    // Checked both before and after the sleep, since cancelling the signal does
                    // not wake Thread.sleep. A cancel during the sleep is noticed before the next
                    // request. An interrupt instead lands in the catch below and ends polling with
                    // an error.
                    if (cancellationSignal.isCanceled())
                        break;

                    // sleep for the polling period
                    Thread.sleep(pollingTime);

                    if (cancellationSignal.isCanceled())
                        break;

                    // ask if the token is available
                    final Configuration config = Configuration.Companion.getInstance(BibleApplication.getContext());
                    final HttpURLConnection connection = createOIDCNetworkRequest(serviceConfig.tokenEndpoint.toString(), "POST", config.getConnectionBuilder());
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    final OutputStream os = connection.getOutputStream();
                    // The standard body (client id, secret, scope, description) plus the
                    // device-code grant type and the device code from the authorization response.
                    os.write(getOIDCPostBodyParameters(
                            new AbstractMap.SimpleEntry<String, String>("grant_type", "urn:ietf:params:oauth:grant-type:device_code"),
                            new AbstractMap.SimpleEntry<String, String>("device_code", deviceCode)).getBytes());
                    os.close();

                    int code = connection.getResponseCode();
                    if (cancellationSignal.isCanceled()) {
                        connection.disconnect();
                        break;
                    }

                    // HTTP 200 carries the tokens. The access token goes to userinfo, and the full
                    // JSON is kept to build the TokenResponse once the identity login succeeds.
                    if (code == HttpURLConnection.HTTP_OK) {
                        final InputStream is = connection.getInputStream();
                        final JSONObject jsonResp = new JSONObject(IOUtils.toString(is));
                        is.close();

                        final String accessToken = jsonResp.optString("access_token");

                        // Passing the signal lets a cancel during the userinfo call skip the
                        // identity login. The auth state is updated only in onSuccess, after
                        // loginFromIdentity has stored the session.
                        finishOIDCLogin(serviceConfig, accessToken, cancellationSignal, new CallbackUI() {
                            @Override
                            public void onSuccess() {
                                try {
                                    final TokenResponse tokResponse = new TokenResponse.Builder(tokRequest).fromResponseJson(jsonResp).build();
                                    AuthStateManager.Companion.getInstance(BibleApplication.getContext()).updateAfterTokenResponse(tokResponse, null);
                                    handleCallback(callback);
                                } catch (JSONException e) {
                                    handleCallbackError(callback, -1, e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onError(int nErrorCode, String strErrorMessage) {
                                handleCallbackError(callback, nErrorCode, strErrorMessage);
                            }
                        });

                        // Polling stops as soon as userinfo is queued. finishOIDCLogin runs in its
                        // own doWork and reports through callback later.
                        bContinue = false;
                    } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                        final InputStream is = connection.getErrorStream();
                        final JSONObject jsonErr = new JSONObject(IOUtils.toString(is));
                        is.close();

                        final String strError = jsonErr.optString("error");
                        switch (strError) {
                            case "slow_down":
                                // Each slow_down adds five seconds for every later poll. For
                                // example, an interval of 5000 ms becomes 10000, then 15000.
                                pollingTime += 5000;
                                break;
                            case "expired_token":
                                bContinue = false;
                                handleCallbackError(callback, -2, "token expired");
                                break;
                            case "access_denied":
                                bContinue = false;
                                handleCallbackError(callback, -1, "access denied");
                                break;
                        }
                    } else {
                        final InputStream is = connection.getErrorStream();
                        final String error = IOUtils.toString(is);
                        is.close();

                        bContinue = false;
                        handleCallbackError(callback, -1, "Unable to get login code - " + error);
                    }

                    connection.disconnect();
                } catch (Exception e) {
                    // Any exception ends polling with an error: network failure, unreadable JSON,
                    // a missing error stream, or an interrupted sleep.
                    bContinue = false;
                    handleCallbackError(callback, -1, e.getMessage());
                }
            }
        });
    }

    /**
     * Reads userinfo with the access token as a Bearer credential. On HTTP 200 it passes the
     * claims and token to loginFromIdentity, which logs out first and then takes the login token
     * from the token payload. The signal is null for the password flow. Once cancelled, the
     * callback is never invoked.
     */
    private void finishOIDCLogin(final AuthorizationServiceConfiguration serviceConfig, final String accessToken, final CancellationSignal cancellationSignal, final CallbackUI callback) {
        doWork(() -> {
            if (cancellationSignal != null && cancellationSignal.isCanceled())
                return;

            try {
                final Configuration config = Configuration.Companion.getInstance(BibleApplication.getContext());
                final HttpURLConnection connection = createOIDCNetworkRequest(serviceConfig.discoveryDoc.getUserinfoEndpoint().toString(), "GET", config.getConnectionBuilder());
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                connection.setDoInput(true);

                final int code = connection.getResponseCode();
                if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                    connection.disconnect();
                    return;
                }

                if (code == HttpURLConnection.HTTP_OK) {
                    final InputStream is = connection.getInputStream();
                    final String response = IOUtils.toString(is);
                    final JSONObject jsonUserInfo = new JSONObject(response);

                    is.close();

                    // A third cancellation check, because reading and parsing the body takes time
                    // after the status check.
                    if (cancellationSignal == null || !cancellationSignal.isCanceled()) {
                        loginFromIdentity(jsonUserInfo, accessToken, callback);
                    }
                } else {
                    final InputStream is = connection.getErrorStream();
                    final String strError = IOUtils.toString(is);
                    is.close();

                    handleCallbackError(callback, -1, strError);
                }

                connection.disconnect();
            } catch (Exception e) {
                handleCallbackError(callback, -1, e.getMessage());
            }
        });
    }

    /**
     * Does nothing when no flow has started. The field is not cleared, and cancelling an
     * already-cancelled signal again has no effect.
     */
    public void cancelDeviceFlowLogin() {
        if (_oidcDeviceLoginFlowCancellationSignal != null)
            _oidcDeviceLoginFlowCancellationSignal.cancel();
    }

    /**
     * Opens the connection through the OIDC configuration's ConnectionBuilder, the same one given
     * to AppAuth, and asks for JSON. Callers set the body, content type and auth headers. Nothing
     * is sent until the status code is read.
     */
    private HttpURLConnection createOIDCNetworkRequest(final String strUrl, final String strMethod, final ConnectionBuilder connectionBuilder) throws IOException {

        HttpURLConnection urlConnection = connectionBuilder.openConnection(Uri.parse(strUrl));
        urlConnection.setRequestMethod(strMethod);
        urlConnection.setRequestProperty("Accept", "application/json");

        return urlConnection;
    }

    @SafeVarargs
    private String getOIDCPostBodyParameters(final Map.Entry<String,String>... additionalParms) {
        // Builds a form-encoded body that always starts with client_id, client_secret, scope and
        // description, followed by any extras in argument order. Values are URL-encoded, but keys
        // are not. For example, the extra ("device_code", "ab c") appends "&device_code=ab+c".
        String strParams = "";
        Configuration config = Configuration.Companion.getInstance(BibleApplication.getContext());
        try {
            strParams = "client_id=" + URLEncoder.encode(config.getClientId(), "UTF-8") +
                        "&client_secret=" + URLEncoder.encode(config.getClientSecret(), "UTF-8") +
                        "&scope=" + URLEncoder.encode(config.getScope(), "UTF-8") +
                        "&description=" + URLEncoder.encode(DeviceUtils.getModel(), "UTF-8");

            for (Map.Entry<String,String> entry : additionalParms) {
                strParams += ("&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ignored) {
            // UTF-8 support is required on every Java platform, so this fallback to an empty body
            // does not happen in practice.
            strParams = "";
        }

        return strParams;
    }

    /**
     * Fire-and-forget with no callback: it does nothing when logged out or offline, and it only
     * logs a server error.
     */
    public void updateAppAccess() {
        if (isLoggedIn() && NetworkUtils.isConnected()) {

            doWork(() -> {
                JSONObject params = getDefaultParameters();
                ServiceResponse response = sendPOSTRequestToServer("UpdateAppAccess", params);

                if (response != null) {
                    if (response.isError()) {
                        getLogger().error("UpdateAppAccess error: " + response.errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Needs no login. promoCode and OrganizationID are sent only when non-null. On success, the
     * client id and profile fields are saved and the organization is applied, but no login token
     * is stored. The callback receives the localized account-created message in the user's
     * preferred locale.
     */
    public void createAccount(final String emailAddress, final String password, final String userName, final String firstName, final String lastName, final String promoCode, final String orgID, final CallbackWithResult<String> callback) {

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                final JSONObject params = getDefaultParameters();

                try {
                    params.put("EmailAddress", emailAddress);
                    params.put("Password", password);
                    params.put("UserName", userName);
                    params.put("FirstName", firstName);
                    params.put("LastName", lastName);
                    if (promoCode != null)
                        params.put("promoCode", promoCode);
                    if (orgID != null)
                        params.put("OrganizationID", orgID);
                } catch (JSONException e) {
                    // A failure while building params is only logged. The request is still sent
                    // with whichever fields were added before it.
                    getLogger().error("createAccount : error building params", e);
                }

                ServiceResponse response = sendPOSTRequestToServer("CreateAccount", params);

                if (response != null) {
                    if (!response.isError()) {
                        String clientID = response.data.optString("clientID");

                        getUserSession().setClientID(clientID);
                        getUserSession().setLastName(lastName);
                        getUserSession().setFirstName(firstName);
                        getUserSession().setUserName(userName);
                        getUserSession().setEmailAddress(emailAddress);
                        getUserSession().save();

                        updateOrganization(response.data);

                        String strStatus = LanguageUtils.getLocalizedString(BibleApplication.getContext(), R.string.account_created_you_may_login_msg, UserSettings.getPreferredLocale());
                        handleCallbackWithResult(callback, strStatus);
                    } else {

                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "createAccount");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * checkLogin throws synchronously, before the connectivity check. Local profile fields change
     * only after the server accepts the update, so the session never runs ahead of the server.
     */
    public void updateAccount(final String emailAddress, final String userName, final String firstName, final String lastName, final Callback callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                JSONObject params = getDefaultParameters();

                try {
                    params.put("EmailAddress", emailAddress);
                    params.put("UserName", userName);
                    params.put("FirstName", firstName);
                    params.put("LastName", lastName);
                } catch (JSONException e) {
                    getLogger().error("updateAccount : error building params", e);
                }

                ServiceResponse response = sendPOSTRequestToServer("UpdateAccountSettings", params);

                if (response != null) {
                    if (!response.isError()) {
                        getUserSession().setLastName(lastName);
                        getUserSession().setFirstName(firstName);
                        getUserSession().setUserName(userName);
                        getUserSession().setEmailAddress(emailAddress);
                        getUserSession().save();

                        handleCallback(callback);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "updateAccount");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Needs no login. The result is the server's "Status" text, which is "" if absent.
     */
    public void forgotPassword(final String emailAddress, final CallbackWithResult<String> callback) {

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                JSONObject params = getDefaultParameters();

                try {
                    params.put("EmailAddress", emailAddress);
                } catch (JSONException e) {
                    getLogger().error("forgotPassword : error building params", e);
                }

                ServiceResponse response = sendPOSTRequestToServer("ForgotPassword", params);

                if (response != null) {
                    if (!response.isError()) {
                        String strStatus = response.data.optString("Status");
                        handleCallbackWithResult(callback, strStatus);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "forgotPassword");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Throws when logged out. The account email comes from the session, not from the caller, and
     * neither password is kept locally.
     */
    public void changePassword(final String oldPassword, final String newPassword, final CallbackWithResult<String> callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                final JSONObject params = getDefaultParameters();

                try {
                    params.put("EmailAddress", getUserSession().getEmailAddress());
                    params.put("Password", oldPassword);
                    params.put("NewPassword", newPassword);
                } catch (JSONException e) {
                    getLogger().error("changePassword : error building params", e);
                }

                ServiceResponse response = sendPOSTRequestToServer("ChangePassword", params);

                if (response != null) {
                    if (!response.isError()) {
                        String strStatus = response.data.optString("Status");
                        handleCallbackWithResult(callback, strStatus);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "changePassword");
        }
        else {
            handleCallbackError(callback, 1000,  BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Same shape as forgotPassword: no login needed, and the result is the server's "Status" text.
     */
    public void resendAccountConfirmation(final String emailAddress, final CallbackWithResult<String> callback) {

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                JSONObject params = getDefaultParameters();

                try {
                    params.put("EmailAddress", emailAddress);
                } catch (JSONException e) {
                    getLogger().error("resendAccountConfirmation : error building params", e);
                }

                ServiceResponse response = sendPOSTRequestToServer("ResendAccountConfirmation", params);

                if (response != null) {
                    if (!response.isError()) {
                        String strStatus = response.data.optString("Status");
                        handleCallbackWithResult(callback, strStatus);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "resendAccountConfirmation");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Online and logged in, the server records the rental start and returns rentalStartedMS, which
     * is saved locally and passed to the callback. A null or empty sku reports -99. Offline or
     * logged out, the current device time is recorded locally instead and no callback is made.
     */
    public void rentalStarted(final String sku, final CallbackWithResult<Long> callback) {

        if (NetworkUtils.isConnected() && isLoggedIn()) {

            doWork(() -> {
                if ((sku != null) && (sku.length() > 0)) {
                    ServiceResponse response = sendPOSTRequestToServer(String.format("RentalStarted/%s/%s?app=%s&sku=%s", getUserSession().getClientID(), getUserSession().getLoginToken(), getAppLoginServerID(), sku), null);

                    if (response != null) {
                        if (!response.isError()) {
                            try {
                                long rentalTimeMS = response.data.getLong("rentalStartedMS");
                                _updateItemRentalStart(sku, rentalTimeMS);
                                handleCallbackWithResult(callback, rentalTimeMS);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            handleCallbackError(callback, response.errorCode, response.errorMessage);
                        }
                    }
                }
                else {
                    handleCallbackError(callback, -99, "missing rental item id");
                }
            });
        }
        else {
            _updateItemRentalStart(sku, System.currentTimeMillis());
        }
    }

    /**
     * Overwrites the start time only when the item has none (0), or when its rental date is later
     * than the stored start, meaning it was rented again. Example: rentalDate 2000 with started
     * 1000 is replaced; rentalDate 500 with started 1000 keeps 1000. An unknown sku is ignored.
     */
    private void _updateItemRentalStart(final String sku, long timeMS) {
        Product item = BillingManager.manager().getItem(sku);

        if (item != null) {
            if ((item.getRentalStartedMS() == 0) || (item.getRentalDateMS() > item.getRentalStartedMS())) {
                item.setRentalStartedMS(timeMS);
                BillingManager.manager().savePurchaseInfo(item);
            }
        }
    }

    /**
     * Sends the store receipt along with subscription and expiry data. The four rental fields are
     * added only for rented items. Logged-in users hit RegisterAppItem; everyone else hits
     * RegisterPurchase. The result is null when the response lacks productItems, and non-object
     * array entries are skipped.
     */
    public void registerAppItem(final Product item, final String sku, final CallbackWithResult<List<RegisteredItem>> callback) {

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                final JSONObject params = getDefaultParameters();

                try {
                    params.put("Sku", sku);
                    params.put("Receipt", item.getReceipt());
                    params.put("isSubscription", item.isSubscription());
                    params.put("expirationMS", item.getExpirationMS());
                    params.put("rented", item.isRented());
                    if (item.isRented()) {
                        params.put("rentalDateMS", item.getRentalDateMS());
                        params.put("rentalStartedDateMS", item.getRentalStartedMS());
                        params.put("rentalPeriodDays", item.getRentalPeriodDays());
                        params.put("rentalWatchHours", item.getRentalWatchPeriodHours());
                    }
                    params.put("Store", BillingManager.manager().getStoreName());
                } catch (JSONException e) {
                    getLogger().error("registerAppItem : error building params", e);
                }

                ServiceResponse response;
                // The same params go to either endpoint; only the login state decides which one.
                if (isLoggedIn())
                    response = sendPOSTRequestToServer("RegisterAppItem", params);
                else
                    response = sendPOSTRequestToServer("RegisterPurchase", params);

                if (response != null) {
                    if (!response.isError()) {
                        List<RegisteredItem> riList = null;
                        JSONArray ri = response.data.optJSONArray("productItems");
                        if (ri != null) {
                            riList = new ArrayList<>();

                            for (int x = 0, nSize = ri.length(); x < nSize; ++x) {
                                JSONObject obj = ri.optJSONObject(x);
                                if (obj != null) {
                                    RegisteredItem ri2 = new RegisteredItem();
                                    ri2.sku = obj.optString("sku");
                                    ri2.downloadToken = obj.optString("downloadToken");
                                    ri2.receipt = obj.optString("receipt");
                                    ri2.rented = obj.optBoolean("rented");
                                    ri2.rentedDateMS = obj.optLong("rentedDateMS");
                                    ri2.rentalExpiresMS = obj.optLong("rentalExpiresMS");
                                    ri2.rentalStartedMS = obj.optLong("rentalStartedMS");
                                    ri2.rentalPeriodDays = obj.optLong("rentalPeriodDays");
                                    ri2.rentalWatchHours = obj.optLong("rentalWatchHours");
                                    riList.add(ri2);
                                }
                            }
                        }

                        handleCallbackWithResult(callback, riList);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "registerAppItem");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Offline, this fails with 1000. The request sends the app id and the normalized
     * default-locale language tag. A success without an "appInfo" object is reported as -1, and a
     * null response as -1 "Unknown Error".
     */
    public void getApplicationInfo(final CallbackWithResult<ApplicationInfo> callback) {
        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                final String strCommand = String.format("getapplicationinfo?a=%s&l=%s", NetworkHelper.urlParameterEncoder(getAppLoginServerID()), LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
                ServiceResponse response = sendGETRequestToServer(strCommand);

                if (response != null) {
                    if (!response.isError()) {
                        final JSONObject jsonAppInfo = response.data.optJSONObject("appInfo");

                        if (jsonAppInfo != null) {
                            ApplicationInfo appInfo = new ApplicationInfo();
                            appInfo.appID = jsonAppInfo.optString("appID");
                            appInfo.name = jsonAppInfo.optString("name");
                            appInfo.privacyStatement = jsonAppInfo.optString("privacyStatement");
                            appInfo.website = jsonAppInfo.optString("website");
                            appInfo.supportEmail = jsonAppInfo.optString("supportEmail");

                            appInfo.emailOptions = EmailOption.getEmailOptionsFromJSONArray(jsonAppInfo.optJSONArray("emailOptions"));

                            handleCallbackWithResult(callback, appInfo);
                        }
                        else {
                            handleCallbackError(callback, -1, "");
                        }
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "Unknown Error");
                }
            }, "getApplicationInfo");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Lists products registered to this device, with only sku, download token and receipt filled
     * in. The callback gets the list first, and then listeners get the same list, which is null
     * when "deviceProducts" was absent.
     */
    public void getRegisteredDeviceAppItems(final CallbackWithResult<List<RegisteredItem>> callback) {
        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                final String strCommand = String.format("getdeviceproducts?d=%s&a=%s", getDeviceId(), getAppLoginServerID());
                ServiceResponse response = sendGETRequestToServer(strCommand);

                if (response != null) {
                    if (!response.isError()) {
                        List<RegisteredItem> riList = null;
                        JSONArray ri = response.data.optJSONArray("deviceProducts");

                        if (ri != null) {
                            riList = new ArrayList<>();

                            for (int x = 0, nSize = ri.length(); x < nSize; ++x) {
                                JSONObject obj = ri.optJSONObject(x);
                                if (obj != null) {
                                    RegisteredItem ri2 = new RegisteredItem();
                                    ri2.sku = obj.optString("sku");
                                    ri2.downloadToken = obj.optString("downloadToken");
                                    ri2.receipt = obj.optString("receipt");
                                    riList.add(ri2);
                                }
                            }
                        }

                        handleCallbackWithResult(callback, riList);

                        ((LoginStatusNotifier)getNotifier()).notifyDeviceItemsRegistered(riList);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "getRegisteredDeviceAppItems");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Logged-in variant of the device list, also filling expiry and rental fields. redeemCode
     * calls it with a null callback, and the list then reaches listeners through
     * notifyItemsRegistered.
     */
    public void getRegisteredAppItems(final CallbackWithResult<List<RegisteredItem>> callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                ServiceResponse response = sendPOSTRequestToServer("RegisteredAppItems", getDefaultParameters());

                if (response != null) {
                    if (!response.isError()) {
                        List<RegisteredItem> riList = null;
                        JSONArray ri = response.data.optJSONArray("productItems");

                        if (ri != null) {
                            riList = new ArrayList<>();

                            for (int x = 0, nSize = ri.length(); x < nSize; ++x) {
                                JSONObject obj = ri.optJSONObject(x);
                                if (obj != null) {
                                    RegisteredItem ri2 = new RegisteredItem();
                                    ri2.sku = obj.optString("sku");
                                    ri2.downloadToken = obj.optString("downloadToken");
                                    ri2.receipt = obj.optString("receipt");
                                    ri2.expirationMS = obj.optLong("expirationMS");
                                    ri2.rented = obj.optBoolean("rented");
                                    ri2.rentedDateMS = obj.optLong("rentedDateMS");
                                    ri2.rentalExpiresMS = obj.optLong("rentalExpiresMS");
                                    ri2.rentalStartedMS = obj.optLong("rentalStartedMS");
                                    ri2.rentalPeriodDays = obj.optLong("rentalPeriodDays");
                                    ri2.rentalWatchHours = obj.optLong("rentalWatchHours");
                                    riList.add(ri2);
                                }
                            }
                        }

                        handleCallbackWithResult(callback, riList);

                        ((LoginStatusNotifier)getNotifier()).notifyItemsRegistered(riList);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "getRegisteredAppItems");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Throws when logged out. The fetched options are cached in the session before the callback
     * runs.
     */
    public void getUserEmailOptions(final CallbackWithResult<List<EmailOption>> callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                ServiceResponse response = sendPOSTRequestToServer("GetEmailOptions", getDefaultParameters());

                if (response != null) {
                    if (!response.isError()) {

                        List<EmailOption> emailOptions = EmailOption.getEmailOptionsFromJSONArray(response.data.optJSONArray("emailOptions"));
                        getUserSession().setEmailOptions(emailOptions);
                        handleCallbackWithResult(callback, emailOptions);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "getUserEmailOptions");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Throws when logged out. The session is updated at the start of the task, before the server
     * replies, so the local options stay changed even if the server rejects them. A null list is
     * sent as an empty EmailOptions array.
     */
    public void setEmailOptions(final List<EmailOption> emailOptions, final Callback callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                getUserSession().setEmailOptions(emailOptions);

                final JSONObject params = getDefaultParameters();

                try {
                    JSONArray optionsArray = new JSONArray();
                    if (emailOptions != null) {
                        for (EmailOption emailOption : emailOptions) {
                            JSONObject option = new JSONObject();
                            option.put("id", emailOption.id);
                            option.put("option", emailOption.option);
                            option.put("description", emailOption.description);
                            option.put("enabled", emailOption.enabled);
                            option.put("type", emailOption.type);
                            option.put("defaultSetting", emailOption.defaultSetting);
                            optionsArray.put(option);
                        }
                    }

                    params.put("EmailOptions", optionsArray);
                } catch (JSONException e) {
                    getLogger().error("setEmailOptions building params", e);
                }

                ServiceResponse response = sendPOSTRequestToServer("SetEmailOptions", params);

                if (response != null) {
                    if (!response.isError()) {
                        handleCallback(callback);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            });
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Throws when logged out. The result is updateOrganization's return value: true when the
     * server's organization id or timestamp differs from the stored one, or when the response
     * carries no organization, which resets to the default.
     */
    public void registerOrganization(final String organizationID, final CallbackWithResult<Boolean> callback) throws UserNotLoggedInException {
        checkLogin();

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                final JSONObject params = getDefaultParameters();

                try {
                    params.put("OrganizationID", organizationID);
                } catch (JSONException e) {
                    getLogger().error("registerOrganization : error building params", e);
                }

                BillingManager billingMgr = Managers.get(BillingManager.class);
                ServiceResponse response = sendPOSTRequestToServer(String.format("RegisterOrganization?p=%s&v=%s", billingMgr.getStoreName(), ORG_MENU_VERSION), params);

                if (response != null) {
                    if (!response.isError()) {
                        boolean bUpdated = updateOrganization(response.data);
                        handleCallbackWithResult(callback, bUpdated);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "registerOrganization");
        }
        else {
            handleCallbackError(callback, 1000,  BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Throws when logged out. checkForOrgUpdates calls it with a null callback and relies on
     * updateOrganization's notification.
     */
    public void getOrganization(final Callback callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                JSONObject params = getDefaultParameters();

                BillingManager billingMgr = Managers.get(BillingManager.class);
                ServiceResponse response = sendPOSTRequestToServer(String.format("GetOrganization?p=%s&v=%s", billingMgr.getStoreName(), ORG_MENU_VERSION), params);

                if (response != null) {
                    if (!response.isError()) {
                        updateOrganization(response.data);
                        handleCallback(callback);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "getOrganization");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * The default menu check runs whether or not anyone is logged in. The user's organization
     * check then throws when logged out, and that exception is swallowed, so only the default part
     * runs. The two requests are queued independently.
     */
    public void checkForOrgUpdates() {
        checkForUpdatedDefaultMenu(null);
        try {
            getOrganization(null);
        } catch (UserNotLoggedInException ignored) {
        }
    }

    /**
     * Resets OrganizationSettings to the default organization and notifies listeners. Unlike
     * updateOrganization's reset branch, it does not re-check the default menu.
     */
    public void revertToDefaultOrganization() {
        getLogger().info("Reverting to default organization");

        // revert to default organization
        OrganizationSettings.resetToDefaultOrg();
        getNotifier().notifyOrganizationUpdated();
    }

    // Returns true if the org was updated
    private boolean updateOrganization(JSONObject data) {
        // Starts true, so the reset branch below also reports an update. Outcomes: null data gives
        // false. A missing id or timestamp resets to the default and gives true. The same id and
        // timestamp give false. Anything else applies the new organization and gives true.
        boolean bUpdated = true;

        if (data == null)
            return false;

        String orgID = data.optString("OrganizationID");
        // Reads "OganizationTimestamp" when that key exists and "OrganizationTimestamp" otherwise.
        // If both are missing, the value is "".
        String timestamp = data.has("OganizationTimestamp") ? data.optString("OganizationTimestamp") : data.optString("OrganizationTimestamp");
        // A response without an organization id or timestamp means no assigned organization. The
        // settings fall back to the default organization, and the default menu is re-checked.
        if (orgID.isEmpty() || timestamp.isEmpty()) {
            OrganizationSettings.resetToDefaultOrg();
            getNotifier().notifyOrganizationUpdated();
            checkForUpdatedDefaultMenu(null);
        }
        else {
            String curOrgID = OrganizationSettings.getOrganizationID();
            String curTimestamp = OrganizationSettings.getOrganizationTimestamp();

            // Ids compare case-insensitively and timestamps exactly. Example: stored "ORG1"/"t1"
            // against the response "org1"/"t1" is unchanged; "org1"/"t2" is applied.
            if (!orgID.equalsIgnoreCase(curOrgID) || (orgID.equalsIgnoreCase(curOrgID) && !timestamp.equals(curTimestamp))) {
                String orgName = data.optString("OrganizationName");
                String orgDescription = data.optString("OrganizationDescription");
                String orgSmallImage = data.optString("OrganizationSmallImageUrl");
                String strDefaultBook = data.optString("OrganizationDefaultBook");
                if (strDefaultBook.isEmpty()) strDefaultBook = "";
                String strPreviousDefaultBook = OrganizationSettings.getOrganizationDefaultBook();
                if (strPreviousDefaultBook == null) strPreviousDefaultBook = "";
                OrganizationSettings.setOrganizationDefaultBook(strDefaultBook);
                // The default-book comparison ignores case, so changing only letter case does not
                // set the flag. The flag is written into the caller's response object itself.
                if (strPreviousDefaultBook.compareToIgnoreCase(strDefaultBook) != 0) {
                    // flag the changed default book in the json
                    try {
                        data.put("forceJumpToDefault", true);
                    } catch (JSONException e) {
                        getLogger().error("updateOrganization setting forceJumpToDefault", e);
                    }
                }

                getLogger().info("Replacing registered organization - " + curOrgID + " with " + orgID);

                OrganizationSettings.setOrganizationID(orgID);
                OrganizationSettings.setOrganizationName(orgName);
                OrganizationSettings.setOrganizationDescription(orgDescription);
                OrganizationSettings.setOrganizationSmallUrlImage(orgSmallImage);
                OrganizationSettings.setOrganizationTimestamp(timestamp);

                // Clears the menu, menu image, playlist and policy link first, so assets the new
                // organization lacks do not carry over from the previous one. The policy link is
                // then set from privacyUrl, or "" if it is missing.
                OrganizationSettings.setOrganizationDynamicMenu(null);
                OrganizationSettings.setOrganizationDynamicMenuImage(null);
                OrganizationSettings.setOrganizationPlaylistLink(null);
                OrganizationSettings.setOrganizationPolicyLink(null);

                OrganizationSettings.setOrganizationPolicyLink(data.optString("privacyUrl", ""));

                // OrganizationAssets holds a JSON array as a string. If the whole string fails to
                // parse, every asset stays cleared. A malformed entry is skipped on its own. Types
                // match case-insensitively, unknown types are ignored, and a repeated type keeps
                // its last value.
                String strOrgAssets = data.optString("OrganizationAssets");
                if (!strOrgAssets.isEmpty()) {
                    try {
                        JSONArray assets = new JSONArray(strOrgAssets);
                        for (int idxAsset = 0, nMaxAssets = assets.length(); idxAsset < nMaxAssets; ++idxAsset) {
                            try {
                                final JSONObject asset = assets.getJSONObject(idxAsset);
                                final String strAssetType = asset.getString("type");
                                if (strAssetType.equalsIgnoreCase("dynamicMenu")) {
                                    OrganizationSettings.setOrganizationDynamicMenu(asset.getString("asset"));
                                }
                                else if (strAssetType.equalsIgnoreCase("menuImage")) {
                                    OrganizationSettings.setOrganizationDynamicMenuImage(asset.getString("asset"));
                                }
                                else if (strAssetType.equalsIgnoreCase("playlists")) {
                                    OrganizationSettings.setOrganizationPlaylistLink(asset.getString("asset"));
                                }
                            }
                            catch (JSONException ignored) {
                            }
                        }
                    }
                    catch (JSONException ignored) {
                    }
                }

                // Runs after all settings are written, so the menu reload reads the new
                // organization. Listeners are notified last.
                FSImageCache.removeAllCachedImages();
                OrganizationSettings.loadMenu();

                getNotifier().notifyOrganizationUpdated();
            }
            else {
                getLogger().info("Organization registered: " + orgID);
                // Same id and timestamp: nothing is written and the caller receives false.
                bUpdated = false;
            }
        }

        return bUpdated;
    }

    /**
     * Fetches the "default" organization's details. Only when the default timestamp differs
     * (ignoring case) are its assets fetched and stored with its name, description and image. The
     * callback result is true only in that case; offline it is error 1000.
     */
    public void checkForUpdatedDefaultMenu(final CallbackWithResult<Boolean> callback) {
        if (NetworkUtils.isConnected()) {

            doWork(() -> getOrganizationDetails("default", new CallbackWithResult<JSONObject>() {
                @Override
                public void onSuccess(final JSONObject detail) {

                    Boolean bUpdated = false;

                    // A response without "orgDetail" counts as no update.
                    if (detail != null) {
                        String strTimestamp = detail.optString("timestamp");
                        if (!strTimestamp.equalsIgnoreCase(OrganizationSettings.getOrganizationDefaultTimestamp())) {

                            // Queues a second server call. The result is reported from inside its
                            // callback, so the outer onSuccess returns before the update finishes.
                            getOrganizationAssets("default", new CallbackWithResult<JSONArray>() {
                                @Override
                                public void onSuccess(JSONArray assets) {

                                    for (int idxAsset = 0, nMaxAssets = assets.length(); idxAsset < nMaxAssets; ++idxAsset) {
                                        try {
                                            final JSONObject asset = assets.getJSONObject(idxAsset);
                                            final String strAssetType = asset.getString("type");
                                            if (strAssetType.equalsIgnoreCase("dynamicMenu")) {
                                                OrganizationSettings.setOrganizationDefaultDynamicMenu(asset.getString("asset"));
                                            } else if (strAssetType.equalsIgnoreCase("menuImage")) {
                                                OrganizationSettings.setOrganizationDefaultDynamicMenuImageUrl(asset.getString("asset"));
                                            } else if (strAssetType.equalsIgnoreCase("playlists")) {
                                                OrganizationSettings.setOrganizationDefaultPlaylistUrl(asset.getString("asset"));
                                            }
                                        } catch (JSONException e) {
                                            getLogger().error("checkForUpdatedDefaultMenu", e);
                                        }
                                    }

                                    // Read from the outer details result, not from the assets
                                    // call.
                                    final String strName = detail.optString("name");
                                    final String strDescription = detail.optString("description");
                                    final String strSmallImage = detail.optString("smallImageUrl");

                                    OrganizationSettings.setOrganizationDefaultName(strName);
                                    OrganizationSettings.setOrganizationDefaultDescription(strDescription);
                                    OrganizationSettings.setOrganizationDefaultSmallImageUrl(strSmallImage);
                                    // Written last, so an interruption before this point leaves
                                    // the old timestamp and the next check fetches everything
                                    // again.
                                    OrganizationSettings.setOrganizationDefaultTimestamp(strTimestamp);

                                    // if the current org is actually set to the default, then we need to reload the menu and let them know
                                    if ((OrganizationSettings.getOrganizationID() != null) && (OrganizationSettings.getOrganizationID().equalsIgnoreCase("default"))) {
                                        // The stored default values are always refreshed, but the
                                        // live menu reloads only when the user is currently on the
                                        // default organization.
                                        OrganizationSettings.loadMenu();
                                        ((LoginStatusNotifier)getNotifier()).notifyOrganizationUpdated();
                                    }

                                    handleCallbackWithResult(callback, true);
                                }

                                @Override
                                public void onError(int nErrorCode, String strMessage) {
                                    handleCallbackError(callback, nErrorCode, strMessage);
                                }
                            });
                        } else {
                            handleCallbackWithResult(callback, bUpdated);
                        }
                    } else {
                        handleCallbackWithResult(callback, bUpdated);
                    }
                }

                @Override
                public void onError(int nErrorCode, String strMessage) {
                    handleCallbackError(callback, nErrorCode, strMessage);
                }
            }), "checkForUpdatedDefaultMenu");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Asks the organization server for an organization's asset list, tagged with app id, client
     * id, language, store name and menu version. The result is null when "assetlist" is absent.
     */
    public void getOrganizationAssets(final String strOrgID, final CallbackWithResult<JSONArray> callback) {

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                BillingManager billingMgr = Managers.get(BillingManager.class);
                final String params = String.format("GetOrgAssets?a=%s&c=%s&u=%s&l=%s&p=%s&v=%s", getAppLoginServerID(), strOrgID, getUserSession().getClientID(), LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()), billingMgr.getStoreName(), ORG_MENU_VERSION);
                ServiceResponse response = sendGETRequestToOrgServer(params);

                if (response != null) {
                    if (!response.isError()) {
                        // The array holds objects with "type" and "asset" fields, as read by
                        // checkForUpdatedDefaultMenu.
                        handleCallbackWithResult(callback, response.data.optJSONArray("assetlist"));
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "getOrganizationAssets");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Same request shape as getOrganizationAssets, but it returns the "orgDetail" object, or null
     * when that is absent.
     */
    public void getOrganizationDetails(final String strOrgID, final CallbackWithResult<JSONObject> callback) {

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                BillingManager billingMgr = Managers.get(BillingManager.class);
                // Unlike the neighbouring methods, this one tolerates a missing BillingManager and
                // sends an empty store name.
                final String strStoreName = billingMgr != null ? billingMgr.getStoreName() : "";
                final String params = String.format("getorgdetails?a=%s&c=%s&u=%s&l=%s&p=%s&v=%s", getAppLoginServerID(), strOrgID, getUserSession().getClientID(), LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()), strStoreName, ORG_MENU_VERSION);
                ServiceResponse response = sendGETRequestToOrgServer(params);

                if (response != null) {
                    if (!response.isError()) {
                        handleCallbackWithResult(callback, response.data.optJSONObject("orgDetail"));
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "getOrganizationDetails");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Owning the "show_unpublished" product switches the organization list, content list and
     * subscription list requests to their unpublished flag.
     */
    private boolean isShowUnpublishedContent() {
        return BillingManager.manager().isOwned("show_unpublished");
    }

    /**
     * The filter is URL-encoded, and the current organization id is sent as c. The result is the
     * "orglist" array, or null when that is absent.
     */
    public void getOrganizationList(final String strFilter, final CallbackWithResult<JSONArray> callback) {

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                BillingManager billingMgr = Managers.get(BillingManager.class);
                final String strStoreName = billingMgr.getStoreName();
                final String params = String.format("GetOrgList?f=%s&c=%s&a=%s&l=%s&d=%s&p=%s&v=%s", URLEncodeItem(strFilter), OrganizationSettings.getOrganizationID(), getAppLoginServerID(), LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()), isShowUnpublishedContent() ? "showunpublished" : "production", strStoreName, ORG_MENU_VERSION);
                ServiceResponse response = sendGETRequestToOrgServer(params);

                if (response != null) {
                    if (!response.isError()) {
                        handleCallbackWithResult(callback, response.data.optJSONArray("orglist"));
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "getOrganizationList");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Throws when logged out. If the code assigns an organization, the response is applied through
     * updateOrganization. The callback gets "productItems", which may be null. Afterwards the
     * registered item list is refreshed with a null callback, and its results reach listeners
     * through the notifier.
     */
    public void redeemCode(final String code, final CallbackWithResult<JSONArray> callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                JSONObject params = getDefaultParameters();

                try {
                    params.put("Receipt", code);
                } catch (JSONException ignored) {
                }

                ServiceResponse response = sendPOSTRequestToServer("RedeemCode", params);

                if (response != null) {
                    if (!response.isError()) {
                        // an organization is returned if this code assigns the user to an organization
                        String orgID = response.data.optString("OrganizationID");
                        if (!orgID.isEmpty()) {
                            updateOrganization(response.data);
                        }

                        String codeType = response.data.optString("codeType");
                        getLogger().info("Code redeemed: " + codeType);
                        handleCallbackWithResult(callback, response.data.optJSONArray("productItems"));

                        try {
                            getRegisteredAppItems(null);
                        } catch (UserNotLoggedInException e) {
                            // ignored
                        }
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "redeemCode");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Throws when logged out. The callback receives the original item paired with the local path,
     * which is null when the download failed.
     */
    public void getUserFileAsync(final UserContentItem file, final CallbackWithResult<Pair<UserContentItem, String>> callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                try {
                    String fileName = getUserFile(file);
                    handleCallbackWithResult(callback, new Pair<>(file, fileName));
                } catch (UserNotLoggedInException ignored) {
                }
            }, "getUserFileAsync");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Blocking download, meant for a worker such as the one in getUserFileAsync. A non-empty url
     * is downloaded directly; otherwise the file comes from the GetUserFile service with the
     * default parameters. Returns null when offline or when the service call throws.
     */
    public String getUserFile(final UserContentItem file) throws UserNotLoggedInException {

        checkLogin();
        String fileLocalName = null;

        if (NetworkUtils.isConnected()) {
            if (!file.url.isEmpty()) {
                fileLocalName = NetworkHelper.downloadFile(file.url);
            }
            else {
                JSONObject params = getDefaultParameters();

                try {
                    fileLocalName = NetworkHelper.getUserFileFromServer("GetUserFile", params, file);
                } catch (Exception e) {
                    getLogger().error("error getting user file", e);
                }
            }
        }

        return fileLocalName;
    }

    /**
     * Blocking. It posts the item to PutUserContentItemEx and returns the server's copy built from
     * "userItem". Returns null when offline, on any server error, or when parsing fails.
     */
    public UserContentItem updateUserContent(final UserContentItem item) throws UserNotLoggedInException {

        checkLogin();

        UserContentItem updatedItem = null;

        if (NetworkUtils.isConnected()) {
            ServiceResponse response = sendUserContentToServer("PutUserContentItemEx", getDefaultParameters(), item);

            if (response != null) {
                if (!response.isError()) {
                    try {
                        JSONObject jsonObject = response.data.optJSONObject("userItem");
                        updatedItem = UserContentItem.getUserContentItemFromJSONObject(jsonObject);
                    }
                    catch (Exception ex) {
                        getLogger().error("Sync error updating content", ex);
                    }
                }
            }
        }

        return updatedItem;
    }

    /**
     * Asynchronous wrapper: any null from updateUserContent (offline, server error or parse
     * failure) is reported as -1 with an empty message.
     */
    public void updateUserContentAsync(final UserContentItem itemToUpdate, final CallbackWithResult<UserContentItem> callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {
            doWork(() -> {

                UserContentItem item = null;
                try {
                    item = updateUserContent(itemToUpdate);
                } catch (UserNotLoggedInException ignored) {
                }

                if (item != null) {
                    handleCallbackWithResult(callback, item);
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "updateUserContentAsync");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Pages through the list by offset. The first request uses o=0, and each reply's
     * moreContentOffset picks the next page until it is 0 or missing. For example, replies of 50
     * and then 0 mean two requests. Any error drops the pages already collected and reports only
     * the error.
     */
    public void getUserContentList(final CallbackWithResult<List<UserContentItem>> callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {
            doWork(() -> {

                List<UserContentItem> contentList = new ArrayList<>();
                int moreContentOffset = 0;

                do {
                    // Locale.US keeps %d in plain ASCII digits whatever the device locale is.
                    ServiceResponse response = sendGETRequestToServer(String.format(Locale.US, "GetUserContentList/%s?o=%d", getUserSession().getLoginToken(), moreContentOffset));

                    if (response != null) {
                        if (!response.isError()) {
                            contentList.addAll(UserContentItem.JSONArrayToUserContentList(response.data.optJSONArray("userItems")));
                            moreContentOffset = response.data.optInt("moreContentOffset", 0);
                        }
                        else {
                            handleCallbackError(callback, response.errorCode, response.errorMessage);
                            return;
                        }
                    }
                    else {
                        handleCallbackError(callback, -1, "");
                        return;
                    }
                } while (moreContentOffset > 0);

                handleCallbackWithResult(callback, contentList);
            }, "getUserContentList");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Blocking, single request. It returns the items, the server's timestamp to resume from, and
     * whether more data remains. Offline or on an error, it returns an empty list, the caller's
     * own timestamp and false. A successful reply without "serverTimestamp" yields "".
     */
    public Triple<List<UserContentItem>, String, Boolean> getUserContentByType(final String serverItemType, final String serverTimestamp) {

        boolean bMoreData = false;
        String strLastTimestamp = serverTimestamp;
        List<UserContentItem> items = new ArrayList<>();

        if (NetworkUtils.isConnected()) {
            final String strCommand = String.format("GetUserContentForType/%s/%s?t=%s", getUserSession().getLoginToken(), NetworkHelper.URLEncodeItem(serverItemType), NetworkHelper.URLEncodeItem(serverTimestamp));
            ServiceResponse response = sendGETRequestToServer(strCommand);
            if (response != null) {
                if (!response.isError()) {
                    items.addAll(UserContentItem.JSONArrayToUserContentList(response.data.optJSONArray("userItems")));
                    bMoreData = response.data.optBoolean("moreData");
                    strLastTimestamp = response.data.optString("serverTimestamp");
                }
            }
        }

        return new Triple<>(items, strLastTimestamp, bMoreData);
    }

    /*
     * App Content
     */

    public <T extends AppContentItem> void getAppContentItemAsync(final String contentID, final CallbackWithProgressAndResult<T> callback) {

        // Two steps in one task: look up the item's metadata, then download it with
        // getAppContentItem, which reports progress and the result to the same callback.
        if (NetworkUtils.isConnected()) {
            doWork(() -> getAppContentItemInfo(contentID, new CallbackWithResult<T>() {
                @Override
                public void onSuccess(T appContentItem) {
                    getAppContentItem(appContentItem, callback);
                }

                @Override
                public void onError(int nErrorCode, String strErrorMessage) {
                    handleCallbackError(callback, nErrorCode, strErrorMessage);
                }
            }), "getAppContentItem", true);
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    // this method expects to be running on a background thread
    public <T extends AppContentItem> String getAppContentItem(final T appContentItem, final CallbackWithProgressAndResult<T> callback) {

        // Blocking. Needs strictly more free space than the item's download-and-work size, then
        // opens either its direct URL or the server content call. The content is streamed in 64
        // KiB chunks to a cache file, and the callback receives the item with its local path set.
        // Codes 2 and 3 mean the content could not be obtained, 6 an I/O failure, 10 low storage,
        // and 1000 offline.
        String fullPath = null;

        if (NetworkUtils.isConnected()) {
            long freeSpace = appContentItem.getRequiredDownloadAndWorkSize();

            // Strict comparison: free space exactly equal to the required size is refused.
            if (Managers.get(StorageManager.class).getAvailableSpace() > freeSpace) {

                HttpURLConnection connection;
                try {
                    if (!appContentItem.getUrl().isEmpty()) {
                        connection = NetworkHelper.createGETConnection(appContentItem.getUrl());
                    }
                    else {
                        connection = NetworkHelper.getAppContentFromServer(appContentItem.getId(), "");
                    }
                } catch (NetworkHelper.ContentNotAvailableException | IOException e) {
                    handleCallbackError(callback, 2, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
                    return null;
                }

                if (connection == null) {
                    handleCallbackError(callback, 3, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
                    return null;
                }

                try {
                    handleCallbackProgressStart(callback, appContentItem);

                    // local file

                    File zipFile;
                    // A server filename names the cached file. resolveCacheFile rejects any name
                    // that would land outside the cache directory, and that case reports code 2.
                    // Without a filename, a uniquely named temp file is created in the cache
                    // directory.
                    if (appContentItem.getServerFilename() != null && appContentItem.getServerFilename().length() > 0) {
                        zipFile = resolveCacheFile(Managers.get(StorageManager.class).getCachePath(), appContentItem.getServerFilename());
                        if (zipFile == null) {
                            handleCallbackError(callback, 2, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
                            return null;
                        }
                    }
                    else {
                        zipFile = File.createTempFile("appcontent", ".tmp", new File(Managers.get(StorageManager.class).getCachePath()));
                    }

                    // download

                    int contentSize = appContentItem.getSize();
                    // The read buffer matches the 64 KiB input buffer, so each read can take a
                    // full buffered chunk.
                    byte[] bytes = new byte[64 * 1024];

                    try (BufferedInputStream bis = new BufferedInputStream(connection.getInputStream(), 64 * 1024);
                         FileOutputStream fileOut = new FileOutputStream(zipFile);
                         BufferedOutputStream buffOut = new BufferedOutputStream(fileOut)) {

                        int total = 0;
                        int count;
                        while((count = bis.read(bytes)) >= 0) {
                            if (count > 0) {
                                buffOut.write(bytes, 0, count);
                                total += count;

                                // The percentage is the bytes so far over the item's declared size
                                // times 100. Example: 32768 of 131072 bytes gives 25.0. A declared
                                // size of 0 makes the float division give Infinity rather than
                                // throwing.
                                handleCallbackWithProgress(callback, appContentItem, (total / (float) contentSize) * 100);
                            }
                        }

                        // The descriptor comes from the file stream. The buffered data is flushed
                        // into it, and sync then forces it to storage before the file is reported
                        // as complete.
                        FileDescriptor fd = fileOut.getFD();

                        buffOut.flush();
                        fd.sync();
                        buffOut.close();
                    }

                    if (zipFile.exists()) {
                        fullPath = zipFile.getAbsolutePath();
                        appContentItem.setLocalFile(fullPath);
                        handleCallbackWithResult(callback, appContentItem);
                    }
                    else {
                        handleCallbackError(callback, 2, BibleApplication.getContext().getString(R.string.app_content_not_downloaded));
                    }
                } catch (IOException e) {
                    getLogger().error("error downloading app content", e);
                    handleCallbackError(callback, 6, e.getMessage());
                } finally {
                    // Runs after success and after an I/O failure alike. The early returns above
                    // come before this try, so a cache-path rejection returns without
                    // disconnecting.
                    connection.disconnect();
                }
            }
            else {
                handleCallbackError(callback, 10, BibleApplication.getContext().getString(R.string.not_enough_storage_space_to_download));
            }
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }

        return fullPath;
    }

    /**
     * Both paths are made canonical, and the file is accepted only if its path begins with the
     * cache directory plus a separator. Example: with cache /c, "a.zip" resolves to /c/a.zip and
     * is kept, while "../x" resolves to /x and returns null. The added separator also stops /c2/x
     * from matching /c.
     */
    private static File resolveCacheFile(final String cachePath, final String fileName) throws IOException {
        final File file = new File(cachePath, fileName);
        // Resolving "." inside the directory gives the directory's own canonical path, with any
        // symbolic links or relative parts expanded.
        final String basePath = new File(cachePath, ".").getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix) ? file : null;
    }

    /**
     * Lists app content of one type, or "all" when the type is null. The filter gets
     * ";showunpublished" when that product is owned, then ";language=<tag>". For example, "audio"
     * with tag en-US becomes "audio;language=en-US". Pages follow moreContentOffset like
     * getUserContentList. An empty or missing page on any request reports -2 "no content" and
     * delivers nothing.
     */
    public <T extends AppContentItem> void getAppContentList(final String itemType, final String filter, final CallbackWithResult<List<T>> callback) {

        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                List<T> items = new ArrayList<>();

                String sType = itemType == null ? "all" : itemType;
                String sFilter = filter == null ? "" : filter;
                sFilter += ((isShowUnpublishedContent() ? ";showunpublished" : "") + ";language=" + LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
                int moreContentOffset = 0;

                do {
                    ServiceResponse response = sendGETRequestToServer(String.format(Locale.US, "GetAppContentList/%s?t=%s&p=%s&f=%s&o=%d", getAppLoginServerID(), NetworkHelper.URLEncodeItem(sType), NetworkHelper.URLEncodeItem(BillingManager.manager().getStoreName()), NetworkHelper.URLEncodeItem(sFilter), moreContentOffset));

                    if (response != null) {
                        if (!response.isError()) {
                            final JSONArray jsonItems = response.data.optJSONArray("appContentList");
                            if (jsonItems != null && jsonItems.length() > 0) {
                                // The factory builds each entry's registered subclass. The cast to
                                // List<T> is unchecked, so a wrong T surfaces only when the caller
                                // reads an element.
                                items.addAll((List<T>) AppContentItem.AppContentFactory.JSONArrayToAppContentList(jsonItems));
                                moreContentOffset = response.data.optInt("moreContentOffset", 0);
                            }
                            else {
                                handleCallbackError(callback, -2, "no content");
                                return;
                            }
                        } else {
                            handleCallbackError(callback, response.errorCode, response.errorMessage);
                            return;
                        }
                    } else {
                        handleCallbackError(callback, -3, "bad response");
                        return;
                    }
                } while (moreContentOffset > 0);

                handleCallbackWithResult(callback, items);
            }, "getAppContentList", true);
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Fetches one item's metadata by id and lets the factory pick its subclass. The unchecked cast
     * to T means a mismatched type fails only where the caller uses the result. A missing
     * "appContentItem" reports -2.
     */
    public <T extends AppContentItem> void getAppContentItemInfo(final String contentID, final CallbackWithResult<T> callback) {

        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                ServiceResponse response = sendGETRequestToServer(String.format("GetAppContentItemInfo/%s?id=%s", getAppLoginServerID(), NetworkHelper.URLEncodeItem(contentID)));
                if (response != null) {
                    if (!response.isError()) {
                        final JSONObject jsonItem = response.data.optJSONObject("appContentItem");
                        if (jsonItem != null) {
                            final AppContentItem item = AppContentItem.AppContentFactory.createItem(jsonItem);
                            handleCallbackWithResult(callback, (T) item);
                        }
                        else {
                            handleCallbackError(callback, -2, "no content");
                        }
                    }
                    else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
            }, "getAppContentList");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Needs no login. The feedback's user settings are added to the default parameters. The result
     * is the server's "feedbackStatus" string, and a null feedback reports -2.
     */
    public void putUserFeedback(final Feedback feedback, final CallbackWithResult<String> callback) {

        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                if (feedback != null) {
                    JSONObject params = getDefaultParameters();

                    try {
                        params.put("userSettings", feedback.getUserSettings());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    ServiceResponse response = postUserFeedback(feedback, params);

                    if (!response.isError()) {
                        String ticketNumber = response.data.optString("feedbackStatus");
                        handleCallbackWithResult(callback, ticketNumber);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -2, "Missing feedback object");
                }
            }, "putUserFeedback");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Only URLs starting with "https" (in any case) are changed; others come back untouched. The
     * marker "fsli=1" is replaced by the client id, login token, app id and encoded install id
     * when logged in, and by "fsuid=no" otherwise. For example, "…?fsli=1&x=2" logged out becomes
     * "…?fsuid=no&x=2".
     */
    public String addLoginDetailsToUrlParams(String strUrl) {

        if (strUrl != null) {
            if (strUrl.toLowerCase().startsWith("https")) {
                if (strUrl.toLowerCase().contains("fsli=1")) {
                    if (isLoggedIn()) {
                        strUrl = strUrl.replace("fsli=1", String.format("fsuid=%s&fslt=%s&fsaid=%s&fsdid=%s", getUserSession().getClientID(), getUserSession().getLoginToken(), getAppLoginServerID(), URLEncodeItem(PAAManager.getInstallId())));
                    } else {
                        strUrl = strUrl.replace("fsli=1", "fsuid=no");
                    }
                }
                // ##CLIENT_ID## becomes the client id, or "" when logged out. ##EMAIL_ADDRESS##
                // becomes the URL-encoded session email whenever one is stored, even without a
                // login, and "" otherwise.
                if (strUrl.toUpperCase().contains("##EMAIL_ADDRESS##") || strUrl.toUpperCase().contains("##CLIENT_ID##")) {
                    if (LoginManager.manager().isLoggedIn()) {
                        strUrl = strUrl.replace("##CLIENT_ID##", LoginManager.manager().getUserSession().getClientID());
                    } else {
                        strUrl = strUrl.replace("##CLIENT_ID##", "");
                    }

                    if (LoginManager.manager().getUserSession().getEmailAddress() != null && !LoginManager.manager().getUserSession().getEmailAddress().isEmpty()) {
                        strUrl = strUrl.replace("##EMAIL_ADDRESS##", URLEncodeItem(LoginManager.manager().getUserSession().getEmailAddress()));
                    } else {
                        strUrl = strUrl.replace("##EMAIL_ADDRESS##", "");
                    }
                }
            }
            else {
                // Don't allow logins to be sent to non-secure urls
                getLogger().info("Request to add data to NON-https url. Skipping request: " + strUrl);
            }
        }

        return strUrl;
    }

    /**
     * Logged out, this fails at once with code 5 and user_not_logged_in. Otherwise the result is
     * the owned product's registration details, or null when the server reports it not owned or
     * sends no product object.
     */
    public void checkItemOwned(final String productSku, final CallbackWithResult<RegisteredItem> callback) {
        if (isLoggedIn()) {

            if (NetworkUtils.isConnected()) {

                doWork(() -> {
                    ServiceResponse response = sendGETRequestToServer(String.format("CheckItemOwned/%s?sku=%s", getUserSession().getLoginToken(), URLEncodeItem(productSku)));

                    if (response != null) {
                        if (!response.isError()) {
                            final boolean bOwned = response.data.optBoolean("productOwned", false);
                            if (bOwned) {
                                final JSONObject jsonObj = response.data.optJSONObject("product");
                                if (jsonObj != null) {
                                    RegisteredItem item = new RegisteredItem();

                                    item.sku = jsonObj.optString("sku");
                                    item.downloadToken = jsonObj.optString("downloadToken");
                                    item.receipt = jsonObj.optString("receipt");
                                    item.expirationMS = jsonObj.optLong("expirationMS");
                                    item.rented = jsonObj.optBoolean("rented");
                                    item.rentedDateMS = jsonObj.optLong("rentedDateMS");
                                    item.rentalExpiresMS = jsonObj.optLong("rentalExpiresMS");
                                    item.rentalStartedMS = jsonObj.optLong("rentalStartedMS");
                                    item.rentalPeriodDays = jsonObj.optLong("rentalPeriodDays");
                                    item.rentalWatchHours = jsonObj.optLong("rentalWatchHours");

                                    handleCallbackWithResult(callback, item);
                                }
                                else {
                                    handleCallbackWithResult(callback, null);
                                }
                            }
                            else {
                                handleCallbackWithResult(callback, null);
                            }
                        } else {
                            handleCallbackError(callback, response.errorCode, response.errorMessage);
                        }
                    }
                }, "checkItemOwned");
            }
            else {
                handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
            }
        }
        else {
            handleCallbackError(callback, 5, BibleApplication.getContext().getString(R.string.user_not_logged_in));
        }
    }

    /*
     * Validates the receipt against the store support server for the current store.
     */
    public void validateReceipt(Product product, CallbackWithResult<JSONObject> callback) {

        // Picks one of two validation endpoints by a case-insensitive match on the store name. It
        // posts the default parameters plus receipt, sku and package name. On HTTP 200 the
        // callback gets the parsed JSON object. Any other status is reported with the HTTP status
        // as the error code. A missing receipt reports -1001.
        if (NetworkUtils.isConnected()) {

            if (product.getReceipt() != null && !product.getReceipt().isEmpty()) {

                doWork(() -> {
                    String serverUrl;
                    if (BillingManager.manager().getStoreName().equalsIgnoreCase("amazon")) {
                        serverUrl = "https://storesupport.example/storesupport/api/validateamazon";
                    }
                    else {
                        serverUrl = "https://storesupport.example/storesupport/api/validategoogle";
                    }

                    JSONObject params = getDefaultParameters();

                    try {
                        params.put("storeReceipt", product.getReceipt());
                        params.put("sku", product.getId());
                        params.put("appId", BibleApplication.getContext().getPackageName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        HttpURLConnection connection = NetworkUtils.openUrlPOSTConnection(serverUrl, getUserAgent(), params);
                        final int code = connection.getResponseCode();
                        if (code == HttpURLConnection.HTTP_OK) {
                            String response = FileUtils.read(connection.getInputStream());
                            if (response != null)
                                handleCallbackWithResult(callback, new JSONObject(response));
                        } else {
                            final String errorResp = getResponseError(connection.getErrorStream());
                            handleCallbackError(callback, code, errorResp);
                        }
                    } catch (final IOException | JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
            else {
                handleCallbackError(callback, -1001, "Missing receipt");
            }
        }
    }

    /**
     * Returns "" when there is no error stream. If reading fails, the exception message takes the
     * place of the body.
     */
    private String getResponseError(final InputStream errorStream) {

        String response = "";
        if (errorStream != null) {
            try {
                response = FileUtils.read(errorStream);
                if (response.getBytes().length < 200) {
                    // short responses are decoded as UTF-16LE
                    response = new String(response.getBytes(), StandardCharsets.UTF_16LE);
                }
            } catch (Exception e) {
                response = e.getMessage();
            }
        }

        return response;
    }


    /*
     * get a list of available subscriptions from the server
     */
    public void getAvailableSubscriptionsList(final CallbackWithResult<JSONArray> callback) {
        // A GET carrying the package name, store name and a published or unpublished flag. On HTTP
        // 200 the callback gets the parsed JSON array, and any other status is reported with that
        // status as the error code.
        if (NetworkUtils.isConnected()) {
            doWork(() -> {

                String serverUrl = String.format("https://storesupport.example/storesupport/api/availablesubscription/%s/%s?flags=%s", BibleApplication.getContext().getPackageName(), BillingManager.manager().getStoreName(), isShowUnpublishedContent() ? "showunpublished" : "production");

                try {
                    HttpURLConnection connection = NetworkUtils.createUrlConnection(serverUrl,getUserAgent());
                    connection.setRequestMethod("GET");
                    connection.connect();

                    final int code = connection.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        String response = FileUtils.read(connection.getInputStream());
                        if (response != null)
                            handleCallbackWithResult(callback, new JSONArray(response));
                    } else {
                        final String errorResp = getResponseError(connection.getErrorStream());
                        handleCallbackError(callback, code, errorResp);
                    }
                } catch (final IOException | JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * No login check. Type, new token and previous token are each URL-encoded into the command,
     * and a null response reports -200.
     */
    public void updateRemoteMessagingEndpoint(final String strType, final String strToken, final String strOldToken, final Callback callback) {

        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                final JSONObject params = getDefaultParameters();
                final String command = String.format("UpdateRemoteMessagingEndpoint?t=%s&e=%s&oe=%s", urlParameterEncoder(strType), urlParameterEncoder(strToken), urlParameterEncoder(strOldToken));
                final ServiceResponse response = sendPOSTRequestToServer(command, params);


                if (response != null) {
                    if (!response.isError()) {
                        handleCallback(callback);
                    }
                    else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                }
                else {
                    handleCallbackError(callback, -200, "");
                }
            }, "updateRemoteMessagingToken");
        }
    }

    /**
     * The URL and destination type are URL-encoded, but the URL type is inserted as given. The
     * result is the server's "url" string.
     */
    public void exchangeUrl(final String strUrlType, final String strUrl, final String strDestType, final CallbackWithResult<String> callback) {
        if (NetworkUtils.isConnected()) {

            doWork(() -> {
                JSONObject params = getDefaultParameters();

                ServiceResponse response = sendPOSTRequestToServer(String.format("ExchangeUrl/%s?url=%s&t=%s", strUrlType, URLEncodeItem(strUrl), URLEncodeItem(strDestType)), params);

                if (response != null) {
                    if (!response.isError()) {
                        handleCallbackWithResult(callback, response.data.optString("url"));
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "forgotPassword");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Works logged out too, sending "0000" in place of a login token. The callback gets the sku
     * paired with availability. Afterwards, server flags can trigger a purchase restore and a
     * device item refresh, whose results reach listeners rather than this callback.
     */
    public void checkForAvailableLicense(final String strSKU, final CallbackWithResult<Pair<String, Boolean>> callback) {
        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                String command = String.format("checkforavailablelicense/%s?a=%s&p=%s&d=%s", URLEncodeItem(isLoggedIn() ? getUserSession().getLoginToken() : "0000"), URLEncodeItem(getAppLoginServerID()), URLEncodeItem(strSKU), URLEncodeItem(getDeviceId()));
                ServiceResponse response = sendGETRequestToServer(command);

                if (response != null) {
                    if (!response.isError()) {
                        boolean isLicenseAvailable = response.data.optBoolean("licenseAvailable", false);
                        handleCallbackWithResult(callback, new Pair<>(strSKU, isLicenseAvailable));

                        if (response.data.optBoolean("refreshUserProducts", false))
                            BillingManager.manager().restorePurchases(false);

                        if (response.data.optBoolean("refreshDeviceProducts", false))
                            getRegisteredDeviceAppItems(null);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "checkForAvailableLicense");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Throws when logged out. It sends the session's token and email with the given password, and
     * receives the list of app names and a code string ("" if absent). The callback gets both as a
     * pair.
     */
    public void requestAccountDelete(final String password, final CallbackWithResult<Pair<List<String>, String>> callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                String command = String.format("requestaccountdelete?t=%s&e=%s&p=%s&a=%s&l=%s",
                        URLEncodeItem(getUserSession().getLoginToken()),
                        URLEncodeItem(getUserSession().getEmailAddress()),
                        URLEncodeItem(password),
                        URLEncodeItem(getAppLoginServerID()),
                        LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));

                ServiceResponse response = sendGETRequestToServer(command);

                if (response != null) {
                    if (!response.isError()) {
                        String code = response.data.optString("code", "");

                        List<String> apps = new ArrayList<>();
                        JSONArray jsonArray = response.data.optJSONArray("apps");
                        if (jsonArray != null) {

                            for (int x = 0, nSize = jsonArray.length(); x < nSize; ++x) {
                                String app = jsonArray.optString(x);
                                if (app != null) {
                                    apps.add(app);
                                }
                            }
                        }

                        handleCallbackWithResult(callback, new Pair<>(apps, code));

                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "requestAccountDelete");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Throws when logged out. The same credentials plus authCode go out as query parameters in a
     * bodyless POST, and success is reported as true. The local session is not cleared here.
     */
    public void performAccountDelete(final String password, final String authCode, final CallbackWithResult<Boolean> callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                String command = String.format("deleteaccount?t=%s&e=%s&p=%s&s=%s&a=%s&l=%s",
                        URLEncodeItem(getUserSession().getLoginToken()),
                        URLEncodeItem(getUserSession().getEmailAddress()),
                        URLEncodeItem(password),
                        URLEncodeItem(authCode),
                        URLEncodeItem(getAppLoginServerID()),
                        LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));

                ServiceResponse response = sendPOSTRequestToServer(command, null);

                if (response != null) {
                    if (!response.isError()) {
                        handleCallbackWithResult(callback, true);
                    } else {
                        handleCallbackError(callback, response.errorCode, response.errorMessage);
                    }
                } else {
                    handleCallbackError(callback, -1, "");
                }
            }, "performAccountDelete");
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Needs no login. It asks for the EULA id that applies to this app with the "mobile_app"
     * source value, and returns "" when the "eula" field is absent.
     */
    public void getAppEulaId(final CallbackWithResult<String> callback) {
        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                String command = String.format("getappeulaid?app=%s&s=%s",
                        URLEncodeItem(getAppLoginServerID()),
                        URLEncodeItem("mobile_app"));

                ServiceResponse response = sendGETRequestToServer(command);

                if (response == null) {
                    handleCallbackError(callback, -1,"");
                    return;
                }
                if (response.isError()) {
                    handleCallbackError(callback, response.errorCode, response.errorMessage);
                    return;
                }

                String eulaId = response.data.optString("eula");
                Boolean eulaRequired = response.data.optBoolean("eula_required", false);
                handleCallbackWithResult(callback, eulaId);
            }, "getAppEulaId", true);
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }


    /**
     * Throws when logged out. It sends the EULA id, app id, the literal "true" or "false" for
     * acceptance, and the URL-encoded accepted terms, and reports plain success.
     */
    public void updateEula(final EulaInfo eulaInfo, final Callback callback) throws UserNotLoggedInException {

        checkLogin();

        if (NetworkUtils.isConnected()) {
            doWork(() -> {
                String command = String.format("updateusereulaaccountforapp/%s/%s?eulaId=%s&appId=%s&accepted=%s&terms=%s",
                        URLEncodeItem(getUserSession().getClientID()),
                        URLEncodeItem(getUserSession().getLoginToken()),
                        URLEncodeItem(eulaInfo.getEulaId()),
                        URLEncodeItem(getAppLoginServerID()),
                        eulaInfo.getAccepted() ? "true" : "false",
                        URLEncodeItem(eulaInfo.getAcceptedTerms())
                );

                ServiceResponse response = sendPOSTRequestToServer(command, null);

                if (response == null) {
                    handleCallbackError(callback, -1,"");
                    return;
                }

                if (response.isError()) {
                    handleCallbackError(callback, response.errorCode, response.errorMessage);
                    return;
                }

                handleCallback(callback);
            }, "getAppEulaId", true);
        }
        else {
            handleCallbackError(callback, 1000, BibleApplication.getContext().getString(R.string.network_not_available));
        }
    }

    /**
     * Immutable copy of the device authorization response, built in requestDeviceLoginFlow and
     * handed to the caller to display. It adds a derived account-creation URL.
     */
    public static class DeviceFlowInitializationData {
        public final String verificationURL;
        public final String verificationCompleteURL;
        public final String createAccountCompleteURL;
        public final String userCode;
        public final String deviceCode;
        /**
         * Seconds between token polls, 0 when the response omitted it.
         */
        public final int interval;
        /**
         * The response's expires_in value, 0 when it was absent.
         */
        public final long expiration;

        DeviceFlowInitializationData(final String verificationURL, final String verificationCompleteURL, final String userCode, final String deviceCode, final int interval, final long expiration) {
            this.verificationURL = verificationURL;
            this.verificationCompleteURL = verificationCompleteURL;
            this.userCode = userCode;
            this.deviceCode = deviceCode;
            this.interval = interval;
            this.expiration = expiration;

            // Set last, because building it reads verificationURL and userCode, which are assigned
            // above.
            this.createAccountCompleteURL = buildCreateAccountURL();
        }

        /**
         * Replaces every "device" substring in verificationURL with the account-create path. That
         * path's percent-encoded returnurl leads back to /device?userCode=<code>. Example:
         * ".../device" with code ABCD becomes
         * ".../Account/Create?returnurl=%2Fdevice%3FuserCode%3DABCD". An empty verificationURL
         * yields "".
         */
        private String buildCreateAccountURL() {
            String result = "Account/Create?returnurl=%2Fdevice%3FuserCode%3D" + userCode;

            return this.verificationURL.replace("device", result);
        }
    }
}
