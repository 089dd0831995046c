package com.jalrafen.audiobible;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** Runs the app's start screen until it has built the managers and handed over to the main screen. */
public final class StartedApp
{
    private StartedApp()
    {
    }

    public static void managers()
    {
        start(AppStart.launcherIntent());
    }

    /**
     * Starts the app with this intent (the launcher's, a link's or a file's) and opens the main
     * screen with the intent the start screen hands it, under whatever the start stacked on top.
     */
    public static MainActivity main(Intent intent)
    {
        Intent main = start(intent);
        assertNotNull("the start did not open the main screen", main);
        MainActivity activity = open(MainActivity.class, main);
        AppStart.runUntil(() -> false, 300);
        return activity;
    }

    /** Opens a screen as the one on top. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent)
    {
        T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Ends the test's app process as the platform would: the process-wide local broadcast manager
     * (a static that outlives Robolectric's per-test application) goes, with the receivers of the
     * test's screens, so they do not answer the next test's broadcasts.
     */
    public static void endProcess()
    {
        try
        {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Intent start(Intent intent)
    {
        InitActivity init = Robolectric.buildActivity(InitActivity.class, intent).setup().get();
        assertTrue("the start screen did not finish", AppStart.runUntil(init::isFinishing, 60000));
        Intent main = null;
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
             i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
            if (i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName()))
                main = i;
        Host.serve();
        return main;
    }
}
