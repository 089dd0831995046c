package com.jalrafen.audiobible.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the push message providers (Firebase, Amazon Device Messaging). The provider made last
 * is the shared one. It reports to the MessagingManager that created it, and turns a message into
 * a system notification whose tap opens the app with action "remoteNotification" and the message
 * map as the "notificationData" extra.
 */
public abstract class FSMessageProvider
{
    public static final String ACTION_REMOTE_NOTIFICATION = "remoteNotification";
    private static final String EXTRA_NOTIFICATION_DATA = "notificationData";
    private static final String CHANNEL_ID = "remote_notification_channel";

    private static final Logger _logger = LoggerFactory.getLogger(FSMessageProvider.class);

    protected static FSMessageProvider _instance;

    private Listener _listener;

    public static class MessageProviderException extends Exception
    {
        public MessageProviderException(String message)
        {
            super(message);
        }
    }

    /**
     * What a provider reports; MessagingManager listens.
     */
    interface Listener
    {
        void onProviderInitialized();
        void onProviderError(String error);
        void onDeviceTokenRefreshed(String token, boolean isRefresh);
        void onMessageReceived(Map<String, String> data);
    }

    public static FSMessageProvider getProvider()
    {
        return _instance;
    }

    public static Context getContext()
    {
        return BibleApplication.getContext();
    }

    public static Logger getLogger()
    {
        return _logger;
    }

    void setListener(Listener listener)
    {
        _listener = listener;
    }

    /**
     * Returns whether the provider could start.
     */
    public boolean initialize()
    {
        return _initialize();
    }

    protected abstract boolean _initialize();
    public abstract void shutdown();
    public abstract void applicationEnteredForeground();
    public abstract void applicationEnteredBackground();
    public abstract void onMessage(Map<String, String> data);
    public abstract void OnRegistrationError(String error);
    public abstract void OnTokenUpdated(String token);
    public abstract String getToken();

    protected void notifyProviderInitialized()
    {
        if (_listener != null)
            _listener.onProviderInitialized();
    }

    protected void notifyProviderError(String error)
    {
        if (_listener != null)
            _listener.onProviderError(error);
    }

    protected void notifyProviderDeviceTokenRefreshed(String token, boolean isRefresh)
    {
        if (_listener != null)
            _listener.onDeviceTokenRefreshed(token, isRefresh);
    }

    protected void notifyProviderMessageReceived(Map<String, String> data)
    {
        if (_listener != null)
            _listener.onMessageReceived(data);
    }

    public static boolean isRemoteNotification(Intent intent)
    {
        return intent != null && ACTION_REMOTE_NOTIFICATION.equals(intent.getAction());
    }

    /**
     * The message map of a notification tap, or null when the intent carries none.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> getNotificationData(Intent intent)
    {
        Object data = intent.getSerializableExtra(EXTRA_NOTIFICATION_DATA);
        return data instanceof HashMap ? (HashMap<String, String>) data : null;
    }

    /**
     * Posts the message as a notification: "title" and "body" as its text, the drawable named by
     * "icon" (default ic_app) as its small icon, the default sound when "sound" is set.
     */
    public static void sendNotification(Context context, HashMap<String, String> data)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name_full), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null)
        {
            getLogger().error("No launcher activity for the notification.");
            return;
        }
        intent.setAction(ACTION_REMOTE_NOTIFICATION);
        intent.putExtra(EXTRA_NOTIFICATION_DATA, data);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each notification gets its own request code, so an earlier one keeps its own data.
        int notificationId = (int) (System.currentTimeMillis() & 0x7fffffff);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String icon = data.get("icon");
        int iconId = TextUtils.isEmpty(icon) ? 0 : context.getResources().getIdentifier(icon, "drawable", R.class.getPackage().getName());
        if (iconId == 0)
            iconId = R.drawable.ic_app;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(iconId)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("body")))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (!TextUtils.isEmpty(data.get("sound")))
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Draws any drawable (an adaptive launcher icon too) into a bitmap of its own size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();

        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
