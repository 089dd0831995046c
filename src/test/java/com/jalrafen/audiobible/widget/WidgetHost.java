package com.jalrafen.audiobible.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalrafen.audiobible.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** A visible screen in the app's theme for a widget under test, and the passing of time on it. */
final class WidgetHost
{
    private WidgetHost()
    {
    }

    static Activity open()
    {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        controller.get().setTheme(R.style.AppTheme);
        return controller.start().resume().visible().get();
    }

    static void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
