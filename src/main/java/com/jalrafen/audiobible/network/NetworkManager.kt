/*
 * Watches device connectivity through a ConnectivityManager network callback and turns status
 * changes into network-available or network-unavailable notifications for listeners. initialize
 * registers the callback once; shutdown unregisters it and clears the flag, so the two calls are
 * meant to alternate. Each callback that reports a change ignores the network it was given and
 * re-reads the overall state from NetworkUtils before notifying.
 */
package com.jalrafen.audiobible.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.EventSync
import com.jalrafen.audiobible.util.NetworkUtils

class NetworkManager : ManagerHelper<NetworkManager.NetworkManagerEventSync, NetworkNotifier>(), IManager {
    private var initialized = false
    /**
     * With both transports listed, a network on either cellular or Wi-Fi matches, provided it also
     * offers internet access.
     */
    private val networkRequest: NetworkRequest = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

    companion object {
        // Resolved through Managers on every access rather than cached here.
        val manager: NetworkManager
            get() {
                return Managers.get(NetworkManager::class.java)
            }
    }

    /**
     * Listeners override only the handlers they need, since the defaults do nothing; the constants
     * name the events and the field that carries the network type.
     */
    abstract class NetworkManagerEventSync : EventSync() {
        companion object {
            const val NETWORK_AVAILABLE = "NetworkAvailable"
            const val NETWORK_AVAILABLE_TYPE_FIELD = "NetworkTypeField"
            const val NETWORK_NOT_AVAILABLE = "NetworkNOTAvailable"
        }

        open fun onNetworkAvailable(networkType: Int) {}
        open fun onNetworkNotAvailable() {}
    }

    override fun createNotifier(): NetworkNotifier {
        return NetworkNotifier()
    }

    override fun initialize() {
        logger.info("Initializing NetworkManager.")
        // The flag prevents a second registration of the same callback, which ConnectivityManager
        // rejects with an exception.
        if (!initialized) {
            startWatchingNetwork()
            initialized = true
        }
    }

    override fun postInitialize() { }

    override val isInitialized: Boolean
        get() = initialized

    override fun shutdown() {
        // Clearing the flag lets a later initialize register the callback again.
        stopWatchingNetwork()
        initialized = false
    }

    override fun doUpdate() { }

    private val connectivityCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        // onAvailable, onUnavailable and onLost all recompute status from NetworkUtils, so losing
        // one network while another is still connected still reports available.
        override fun onAvailable(network: Network) {
            logger.info("ConnectivityManager.NetworkCallback onAvailable $network")
            updateNetworkStatus()
        }

        override fun onUnavailable() {
            logger.info("ConnectivityManager.NetworkCallback onUnavailable")
            updateNetworkStatus()
        }

        // Blocked-status, capability and link changes send no notification.
        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        }

        override fun onLosing(network: Network, maxMsToLive: Int) {
            logger.info("ConnectivityManager.NetworkCallback onLosing $network: max ms to live = $maxMsToLive")
        }

        override fun onLost(network: Network) {
            logger.info("ConnectivityManager.NetworkCallback onLost $network")
            updateNetworkStatus()
        }
    }

    private fun startWatchingNetwork() {
        val connectivityManager = BibleApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerNetworkCallback(networkRequest, connectivityCallback)
    }

    private fun stopWatchingNetwork() {
        val connectivityManager = BibleApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(connectivityCallback)
    }

    private fun updateNetworkStatus() {
        if (NetworkUtils.isConnected) {
            logger.info("Connected to ${NetworkUtils.connectionType.name}")
            // The type is sent as its enum ordinal, so receivers must decode it against the same
            // enum order, and reordering that enum would change what each number means. With a
            // null notifier the event is dropped.
            notifier?.notifyNetworkAvailable(NetworkUtils.connectionType.ordinal)
        } else {
            notifier?.notifyNetworkNotAvailable()
            logger.info("Not connected to network.")
        }
    }
}
