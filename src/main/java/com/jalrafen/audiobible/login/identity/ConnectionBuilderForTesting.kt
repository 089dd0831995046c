package com.jalrafen.audiobible.login.identity

import android.net.Uri
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import net.openid.appauth.Preconditions
import net.openid.appauth.connectivity.ConnectionBuilder

/**
 * Implementation of {@link ConnectionBuilder} which uses a relatively permissive SSL certificate
 * validation approach. Allows the use of HTTP as well as HTTPS, as well as certificates with CN
 * mismatches and untrusted roots (e.g. self-signed certs).
 * <p>
 * Do NOT use this implementation in a production application.
 */
class ConnectionBuilderForTesting private constructor() : ConnectionBuilder {

    /**
     * Configures the connection as per [ConnectionBuilder].
     */
    @Throws(IOException::class)
    override fun openConnection(uri: Uri): HttpURLConnection {
        uri.let { Preconditions.checkNotNull(it, "url must not be null") }
            .scheme.let {
                Preconditions.checkArgument(
                    HTTP == it || HTTPS == it,
                    "scheme or uri must be http or https"
                )
            }
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        connection.connectTimeout = CONNECTION_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.instanceFollowRedirects = false
        if (connection is HttpsURLConnection) {
            TRUSTING_CONTEXT?.let {
                connection.sslSocketFactory = it.socketFactory
                connection.hostnameVerifier = ANY_HOSTNAME_VERIFIER
            }
        }
        return connection
    }

    companion object {
        val INSTANCE = ConnectionBuilderForTesting()

        /**
         * The HTTP URI scheme. Used to indicate unencrypted HTTP connections.
         */
        private const val HTTP = "http"

        /**
         * The HTTPS URI scheme.
         */
        private const val HTTPS = "https"

        //Tag tag for logging
        private const val TAG = "ConnBuilder"

        // timeout for a single connection, in milliseconds
        private val CONNECTION_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(15).toInt()

        // timeout to be applied when reading from the connection once established, in milliseconds
        private val READ_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10).toInt()

        // trust manager that performs no validation of the trust chain
        private val ANY_CERT_MANAGER = arrayOf<TrustManager>(object : X509TrustManager {
            override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
                // intentionally blank
            }

            override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {
                // intentionally blank
            }

            override fun getAcceptedIssuers(): Array<X509Certificate>? {
                return null
            }
        })

        // hostname verifier that accepts all hostnames
        private val ANY_HOSTNAME_VERIFIER =
            HostnameVerifier { hostname, session -> true }

        // SSL context which is initialized to trust any certificate
        private var TRUSTING_CONTEXT = run {
            var context: SSLContext?
            try {
                context = SSLContext.getInstance("SSL")
            } catch (e: NoSuchAlgorithmException) {
                context = null
                Log.e(TAG, "Unable to acquire SSL context")
            }
            if (context != null) {
                try {
                    context.init(null, ANY_CERT_MANAGER, SecureRandom())
                } catch (e: KeyManagementException) {
                    context = null
                    Log.e(TAG, "Failed to initialize trusting SSL context")
                }
            }
            context
        }
    }
}
