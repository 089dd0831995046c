/*
 * Drives the network manager through a lost connection and a regained Wi-Fi connection under
 * Robolectric, and checks the local broadcasts that follow. The test starts the app's managers and
 * registers one receiver for four actions. It then changes the shadow connectivity state and calls
 * every registered network callback by hand. Each phase waits until at least two entries are
 * heard, then compares them in order after dropping repeats.
 */
package com.jalrafen.audiobible.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class NetworkManagerTest
{
    @Test
    public void losingAndRegainingTheNetworkPausesAndResumesDownloads()
    {
        // The managers are started first so that NetworkManager is initialized, and its callbacks
        // are expected among those read from the shadow ConnectivityManager below.
        StartedApp.managers();
        assertTrue(Managers.isInitialized(NetworkManager.class));

        Context app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Records the action, with ":" and the type when the intent carries
                // NetworkTypeField, e.g. "NetworkAvailable:" followed by the WIFI ordinal.
                heard.add(intent.getAction() + (intent.hasExtra("NetworkTypeField") ? ":" + intent.getIntExtra("NetworkTypeField", -1) : ""));
            }
        };
        for (String action : new String[] {"NetworkAvailable", "NetworkNOTAvailable", DownloadService.ACTION_DOWNLOAD_QUEUE_PAUSED, DownloadService.ACTION_DOWNLOAD_QUEUE_RESUMED})
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = cm.getActiveNetwork();
        // The active network info is cleared before onLost is delivered, so that
        // NetworkUtils.isConnected reports no connection afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onLost(wifi);
        // Waits up to 5000 ms for two entries: the unavailability broadcast and the queue pause,
        // in that order.
        AppStart.runUntil(() -> heard.size() >= 2, 5000);
        assertFalse(NetworkUtils.isConnected());
        assertEquals(List.of("NetworkNOTAvailable", DownloadService.ACTION_DOWNLOAD_QUEUE_PAUSED), distinct(heard));

        heard.clear();
        // A new network with id 7 is announced, while the Wi-Fi info and capabilities are attached
        // to whatever the shadow reports as the active network.
        Network network = ShadowNetwork.newInstance(7);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Wi-Fi transport plus the Internet capability is what the expected type field, the WIFI
        // ordinal, is checked against.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(network);
        AppStart.runUntil(() -> heard.size() >= 2, 5000);
        assertTrue(NetworkUtils.isConnected());
        assertEquals(List.of("NetworkAvailable:" + NetworkUtils.NetworkType.WIFI.ordinal(), DownloadService.ACTION_DOWNLOAD_QUEUE_RESUMED), distinct(heard));
        // The runner collects crashes during the test, and its list must still be empty.
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    /** Download services of earlier tests in this JVM still listen on the shared broadcast manager. */
    private static List<String> distinct(List<String> heard)
    {
        return heard.stream().distinct().collect(java.util.stream.Collectors.toList());
    }
}
