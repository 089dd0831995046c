/*
 * Coordinates the app's traffic with remote server nodes: it keeps a persistent install ID,
 * forwards endpoint lookups to PAAEndpointManager, and fetches endpoint mappings from command
 * nodes. A mapping fetch sends a PAAServerPackage as a Base64, URL-encoded query parameter. It
 * then checks the signature over the returned data and IV, decrypts the data with the key held in
 * that same package, and hands the result to PAAEndpointManager. lookForUpdates walks the command
 * node list and moves on only after a network failure, and the updating flag blocks overlapping
 * runs. Error reports are POSTed node by node in a similar way.
 */
package com.jalrafen.audiobible.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.util.NetworkUtils

import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONException
import org.json.JSONObject

/** Singleton that manages main communication with server nodes via the PAA protocol.
 */
object PAAManager {
    // define possible error types that can be returned to caller.
    private data class Error(val type: ErrorType, val data: String? = null)

    /**
     * None means success; Network is the only kind after which lookForUpdates tries the next
     * command node.
     */
    enum class ErrorType {
        None, Network, Encryption, BadSignature, Other
    }

    // for keychain access
    private const val applicationInstallIDKey = "applicationInstallID"
    /**
     * Cached install ID; it stays null until installId first reads it from storage or creates it.
     */
    private var installID: String? = null

    @JvmStatic
    val installId: String
        get() {
            // The lock makes concurrent first reads agree on one ID instead of each generating and
            // saving its own UUID. A stored value wins, and only a missing or empty one yields a
            // new random UUID, which is saved before it is cached.
            return synchronized(this) {
                val id = installID
                if (id.isNullOrEmpty()) {
                    val data =
                        CryptoSupport.loadDataFromEncryptedStorage(
                            applicationInstallIDKey
                        )
                    if (data.isNullOrEmpty()) {
                        val newID = UUID.randomUUID().toString()
                        CryptoSupport.saveDataToSecureStorage(applicationInstallIDKey, newID)
                        installID = newID
                    } else {
                        installID = data
                    }
                }
                // Both branches above set installID, so this fallback only satisfies the non-null
                // return type.
                installID ?: "unknown"
            }
        }

    /**
     * Set while lookForUpdates runs, so a second call made meanwhile returns at once.
     */
    private var updating = false

    @JvmStatic
    val version get() = PAAEndpointManager.version

    init {
        // Reading installId here means the first use of this object loads the install ID from
        // storage or creates it.
        PAALogger.info("PAAManager created: install id = $installId")

    }

    @JvmStatic
    fun start() {
    }

    @JvmStatic
    fun stop() {
    }

    @JvmStatic
    fun getActiveEndpoint(type: PAAEndpoint.EndpointType): String? {
        return PAAEndpointManager.getActiveEndpoint(type)
    }

    @JvmStatic
    fun reportError(endpointType: PAAEndpoint.EndpointType, url: String?, msg : String? = null, errorCode: ErrorType = ErrorType.Other) {
        reportError(endpointType.name, url, msg, errorCode)
    }

    @JvmStatic
    fun reportError(endpointType: String, url: String?, msg : String? = null, errorCode: ErrorType = ErrorType.Other) {
        // TODO: implement error reporting
    }

    /**
     * Posts the package JSON to each command node in order until one answers with a body. Losing
     * the connection ends the loop, and a non-2xx status returns from the whole method. Only
     * exceptions and body-less responses move on to the next node.
     */
    private fun reportToServer(requestPackage: PAAServerPackage) {
        val serverNodes =
            PAAEndpointManager.getAllEndpoints(PAAEndpoint.EndpointType.Command) ?: return
        var success = false
        var i = 0
        while (!success && i < serverNodes.size) {
            val serverUrl = serverNodes[i++]
            try {
                if (!NetworkUtils.isConnected)
                    break

                PAALogger.info("reportError : $serverUrl")
                val url = "$serverUrl/api/reporterror"
                val client = createHttpClient()

                val body = requestPackage.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url(url)
                    .addHeader("Accept", "application/json")
                    .post(body)
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        val msg = "reportToServer failed: ${response.code} : ${response.message}"
                        PAALogger.error(msg)
                        return
                    }

                    // without a body the next node is tried
                    response.body?.let {
                        val data = it.string()
                        // A body that is not JSON or lacks "status" throws; the exception is
                        // logged, success stays false, and the next node is tried.
                        val status = JSONObject(data).getString("status")
                        PAALogger.info("PAA error report status = $status")
                        success = true
                    }
                }
            } catch (e: Exception) {
                PAALogger.error("doErrorReport exception: ${e.localizedMessage}", e)
            }
        }
    }

    fun importFromPAAPackage(packageData: String) {
        PAAEndpointManager.importFromPAAPackage(packageData)
    }

    //
    // private methods
    //
    private fun updateEndpoints() {
        // Refreshing the endpoints is currently disabled.
    }

    /**
     * Example: for nodes [A, B, C], if A fails with Network and B returns None, C is never
     * contacted. The finally block clears updating on every exit, including the early returns.
     */
    private fun lookForUpdates(commandServerUrls: List<String>, serverPackage: PAAServerPackage) {
        if (updating) return
        updating = true

        try {
            for (url in commandServerUrls) {
                // only a network error moves on to the next command node
                if (!NetworkUtils.isConnected ||
                    updateEndpointsFromServer(url, serverPackage).type != ErrorType.Network
                ) {
                    return
                }
            }
        } finally {
            updating = false
        }
    }

    /**
     * Asks one node for endpoint mappings and turns the outcome into an Error, so the caller can
     * decide whether to try another node; failures are also logged and passed to reportError.
     */
    private fun updateEndpointsFromServer(from: String, serverPackage: PAAServerPackage): Error {
        // Declared outside the try so the catch blocks can report it; it stays null if the failure
        // happens before the URL is built.
        var url: String? = null
        try {
            PAALogger.info("updateEndpoints : $from")
            val requestData = serverPackage.toString()
            // The package JSON is Base64-encoded and then URL-encoded so it can travel as the d
            // query parameter of a GET.
            val data = CryptoSupport.toBase64(requestData)
            val encodedRequestData = NetworkHelper.urlParameterEncoder(data)

            // build the fully qualified URL and request builder
            url = "$from/api/getmappings?d=$encodedRequestData"
            val request = Request.Builder()
                .url(url)
                .addHeader("Accept", "application/json")
                .build()

            val client = createHttpClient()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val msg = response.message
                    PAALogger.error("failed to get remote endpoints: ${response.code} : $msg")
                    reportError(PAAEndpoint.EndpointType.Command, url, "${response.code} : $msg", ErrorType.Network)
                    // HTTP failures count as Network, so lookForUpdates moves on to the next node.
                    return Error(ErrorType.Network, msg)
                }

                response.body?.let {
                    val bodyData = it.string() ?: return Error(ErrorType.Other)

                    // we must read the package from the passed in data
                    val responseObject = JSONObject(bodyData)
                    // A response without "data" carries no mappings and counts as success, leaving
                    // the current endpoints unchanged.
                    val encryptedData = responseObject.opt("data") as String? ?: return Error(ErrorType.None)

                    // get the package parts
                    val iv = responseObject.getString("iv")
                    val signature = responseObject.getString("signature")

                    // The signature covers the encrypted data followed by the IV string, both
                    // exactly as received.
                    val dataToCheck = encryptedData + iv
                    if (!CryptoSupport.isValidSignature(dataToCheck, signature)) {
                        // TODO: this is the POINT to do PAA reporting. Ignore for now.
                        PAALogger.error("updatedEndpoints package failed signature validation.")
                        return Error(ErrorType.BadSignature)
                    }

                    // decrypt the package
                    val key = serverPackage.key
                    // The reply is encrypted with the symmetric key the request carried, so the
                    // same PAAServerPackage must be used both to send the request and to decrypt
                    // the reply.
                    val decryptedPackage =
                        CryptoSupport.decryptWithSymmetricKey(encryptedData, key, CryptoSupport.fromBase64(iv)) ?: return Error(ErrorType.Encryption)

                    // decode and submit the code to update the internal PAA endpoints
                    PAAEndpointManager.updateEndpoints(
                        PAAEndpointPackageDTOBuilder.buildFromServerPackage(
                            decryptedPackage
                        )
                    )
                    return Error(ErrorType.None)
                }
                // Reached only when the response has no body.
                return Error(ErrorType.Other)
            }
        } catch (e: IOException) {
            // An IOException, such as a connect failure, read failure or timeout, is the only
            // exception reported as Network, and so the only one that lets the caller try another
            // node.
            PAALogger.error(e.message, e)
            reportError(PAAEndpoint.EndpointType.Command, url, e.localizedMessage, ErrorType.Network)
            return Error(ErrorType.Network, e.message)
        } catch (e: JSONException) {
            PAALogger.error(e.message, e)
            reportError(PAAEndpoint.EndpointType.Command, url, e.localizedMessage, ErrorType.Other)
            return Error(ErrorType.Other, e.message)
        } catch (e: Exception) {
            PAALogger.error(e.message, e)
            reportError(PAAEndpoint.EndpointType.Command,  url, e.localizedMessage, ErrorType.Other)
            return Error(ErrorType.Other, e.message)
        }
    }

    private fun createHttpClient(
        connectionTimeout: Long = 10,
        readTimeout: Long = 10,
        writeTimeout: Long = 10
    ): OkHttpClient {
        // Builds a fresh client on every call; each timeout is given in seconds and defaults to
        // 10.
        return OkHttpClient().newBuilder()
            .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .build()
    }

    private fun registerNetworkWatcher() {
        // Both actions go to the same receiver; LocalBroadcastManager delivers only broadcasts
        // sent within this app's process.
        val localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext())
        localBroadcastManager.registerReceiver(
            networkBroadcastReceiver,
            IntentFilter("NetworkAvailable")
        )
        localBroadcastManager.registerReceiver(
            networkBroadcastReceiver,
            IntentFilter("NetworkNOTAvailable")
        )
    }

    private fun unregisterNetworkWatcher() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext())
        // One unregister call removes the receiver for both filters registered above.
        localBroadcastManager.unregisterReceiver(networkBroadcastReceiver)
    }

    private val networkBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "NetworkAvailable" -> {
                    PAALogger.info("Network available")
                    // Getting the network back triggers an endpoint refresh.
                    updateEndpoints()
                }
                "NetworkNOTAvailable" -> PAALogger.info("Network not available")
            }
        }
    }
}
