/*
 * Delivers Firebase data messages to the app's messaging service, taps the notification it posts
 * and checks what the main screen does with the intent. deliver builds the service, passes in the
 * message and returns the last notification posted. tap checks the content intent is marked as a
 * remote notification and starts the main screen with it. started drains every screen the activity
 * started and keeps the last of the wanted class. A menu action runs when type is menuaction and
 * is not run when type is absent.
 */
package com.jalrafen.audiobible.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.messaging.firebase.FSFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class PushMessageTest
{
    /** Firebase hands the message to the app's messaging service; returns the notification it posted. */
    private static Notification deliver(RemoteMessage.Builder message)
    {
        Robolectric.buildService(FSFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // The newest notification is last; with none posted, get(-1) throws.
        return shown.get(shown.size() - 1);
    }

    /** Taps the notification: the app starts from its intent and the main screen takes it over. */
    private static MainActivity tap(Notification notification)
    {
        // Reads the intent the PendingIntent was built from.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(FSMessageProvider.isRemoteNotification(intent));
        return StartedApp.main(intent);
    }

    /** The screen of this class that the activity started, or null. */
    private static Intent started(Activity activity, Class<?> cls)
    {
        Intent found = null;
        // Takes every started intent off the queue, leaving none for later reads; intents without
        // a component are skipped.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity())
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                found = i;
        return found;
    }

    @Test
    public void pushedMenuActionRunsWhenItsNotificationIsTapped()
    {
        // Title and body come from data fields of the same names; value is the page the web action
        // opens.
        Notification notification = deliver(new RemoteMessage.Builder("app@fcm.example")
                .addData("type", "menuaction").addData("action", "web").addData("value", "https://pages.example/pages/about.html")
                .addData("title", "About us").addData("body", "Read about the app"));
        assertEquals("About us", shadowOf(notification).getContentTitle().toString());
        assertEquals("Read about the app", shadowOf(notification).getContentText().toString());
        assertEquals(R.drawable.ic_app, notification.getSmallIcon().getResId());

        MainActivity main = tap(notification);
        Intent web = started(main, WebActivity.class);
        assertNotNull("the menu action opened no web page", web);
        assertEquals("About us", web.getStringExtra("title"));
        // startsWith, since the opened url may carry more after the page's own.
        assertTrue(web.getStringExtra("url").startsWith("https://pages.example/pages/about.html"));
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void onlyMenuActionMessagesRunAnAction()
    {
        Notification notification = deliver(new RemoteMessage.Builder("app@fcm.example")
                .addData("action", "web").addData("value", "https://pages.example/pages/about.html")
                .addData("default", "A plain announcement"));
        assertEquals("a message without body shows its default text", "A plain announcement", shadowOf(notification).getContentText().toString());

        MainActivity main = tap(notification);
        assertNull(started(main, WebActivity.class));
        assertEquals("[]", AppTestRunner.crashes.toString());
    }
}
