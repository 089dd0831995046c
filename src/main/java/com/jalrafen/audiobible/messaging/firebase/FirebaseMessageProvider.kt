/*
 * Delivers push messages and device tokens from Firebase Cloud Messaging through the
 * FSMessageProvider base class. Construction fails unless Google Play services are available. It
 * then registers itself as the shared instance and asks Firebase for the current token, which is
 * cached and reported with the flag false. _initialize listens for local "firebaseTokenRefreshed"
 * broadcasts, and each one updates the cached token and reports it with the flag true. shutdown
 * stops that listener.
 */
package com.jalrafen.audiobible.messaging.firebase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.messaging.FSMessageProvider
import com.jalrafen.audiobible.messaging.FSMessageProvider.MessageProviderException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseMessageProvider @Throws(MessageProviderException::class) constructor() :
    FSMessageProvider() {
    private var _token: String? = null
    private var _localBroadcastReceiver: LocalBroadcastReceiver? = null
    override fun _initialize(): Boolean {
        // Start listening for token refresh broadcasts
        if (_localBroadcastReceiver == null) {
            _localBroadcastReceiver = LocalBroadcastReceiver()
            LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(
                    _localBroadcastReceiver!!,
                    IntentFilter("firebaseTokenRefreshed")
                )
        }
        notifyProviderInitialized()
        return true
    }

    override fun shutdown() {
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(_localBroadcastReceiver!!)
            // Clearing the field lets a later _initialize register a receiver again.
            _localBroadcastReceiver = null
        }
    }

    override fun onMessage(data: Map<String, String>) {
        getLogger().debug("onMessage called")
        notifyProviderMessageReceived(data)
    }

    override fun OnRegistrationError(error: String) {
        getLogger().error("Device messaging token registration error : $error")
    }

    override fun OnTokenUpdated(token: String) {
        notifyProviderDeviceTokenRefreshed(token, true)
    }

    /**
     * Null until the initial token request succeeds or a refresh broadcast carries a token.
     */
    override fun getToken(): String? {
        return _token
    }

    init {
        // Uses the application context, because the base-class context may not be usable during
        // construction.
        val resultCode =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BibleApplication.getContext())
        if (resultCode != ConnectionResult.SUCCESS) {
            throw MessageProviderException("FCM not supported on this device.")
        }
        _instance = this
        // The listener fires asynchronously after construction. If the request fails, no listener
        // here runs and _token stays null.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token != null) {
                FSMessageProvider.getLogger().info("Firebase Token = $token")
                _token = token
                notifyProviderDeviceTokenRefreshed(_token, false)
            } //TODO If token fails to be config then we have a problem
        }
    }

    /* No-op */
    override fun applicationEnteredBackground() {}

    /* No-op */
    override fun applicationEnteredForeground() {}

    private inner class LocalBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("firebaseTokenRefreshed" == action) {
                // The refreshed token arrives in the "firebaseTokenProperty" extra.
                val token = intent.getStringExtra("firebaseTokenProperty")
                FSMessageProvider.getLogger().info("Firebase Token = $token")
                // A missing token leaves the cached value unchanged, but the null is still passed
                // to the refresh notification below.
                if (token != null) {
                    _token = token
                }

                // Should this be on the main UI thread or other?
                (Thread {
                    // Local broadcasts are delivered on the main thread. Notifying from a new
                    // thread keeps listeners off the thread that delivered the broadcast.
                    notifyProviderDeviceTokenRefreshed(
                        token,
                        true
                    )
                }).start()
            }
        }
    }
}
