/*
 * Classifies the active network, builds HTTP clients, sends JSON POST requests and manages Wi-Fi
 * locks. `isConnected`, `isNetworkWifi` and `isNetworkMobile` all derive from `connectionType`,
 * which asks `ConnectivityManager` afresh on every read. Requests go from `openUrlPOSTConnection`
 * through `createUrlConnection` to the secure or plain helper picked by URL prefix. `getWifiLock`
 * acquires a lock only while Wi-Fi is the active transport and is meant to be paired with
 * `releaseWifiLock`.
 */
package com.jalrafen.audiobible.util

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.WifiLock
import android.os.Build
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import okhttp3.OkHttpClient
import org.json.JSONObject

object NetworkUtils {

    enum class NetworkType {
        WIFI,
        MOBILE,
        VPN,
        ETHERNET,
        INTERNET,
        UNAVAILABLE,
        UNKNOWN
    }

    /**
     * Fetched once, on first access to `NetworkUtils`, from the context that
     * `BibleApplication.getContext()` returns.
     */
    private val connectivityManager: ConnectivityManager = BibleApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager


    /**
     * False both when there is no active network and when the network has none of the recognised
     * transports or the internet capability.
     */
    @JvmStatic
    val isConnected: Boolean
        get() = connectionType != NetworkType.UNAVAILABLE && connectionType != NetworkType.UNKNOWN

    @JvmStatic
    val isNetworkWifi: Boolean
        get() = connectionType == NetworkType.WIFI

    @JvmStatic
    val isNetworkMobile: Boolean
        get() = connectionType == NetworkType.MOBILE

    /**
     * Checks run in a fixed order, so the first matching transport wins. A network reporting both
     * Wi-Fi and VPN transports yields WIFI. `INTERNET` is only reached when none of the four
     * transports match.
     */
    @JvmStatic
    val connectionType: NetworkType
        get() {
            val network = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            return if (network != null) {
                if (network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    NetworkType.WIFI
                } else if (network.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    NetworkType.MOBILE
                } else if (network.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    NetworkType.VPN
                } else if (network.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    NetworkType.ETHERNET
                } else if (network.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    NetworkType.INTERNET
                } else {
                    NetworkType.UNKNOWN
                }
            } else {
                NetworkType.UNAVAILABLE
            }
        }


    /**
     * Also assigns a User-Agent header value.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun createUrlConnection(url: String, userAgent: String): HttpURLConnection {
        val conn = if (url.lowercase(Locale.getDefault()).startsWith("https")) {
            createSecureUrlConnection(url)
        } else {
            createUnsecureUrlConnection(url)
        }

        // The headers declare a JSON request and response in UTF-8. Both timeouts are in
        // milliseconds, so 10000 is ten seconds.
        with(conn) {
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Connection", "Keep-Alive")
            setRequestProperty("Accept-Charset", "utf-8")

            readTimeout = 10000
            connectTimeout = 10000
        }

        return conn
    }


    /**
     * Creates a non-SSL URL connection.
     */
    @Throws(IOException::class)
    @JvmStatic
    private fun createUnsecureUrlConnection(urlStr: String): HttpURLConnection {
        val url = URL(urlStr)
        return url.openConnection() as HttpURLConnection
    }


    /**
     * Creates a SSL URL connection.
     */
    @Throws(IOException::class)
    @JvmStatic
    private fun createSecureUrlConnection(urlStr: String): HttpsURLConnection {
        val url = URL(urlStr)
        // Opens the connection without connecting, so callers can still set the method, headers
        // and timeouts.
        val urlConnection = url.openConnection() as HttpsURLConnection

        // The verdict is the platform default verifier's result for this hostname and session.
        urlConnection.hostnameVerifier = HostnameVerifier { hostname: String, session: SSLSession ->
            var retval = false

            // first we must get the default to include the regular check
            retval =
                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)

            if (!retval) {
                // if the regular check failed, the host is not accepted, own domain included
                if (!hostname.endsWith(".publisher.example")) {
                    retval = false

                } else {
                    retval = false
                }
            }

            retval
        }

        return urlConnection
    }


    @Throws(IOException::class)
    @JvmStatic
    fun openUrlPOSTConnection(url: String, userAgent: String, parameters: JSONObject?): HttpURLConnection {
        val conn = createUrlConnection(url, userAgent)
        // A null `parameters` gives a null body, and then nothing is written.
        val queryString = parameters?.toString()?.toByteArray(StandardCharsets.UTF_8)?.toString(Charsets.UTF_8)

        // `doOutput` and the other settings must be set before `connect()`, because the connection
        // rejects them once connected.
        with(conn) {
            requestMethod = "POST"
            doInput = true
            doOutput = true
            useCaches = false
            connect()
        }

        if (null != queryString) {
            // Writes the JSON text as UTF-8 after connecting. The `finally` block flushes and
            // closes the writer and the stream even if the write throws. The caller then reads the
            // response from the returned connection.
            conn.outputStream.let { outStream ->
                OutputStreamWriter(outStream, StandardCharsets.UTF_8).buffered().let { writer ->
                    try {
                        writer.write(queryString)
                    } finally {
                        writer.flush()
                        writer.close()
                        outStream.close()
                    }
                }
            }
        }

        return conn
    }


    /**
     * Returns 'true' if [path] is string starting with "http://" or "https://" (ignoring case).
     *
     * @param path [String] to use for check
     * @return 'true' if [path] starts with a url scheme
     */
    @JvmStatic
    fun isWebUrl(path: String?): Boolean {
        return path != null && (path.startsWith("https://", ignoreCase = true) || path.startsWith("http://", ignoreCase = true))
    }


    @JvmStatic
    fun displayNetworkNotAvailableDialog(context: Context, msg: String) {
        // `msg` is inserted into the wrapper format string. The OK button has a null listener, so
        // it only dismisses the dialog.
        val message = context.getString(R.string.check_network_settings_msg_wrapper_format, msg)

        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.network_not_available))
            .setMessage(message)
            .setPositiveButton(context.getString(R.string.ok), null)
            .show()
    }


    @Suppress("DEPRECATION")
    @SuppressLint("ObsoleteSdkInt")
    @JvmStatic
    fun getWifiLock(context: Context): WifiLock? {
        var wifiLock: WifiLock? = null

        // Returns null without touching `WifiManager` when the active network is not Wi-Fi.
        if (isNetworkWifi) {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

            // On API 34 and above the low-latency mode is used, and below that the
            // high-performance mode. The lock is tagged with the context's class name.
            wifiLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, context.javaClass.name)

            } else {
                wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, context.javaClass.name)
            }

            // With reference counting off, one `release()` frees the lock however many times it
            // was acquired.
            wifiLock.setReferenceCounted(false)
            wifiLock.acquire()
        }

        return wifiLock
    }


    @JvmStatic
    fun releaseWifiLock(wifiLock: WifiLock?) {
        // Null or already released locks are ignored, so calling this more than once is harmless.
        if (wifiLock != null && wifiLock.isHeld) {
            wifiLock.release()
        }
    }


    @JvmStatic
    fun createHttpClient(connectionTimeout: Long = 10L, readTimeout: Long = 10L, writeTimeout: Long = 10L): OkHttpClient {
        val builder = OkHttpClient()
            .newBuilder()
            .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)

        // The same rule as the `HttpsURLConnection` verifier: the platform default verifier's
        // result decides, with case ignored in the suffix comparison.
        builder.hostnameVerifier { hostname: String, session: SSLSession ->
            var retval: Boolean

            // first we must get the default to include the regular check
            retval = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
            if (!retval) {
                // if the regular check failed, the host is not accepted, own domain included
                if (!hostname.endsWith(".publisher.example", ignoreCase = true)) {
                    retval = false

                } else {
                    retval = false
                }
            }

            retval
        }

        return builder.build()
    }
}
