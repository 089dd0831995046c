/*
 * initialize builds one provider and attaches the listener, and only when the provider reports a
 * successful start does it register the receiver for foreground and background broadcasts.
 * shutdown undoes both under the same flag. The listener is the provider's only way back into this
 * class: token reports are stored and every other event is just logged. getDeviceToken prefers the
 * reported token over the one the provider holds.
 */
package com.jalrafen.audiobible.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.adm.AmazonMessagingProvider;
import com.jalrafen.audiobible.messaging.firebase.FirebaseMessageProvider;
import com.jalrafen.audiobible.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote notifications: picks the push provider of the platform (Amazon Device Messaging on
 * Amazon devices, Firebase elsewhere), keeps its device token, and tells it when the app enters
 * the foreground or background. It counts as initialized only when a provider started, and is
 * off when BuildConfig.ENABLE_REMOTE_NOTIFICATIONS is false.
 */
public class MessagingManager implements IManager
{
    private final Logger _logger = LoggerFactory.getLogger(MessagingManager.class);
    private FSMessageProvider _provider;
    /**
     * This flag is true only after provider.initialize succeeded, and it guards both registering
     * and unregistering the receiver, so the two stay paired.
     */
    private boolean _bInitialized;
    /**
     * Set by onDeviceTokenRefreshed; it stays null until the first report arrives.
     */
    private String _deviceToken;
    // The app names no service that registers the token with SNS, so the endpoint ARN and the
    // topic subscriptions stay unknown.
    private String _snsEndpointARN;
    /**
     * Nothing in this class adds to the list, and getMessageTopics hands out this list itself
     * rather than a copy.
     */
    private final ArrayList<MessageTopics.Topic> _topics = new ArrayList<>();

    private final BroadcastReceiver _localBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_provider == null)
                return;
            if (BibleApplication.ACTION_APPLICATION_ENTERED_FOREGROUND.equals(intent.getAction()))
                _provider.applicationEnteredForeground();
            else if (BibleApplication.ACTION_APPLICATION_ENTERED_BACKGROUND.equals(intent.getAction()))
                _provider.applicationEnteredBackground();
        }
    };

    private final FSMessageProvider.Listener _providerListener = new FSMessageProvider.Listener()
    {
        @Override
        public void onProviderInitialized()
        {
            _logger.info("Message provider initialized.");
        }

        @Override
        public void onProviderError(String error)
        {
            _logger.error("Message provider error: " + error);
        }

        @Override
        public void onDeviceTokenRefreshed(String token, boolean isRefresh)
        {
            _logger.info("Device token " + (isRefresh ? "refreshed." : "received."));
            // The first token and every refresh alike overwrite the stored value.
            _deviceToken = token;
        }

        @Override
        public void onMessageReceived(Map<String, String> data)
        {
            _logger.info("Message received: " + data);
        }
    };

    public MessagingManager()
    {
    }

    public static MessagingManager manager()
    {
        return Managers.get(MessagingManager.class);
    }

    @Override
    public void initialize()
    {
        // A call after a successful start does nothing, while after a failed start the flag is
        // still false, so a later call builds a new provider.
        if (_bInitialized || !BuildConfig.ENABLE_REMOTE_NOTIFICATIONS)
            return;

        try
        {
            // Either the Kindle check or the "amazon" platform is enough to choose ADM.
            if (DeviceUtils.isKindleDevice() || "amazon".equals(BibleApplication.getPlatform()))
                _provider = new AmazonMessagingProvider();
            else
                _provider = new FirebaseMessageProvider();
        }
        catch (FSMessageProvider.MessageProviderException e)
        {
            _logger.error("No message provider: " + e.getMessage());
            // The provider field is not assigned when the constructor throws, and the manager
            // stays uninitialized.
            return;
        }

        // The listener is set before initialize, so reports raised during start-up already reach
        // it.
        _provider.setListener(_providerListener);
        // On false the provider stays assigned but no receiver is registered.
        _bInitialized = _provider.initialize();
        if (_bInitialized)
        {
            IntentFilter filter = new IntentFilter(BibleApplication.ACTION_APPLICATION_ENTERED_FOREGROUND);
            filter.addAction(BibleApplication.ACTION_APPLICATION_ENTERED_BACKGROUND);
            // Local broadcasts are delivered only within this app's process.
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).registerReceiver(_localBroadcastReceiver, filter);
        }
    }

    @Override
    public boolean isInitialized()
    {
        return _bInitialized;
    }

    @Override
    public void postInitialize()
    {
    }

    @Override
    public void doUpdate()
    {
    }

    @Override
    public void shutdown()
    {
        if (_bInitialized)
        {
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
            _provider.shutdown();
            // Resetting the flag lets a later initialize build a fresh provider.
            _bInitialized = false;
        }
    }

    public boolean isProviderAvailable()
    {
        // The provider field can be non-null after a failed start, so both checks are needed.
        return _provider != null && _bInitialized;
    }

    /**
     * The token of the last report, else the provider's own, which may still be null.
     */
    public String getDeviceToken()
    {
        // Before any report this returns provider.getToken(); once "abc" has been reported, it
        // returns "abc" even if the provider's own token changes later without a report.
        return _deviceToken != null ? _deviceToken : (_provider != null ? _provider.getToken() : null);
    }

    public String getSNSEndpointARN()
    {
        return _snsEndpointARN;
    }

    public ArrayList<MessageTopics.Topic> getMessageTopics()
    {
        return _topics;
    }
}
