/*
 * Reports network availability changes in two ways: a local broadcast intent ("NetworkAvailable"
 * carrying the type in "NetworkTypeField", or "NetworkNOTAvailable") and a callback to every
 * NetworkManagerEventSync listener registered through notifyEvent.
 */
package com.jalrafen.audiobible.network;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;

public class NetworkNotifier extends EventNotifier<NetworkManager.NetworkManagerEventSync> {

    public void notifyNetworkAvailable(final int networkType) {
        Intent i = new Intent("NetworkAvailable");
        i.putExtra("NetworkTypeField", networkType);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        bm.sendBroadcast(i);
        // The broadcast is sent before the listener callbacks.
        notifyEvent(netEvent -> netEvent.onNetworkAvailable(networkType));
    }

    public void notifyNetworkNotAvailable() {
        Intent i = new Intent("NetworkNOTAvailable");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        bm.sendBroadcast(i);
        notifyEvent(NetworkManager.NetworkManagerEventSync::onNetworkNotAvailable);
    }


}
