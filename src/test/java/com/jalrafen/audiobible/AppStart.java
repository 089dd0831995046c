package com.jalrafen.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalrafen.audiobible.activity.InitActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as its host does: the manifest's launcher intent opens InitActivity, and every
 * screen that the app then starts is opened in turn, until one stays. Clicks nothing.
 */
public final class AppStart
{
    public final List<Intent> route = new ArrayList<>();
    public Activity screen;
    /** The host's handle on the screen's lifecycle (pause, stop, restart, resume). */
    public ActivityController<? extends Activity> controller;

    /** Runs the main looper (and lets background work finish) until done or the time is up. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end)
        {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean())
                return true;
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    public static Intent launcherIntent()
    {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, InitActivity.class);
    }

    /** Follows the route from the launcher intent; each screen opens as the one on top. */
    public static AppStart start(long timeoutMillis)
    {
        return follow(launcherIntent(), timeoutMillis);
    }

    public static AppStart follow(Intent first, long timeoutMillis)
    {
        return follow(first, timeoutMillis, null);
    }

    /** Starts the app and stops following once a screen of the class {@code last} is open. */
    public static AppStart start(long timeoutMillis, Class<? extends Activity> last)
    {
        return follow(launcherIntent(), timeoutMillis, last);
    }

    public static AppStart follow(Intent first, long timeoutMillis, Class<? extends Activity> last)
    {
        AppStart start = new AppStart();
        Application app = RuntimeEnvironment.getApplication();
        Host.install();
        Intent next = first;
        long end = System.currentTimeMillis() + timeoutMillis;
        while (next != null)
        {
            start.route.add(next);
            if (start.route.size() > 1)
                Host.serve();
            Class<? extends Activity> cls = activityClass(next);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
            start.screen = controller.get();
            start.controller = controller;
            Intent[] started = new Intent[1];
            runUntil(() -> {
                Intent i = shadowOf(app).getNextStartedActivity();
                while (i != null)
                {
                    started[0] = i;
                    i = shadowOf(app).getNextStartedActivity();
                }
                Intent fromActivity = shadowOf(start.screen).getNextStartedActivity();
                while (fromActivity != null)
                {
                    started[0] = fromActivity;
                    fromActivity = shadowOf(start.screen).getNextStartedActivity();
                }
                return started[0] != null || (last != null && last.isInstance(start.screen));
            }, Math.max(0, end - System.currentTimeMillis()));
            next = started[0];
            if (next != null && next.getComponent() == null)
            {
                // another app's screen (a browser, a store): the host would leave this app here
                start.route.add(next);
                next = null;
            }
            if (next == null)
                controller.visible();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return start;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent)
    {
        try
        {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
