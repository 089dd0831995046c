/*
 * Keeps the user's EULA state as Gson JSON in encrypted storage and moves it between the EULA web
 * screen and the login server. The result contract opens WebActivity on the EULA page and, once
 * the page redirects to its custom scheme, reads the final URL's parameters, saves a new unsynced
 * record and hands it to the caller's callback. pushEulaResponseToServer later loads that record
 * and sends it through LoginManager, and EulaPushResponseCallback marks it synced and saves it
 * again on success.
 */
package com.jalrafen.audiobible.login.identity

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.jalrafen.audiobible.activity.WebActivity
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.UserNotLoggedInException
import com.jalrafen.audiobible.network.CryptoSupport
import com.jalrafen.audiobible.util.LanguageUtils
import com.google.gson.Gson
import java.net.URI
import java.net.URLDecoder

data class EulaInfo (
    var required: Boolean = false,
    var accepted: Boolean = false,
    var eulaId: String? = null,
    var status: String? = null,
    var acceptedTerms: String? = null,
    var syncedWithLoginServer: Boolean = false)
{

    companion object {
        private const val eulaInfoStorageKey = "eulaInfoStorageKey"

        private fun fromString(eulaInfoStr: String): EulaInfo {
            return Gson().fromJson(eulaInfoStr, EulaInfo::class.java)
        }

        /**
         * Returns null when nothing is stored under the key; a stored string is parsed as the JSON
         * that save writes.
         */
        fun load(): EulaInfo? {

            val eulaInfoJSONStr: String? =
                CryptoSupport.loadDataFromEncryptedStorage(eulaInfoStorageKey)
            return eulaInfoJSONStr?.let { fromString(it) }
        }

        //This will push the locally stored EULA response to the server.
        fun pushEulaResponseToServer(forceUpdate: Boolean, callback: (Boolean) -> Unit) {
            val localEula = load()
            //If there is an EULA to push that is not yet synced (or forceUpdate is set) then do so.
            if (localEula != null && (localEula.eulaId == null || localEula.eulaId!!.isNotEmpty()) && (forceUpdate || !localEula.syncedWithLoginServer)) {
                try {
                    LoginManager.manager()
                        .updateEula(localEula, EulaPushResponseCallback(callback, localEula))
                }
                catch(e: UserNotLoggedInException) {
                    callback(false)
                }
            }
            else {
                callback(false)
            }
        }

        fun checkTerms(
            startActivityForEula: ActivityResultLauncher<EulaActivityResultModel>,
            callback: (Boolean, EulaInfo?) -> Unit) {
            callback(false, null)
        }
    }

    override fun hashCode(): Int {
        var result = this.required.hashCode()
        result = (31 * result) + this.accepted.hashCode()
        result = (31 * result) + (this.eulaId?.hashCode() ?: 0)
        result = (31 * result) + (this.status?.hashCode() ?: 0)
        result = (31 * result) + (this.acceptedTerms?.hashCode() ?: 0)
        result = (31 * result) + this.syncedWithLoginServer.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is EulaInfo -> false
            else -> {
                this.required == other.required &&
                        this.accepted == other.accepted &&
                        this.eulaId == other.eulaId &&
                        this.status == other.status &&
                        this.acceptedTerms == other.acceptedTerms &&
                        this.syncedWithLoginServer == other.syncedWithLoginServer
            }
        }
    }

    fun save() {
        // Stores the JSON from toString, which load parses back, so toString must stay in the Gson
        // form.
        CryptoSupport.saveDataToSecureStorage(eulaInfoStorageKey, toString())
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    /**
     * Carries the caller's callback into the contract so parseResult can answer it after the web
     * screen closes.
     */
    data class EulaActivityResultModel(val callback: (Boolean, EulaInfo?) -> Unit)

    class EulaActivityResultContract : ActivityResultContract<EulaActivityResultModel, Unit>() {
        private val redirectUrl = "eula://results"
        /**
         * Set in createIntent and read in parseResult, so a result goes to the model of the latest
         * launch made through this contract instance.
         */
        private var model: EulaActivityResultModel? = null

        override fun createIntent(context: Context, input: EulaActivityResultModel): Intent {
            val urlBuilder = StringBuilder("https://identity.login-provider.example/accountservices/Account/Eula/MobileAppEula?")
            urlBuilder.append("appid=${LoginManager.getAppLoginServerID()}")
            urlBuilder.append("&language=${LanguageUtils.getNormalizedLanguageTagForLocale(UserSettings.getPreferredLocale())}")
            urlBuilder.append("&redirectUrl=${redirectUrl}")
            urlBuilder.append("&brand=${LoginManager.getAppLoginServerID()}")
            urlBuilder.append("&mobileClient=true")

            // userid is added only when a manager, its session and a client id all exist.
            LoginManager.manager()?.userSession?.clientID?.let { userId ->
                urlBuilder.append("&userid=$userId")
            }

            val url = urlBuilder.toString()
            model = input
            return Intent(context, WebActivity::class.java)
                .putExtra("url", url)
                .putExtra("CUSTOM_SCHEME", redirectUrl)
        }

        /**
         * Any result other than RESULT_OK reports false with no info and saves nothing.
         */
        override fun parseResult(resultCode: Int, intent: Intent?) {
            if (resultCode != Activity.RESULT_OK) {
                model?.callback?.invoke(false, null)
                return
            }
            // With no intent or no url extra, nothing is saved and the callback is not called.
            intent?.getStringExtra("url")?.let { finalUrl ->
                val uri = URI(finalUrl)
                val status = findParameterValue(uri, "status")
                // Only an exact, case-sensitive "true" counts as accepted; a missing parameter
                // gives null, which is not 0, so false.
                val accepted = findParameterValue(uri, "accepted")?.compareTo("true") == 0
                val eulaId = findParameterValue(uri, "eulaid")
                val terms = findParameterValue(uri, "terms")
                // Saved as required and unsynced before the callback runs, so a later
                // pushEulaResponseToServer will send it.
                EulaInfo(true, accepted, eulaId, status, terms, false).apply {
                    this.save()
                    model?.callback?.invoke(accepted, this)
                }
            }
        }
        /**
         * Returns the first value for the name, URL-decoded as UTF-8: for the query
         * status=ok&terms=a%20b, terms yields "a b". A name with no '=' yields an empty string, an
         * absent name yields null, and text after a second '=' is dropped.
         */
        private fun findParameterValue(uri: URI, parameterName: String): String? {
            return uri.rawQuery.orEmpty()
                .split('&')
                .map {
                    it.split('=').let { pair ->
                        pair.firstOrNull().orEmpty() to URLDecoder.decode(pair.drop(1).firstOrNull().orEmpty(), "UTF-8")
                    }
                }
                .firstOrNull { it.first == parameterName }
                ?.second
        }
    }
}
