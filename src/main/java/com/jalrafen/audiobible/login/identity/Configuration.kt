/*
 * Reads the AppAuth client settings once, when the object is built, from the JSON raw resource
 * identity_server_config and exposes them as read-only properties. readConfiguration parses the
 * JSON and hashes the raw bytes, then fills fields through layered getters: getConfigString trims
 * text and turns blanks into null, and getRequiredConfigUri rejects URIs that are not absolute and
 * hierarchical or that carry user info, a query or a fragment. getRequiredConfigWebUri also
 * demands http or https. The constructor catches any failure and keeps its message in
 * configurationError instead of throwing, so callers check isValid. hasConfigurationChanged
 * compares the hash with the one acceptConfiguration saved in SharedPreferences, and getInstance
 * shares one instance through a weak reference.
 */
package com.jalrafen.audiobible.login.identity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import com.jalrafen.audiobible.R

import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.charset.Charset

import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder

import okio.Buffer
import okio.buffer
import okio.source

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the configuration values to be used for an AppAuth authorization request.
 * Read from the raw resource `identity_server_config`.
 */
class Configuration(private val mContext: Context) {
    /**
     * Carries the reason text that the constructor copies into configurationError.
     */
    class InvalidConfigurationException : Exception {
        constructor(reason: String?) : super(reason)

        constructor(reason: String?, cause: Throwable?) : super(reason, cause)
    }

    private val mPrefs: SharedPreferences
    private val mResources: Resources

    // indicates an error with the configuration
    var configurationError: String? = null

    // client configuration
    var clientId: String? = null
        private set
    private var mScope: String? = null
    var clientSecret: String? = null
        private set

    // URI configuration
    private var mRedirectUri: Uri? = null
    var endSessionRedirectUri: Uri? = null
        private set

    // endpoint configuration
    var discoveryUri: Uri? = null
        private set
    var authEndpointUri: Uri? = null
        private set
    var tokenEndpointUri: Uri? = null
        private set
    var endSessionEndpoint: Uri? = null
        private set
    var registrationEndpointUri: Uri? = null
        private set
    var userInfoEndpointUri: Uri? = null
        private set

    /**
     * Assigned last in readConfiguration, so it stays false whenever an earlier check fails, and
     * connectionBuilder then returns the testing builder.
     */
    var isHttpsRequired: Boolean = false
        private set

    /**
     * Base64 of the SHA-256 of the raw resource bytes, as opposed to the parsed JSON, so even a
     * whitespace edit changes it.
     */
    private var mConfigHash: String? = null

    /**
     * Stays null if reading or parsing failed; getConfigString asserts it is non-null.
     */
    private var mConfigJson: JSONObject? = null

    init {
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        mResources = mContext.getResources()

        // Recording the failure instead of throwing means construction always succeeds, even with
        // a broken resource.
        try {
            readConfiguration()
        } catch (ex: InvalidConfigurationException) {
            configurationError = ex.message
        }
    }

    /**
     * True on first run, when nothing is stored yet, and after any change to the resource bytes.
     * It stays true until acceptConfiguration stores the current hash. If reading failed and
     * nothing is stored, both values are null and the result is false.
     */
    fun hasConfigurationChanged(): Boolean {
        val lastHash = lastKnownConfigHash
        return mConfigHash != lastHash
    }

    val isValid: Boolean
        get() = configurationError == null

    fun acceptConfiguration() {
        mPrefs.edit().putString(KEY_LAST_HASH, mConfigHash).apply()
    }

    /**
     * Throws if authorization_scope was missing or readConfiguration stopped before reaching it.
     */
    val scope: String
        get() = mScope!!

    /**
     * redirect_uri is optional, so this can throw even when isValid is true.
     */
    val redirectUri: Uri
        get() = mRedirectUri!!

    val connectionBuilder: ConnectionBuilder
        get() {
            if (!isHttpsRequired) {
                // only for testing
                return ConnectionBuilderForTesting.INSTANCE
            }

            return DefaultConnectionBuilder.INSTANCE
        }

    private val lastKnownConfigHash: String?
        get() = mPrefs.getString(KEY_LAST_HASH, null)

    /**
     * Reads and validates the configuration from the `identity_server_config` raw resource.
     * Endpoints are either taken from a discovery document or specified manually in the
     * configuration.
     */
    @Throws(InvalidConfigurationException::class)
    private fun readConfiguration() {
        val configInputStream = mResources.openRawResource(R.raw.identity_server_config)

        val configSource = configInputStream.source().buffer()

        // A separate buffer keeps the raw bytes for hashing after the JSON is parsed.
        val configData = Buffer()

        try {
            configSource.readAll(configData)
            // Reading a string consumes a Buffer, so the clone is read and configData keeps its
            // bytes for sha256 below.
            mConfigJson = JSONObject(configData.clone().readString(Charset.forName("UTF-8")))
        } catch (ex: IOException) {
            throw InvalidConfigurationException(
                "Failed to read configuration: " + ex.message
            )
        } catch (ex: JSONException) {
            throw InvalidConfigurationException(
                "Unable to parse configuration: " + ex.message
            )
        } finally {
            // Runs on success and failure alike, so the resource stream is released before any
            // exception leaves this method.
            configSource.close()
        }

        mConfigHash = configData.sha256().base64()

        clientId = getConfigString("client_id")
        clientSecret = getConfigString("client_secret")
        mScope = getRequiredConfigString("authorization_scope")
        mRedirectUri = getConfigUri("redirect_uri")

        endSessionRedirectUri = getConfigUri("end_session_redirect_uri")

        // The registration check runs only when a redirect_uri is configured.
        if (mRedirectUri != null) {
            if (!isRedirectUriRegistered()) {
                throw InvalidConfigurationException(
                    "redirect_uri is not handled by any activity in this app! "
                            + "Ensure that the appAuthRedirectScheme in your build.gradle file "
                            + "is correctly configured, or that an appropriate intent filter "
                            + "exists in your app manifest."
                )
            }
        }

        // With discovery_uri set, the manual endpoint keys are never read. Without it, all three
        // web endpoints and end_session_endpoint are required.
        if (getConfigString("discovery_uri") == null) {
            authEndpointUri = getRequiredConfigWebUri("authorization_endpoint_uri")
            tokenEndpointUri = getRequiredConfigWebUri("token_endpoint_uri")
            userInfoEndpointUri = getRequiredConfigWebUri("user_info_endpoint_uri")

            // Uses getRequiredConfigUri instead of the web variant, so this endpoint may have a
            // scheme other than http or https.
            endSessionEndpoint = getRequiredConfigUri("end_session_endpoint")

            // A registration endpoint is required only when no client_id is configured.
            if (clientId == null) {
                registrationEndpointUri = getRequiredConfigWebUri("registration_endpoint_uri")
            }
        } else {
            discoveryUri = getRequiredConfigWebUri("discovery_uri")
        }

        isHttpsRequired = mConfigJson!!.optBoolean("https_required", true)
    }

    fun getConfigString(propName: String?): String? {
        val value = mConfigJson!!.optString(propName)

        if (value == null) {
            return null
        }

        // Trims every character up to and including a space, control characters among them. For
        // example, "  abc\n" becomes "abc", and a value of only whitespace becomes null below.
        val trimmed = value.trim { it <= ' ' }
        if (TextUtils.isEmpty(trimmed)) {
            return null
        }

        return trimmed
    }

    @Throws(InvalidConfigurationException::class)
    private fun getRequiredConfigString(propName: String): String {
        val value = getConfigString(propName) ?: throw InvalidConfigurationException(
            "$propName is required but not specified in the configuration"
        )

        return value
    }

    private fun getConfigUri(propName: String): Uri? {
        val uriStr = getConfigString(propName)
        var uri: Uri? = null
        if (uriStr == null || uriStr.isEmpty()) {    // allow empty URLs to be configured
            return null
        }
        uri = Uri.parse(uriStr)
        return uri
    }

    @Throws(InvalidConfigurationException::class)
    fun getRequiredConfigUri(propName: String): Uri {
        // a missing or unparseable value is rethrown as a nested exception
        val uri: Uri = try {
            // This "missing" exception is itself caught just below and wrapped, so a missing key
            // reports "could not be parsed", with "missing" as the cause.
            getConfigUri(propName) ?: throw InvalidConfigurationException("$propName missing")
        } catch (ex: Throwable) {
            throw InvalidConfigurationException(
                "$propName could not be parsed", ex
            )
        }

        // Do the other parsing and validation outside of the try..catch so those exception get propagated
        if (!uri.isHierarchical || !uri.isAbsolute) {
            throw InvalidConfigurationException(
                "$propName must be hierarchical and absolute"
            )
        }

        if (!TextUtils.isEmpty(uri.encodedUserInfo)) {
            throw InvalidConfigurationException("$propName must not have user info")
        }

        if (!TextUtils.isEmpty(uri.encodedQuery)) {
            throw InvalidConfigurationException("$propName must not have query parameters")
        }

        if (!TextUtils.isEmpty(uri.encodedFragment)) {
            throw InvalidConfigurationException("$propName must not have a fragment")
        }

        return uri
    }

    @Throws(InvalidConfigurationException::class)
    fun getRequiredConfigWebUri(propName: String): Uri {
        // Builds on getRequiredConfigUri, so a web URI must pass both sets of rules.
        val uri = getRequiredConfigUri(propName)
        val scheme = uri.scheme
        if (TextUtils.isEmpty(scheme)
            || (scheme != "http"
                    && scheme != "https")
        ) {
            throw InvalidConfigurationException("$propName must have an http or https scheme")
        }

        return uri
    }


    private fun isRedirectUriRegistered(): Boolean {
        // Setting the package limits the query to this app's own activities. ACTION_VIEW with
        // CATEGORY_BROWSABLE matches how a browser opens the redirect.
        val intent = Intent()
        intent.setPackage(mContext.getPackageName())
        intent.setAction(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.setData(mRedirectUri)

        // API 33 and later take a ResolveInfoFlags object, while older releases take plain int
        // flags.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            PackageManager.ResolveInfoFlags.of(0)
        else
            null
        val resolveInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.getPackageManager().queryIntentActivities(intent, flags!!)
        else
            mContext.getPackageManager().queryIntentActivities(intent, 0)
        if (resolveInfo.isEmpty()) {
            return false
        }

        return true
    }

    companion object {
        /**
         * Weakly held, so the instance can be collected once no caller keeps it, and the next
         * getInstance then reads and validates the resource again.
         */
        private var sInstance = WeakReference<Configuration?>(null)

        private const val PREFS_NAME = "config"
        private const val KEY_LAST_HASH = "lastHash"

        /**
         * The context argument is used only when a new instance has to be built.
         */
        fun getInstance(context: Context): Configuration {
            var config: Configuration? = sInstance.get()
            if (config == null) {
                config = Configuration(context)
                sInstance = WeakReference<Configuration?>(config)
            }

            return config
        }
    }
}
