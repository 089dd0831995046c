/*
 * Helpers that answer connectivity questions from the Android ConnectivityManager, hold a Wi-Fi
 * lock while a Wi-Fi network is active, and open, read and save HTTP(S) connections. A connection
 * from createUrlConnection is only configured, not connected; callers set the method and connect,
 * then pass it to writeInputToFile or readStringInput to consume the body.
 */
package com.jalrafen.resourcelib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class NetworkUtils {

    /**
     * The private constructor leaves only static use.
     */
    private NetworkUtils() {
    }

    /**
     * Uses the Network/NetworkCapabilities API: true only when there is an active network and it
     * runs over cellular, Wi-Fi, Ethernet or Bluetooth; a VPN-only or missing network gives false.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network= connectivityManager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            if (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR ) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI ) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))) {

                return true;
            }
        }
        return false;
    }

    /**
     * Uses the legacy NetworkInfo of the active network; with no active network the answer is
     * false rather than an exception.
     */
    public static boolean isNetworkWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null)
            return ni.getType() == ConnectivityManager.TYPE_WIFI;

        return false;
    }

    public static boolean isNetworkMobile(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null)
            return ni.getType() == ConnectivityManager.TYPE_MOBILE;

        return false;
    }

    /**
     * Returns a ConnectivityManager.TYPE_* constant, or -1 when there is no active network.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null)
            return ni.getType();

        return -1;
    }

    /**
     * Returns null unless the active network is Wi-Fi, so callers must pass the result to
     * releaseWifiLock, which accepts null.
     */
    public static WifiManager.WifiLock getWifiLock(Context context) {
        WifiManager.WifiLock lock = null;

        if (isNetworkWifi(context)) {
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            lock = Objects.requireNonNull(wifiMgr).createWifiLock(ExternalResourceProvider.class.getName());
            // Not reference counted, so one release frees the lock however many times it was
            // acquired.
            lock.setReferenceCounted(false);
            lock.acquire();
        }

        return lock;
    }

    /**
     * The isHeld check makes a second release, or a release of an unheld lock, a no-op.
     */
    public static void releaseWifiLock(WifiManager.WifiLock lock) {
        if (lock != null && lock.isHeld())
            lock.release();
    }

    /**
     * Streams the response body into dstFile in 64 KB chunks and returns true only if at least one
     * byte arrived; the file is created or truncated even when the body is empty.
     */
    public static boolean writeInputToFile(HttpURLConnection urlConnection, File dstFile) throws IOException {
        FileOutputStream fos = null;
        try {
            byte[] buf = new byte[65536];
            int count;

            fos = new FileOutputStream(dstFile);
            FileDescriptor fd = fos.getFD();

            try (InputStream in = urlConnection.getInputStream()) {
                int length = 0;
                // read returns -1 only at end of stream, so length only ever adds zero or positive
                // counts.
                while ((count = in.read(buf)) >= 0) {
                    if (count > 0) {
                        fos.write(buf, 0, count);
                    }
                    length += count;
                }
                fos.flush();
                // Forces the written bytes to the storage device before the stream is closed in
                // the finally block.
                fd.sync();

                return length > 0;
            }
        } finally {
            if (fos != null)
                fos.close();
        }
    }

    /**
     * Decodes with the platform default charset and appends "\n" after every line, so a body
     * "a\r\nb" becomes "a\nb\n".
     */
    public static String readStringInput(HttpURLConnection urlConnection) throws IOException {

        StringBuilder builder = new StringBuilder();

        try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {

            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                builder.append(inputLine).append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * If UTF-8 were reported unsupported, the raw input is returned unchanged; otherwise spaces
     * become '+' and reserved characters are percent-encoded, e.g. "a b&c" becomes "a+b%26c".
     */
    public static String urlParameterEncoder(String param) {
        String encParam = param;
        try {
            encParam = URLEncoder.encode(param, "utf-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        return encParam;
    }

    public static HttpURLConnection createUrlConnection(String url, String userAgent) throws IOException {
        if (url.toLowerCase().startsWith("https")) {
            return createSecureUrlConnection(url, userAgent);
        } else {
            return createUnsecureUrlConnection(url, userAgent);
        }
    }

    /**
     * Sets a JSON Accept header and 30-second connect and read timeouts; nothing is sent until the
     * caller connects.
     */
    public static HttpURLConnection createUnsecureUrlConnection(String url, String userAgent) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestProperty("User-Agent", userAgent);
        con.setRequestProperty("Accept", "application/json");

        con.setReadTimeout(30 * 1000);
        con.setConnectTimeout(30 * 1000);

        return con;
    }

    /**
     * Same settings as the plain variant; the cast needs an https URL, which createUrlConnection
     * ensures.
     */
    public static HttpsURLConnection createSecureUrlConnection(String url, String userAgent) throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        con.setRequestProperty("User-Agent", userAgent);
        con.setRequestProperty("Accept", "application/json");
        con.setReadTimeout(30 * 1000);
        con.setConnectTimeout(30 * 1000);

        return con;
    }
}
