/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed registration token is rebroadcast inside
 * the app as a local intent. Each incoming message is flattened into a string map, shown as an app
 * notification, and then relayed to the Firebase provider if one exists. The map starts from the
 * message's data payload and is overlaid with the notification's fields, with fallbacks for body
 * and icon. Any exception while a message is processed is logged rather than propagated.
 */
package com.jalrafen.audiobible.messaging.firebase;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Local broadcast action sent on token refresh; the token itself travels in the extra named by
     * FIREBASE_TOKEN_PROPERTY.
     */
    static final String FIREBASE_TOKEN_REFRESHED = "firebaseTokenRefreshed";
    static final String FIREBASE_TOKEN_PROPERTY = "firebaseTokenProperty";

    private Logger _logger;

    /**
     * Gets or initializes a logger for this class.
     *
     * @return A Logger for this class.
     */
    private Logger getLogger() {
        if (_logger == null) {
            _logger = LoggerFactory.getLogger( FSFirebaseMessagingService.class );
        }
        return _logger;
    }

    @Override
    public void onNewToken(String token) {
        getLogger().debug("Refreshed token: " + token);

        Intent i = new Intent(FIREBASE_TOKEN_REFRESHED);
        i.putExtra(FIREBASE_TOKEN_PROPERTY, token);
        // Uses FSMessageProvider's context rather than the service, so receivers registered with
        // that context's LocalBroadcastManager get the token.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(FSMessageProvider.getContext());
        bm.sendBroadcast(i);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        getLogger().info("**********  Notification Received **************");
        try {
            getLogger().debug("From: " + remoteMessage.getFrom());

            // Remote data.
            HashMap<String,String> notification = fillData(remoteMessage);

            // Send app notification.
            FSMessageProvider.sendNotification(this, notification);

            // Relay message to the Firebase provider.
            FSMessageProvider p = FirebaseMessageProvider.getProvider();
            // A null provider still leaves the notification shown above; only the relay is
            // skipped.
            if (p != null) {
                getLogger().info("Relaying message to provider.");
                p.onMessage(notification);
            } else {
                getLogger().info("Firebase provider not available.");
            }
        } catch (Exception e) {
            getLogger().error("Error processing remote message", e);
        }
    }

    private HashMap<String,String> fillData(RemoteMessage remoteMessage) {
        // Remote data.
        HashMap<String,String> status = new HashMap<>(remoteMessage.getData());

        // Notification keys.
        String title = null;
        String body = null;
        String icon = null;
        String sound = null;

        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            icon = remoteMessage.getNotification().getIcon();
            sound = remoteMessage.getNotification().getSound();
        }
        // Notification fields overwrite data keys of the same name, so a data "title" is replaced
        // when the notification has one.
        if (title != null)
            status.put("title", title);
        if (body != null) {
            status.put("body", body);
        } else if (status.get("default") != null) {
            status.put("body", status.get("default"));
        }
        if (sound != null)
            status.put("sound", sound);
        // "ic_app" is used only when neither the data nor the notification gives an icon; a
        // non-empty notification icon overrides a data "icon".
        if (status.get("icon") == null && ((icon == null || icon.isEmpty())))
            icon = "ic_app";
        if (icon != null && !icon.isEmpty())
            status.put("icon", icon);
        return status;
    }
}
