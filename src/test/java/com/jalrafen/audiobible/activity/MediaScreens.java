package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What a person sees and taps on the feed, store, media and web screens, for their tests. */
final class MediaScreens
{
    /** A feed host as the app names them; the server replacement answers it by path. */
    static final String FEEDS = "https://feeds.example";

    private MediaScreens()
    {
    }

    /** Starts the app from its launcher intent, so its managers are up, and serves its services. */
    static MainActivity startApp()
    {
        AppStart start = AppStart.start(60000);
        assertEquals(MainActivity.class, start.screen.getClass());
        Host.serve();
        return (MainActivity) start.screen;
    }

    static Intent intent(Class<? extends Activity> cls)
    {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /** Opens the screen of this intent as the one on top. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent)
    {
        try
        {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            Host.serve();
            return activity;
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier done)
    {
        assertTrue("timed out waiting for " + what, AppStart.runUntil(done, 15000));
    }

    /** Lets the main looper's clock run on (animations, delayed posts). */
    static void pass(int millis)
    {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The next screen the activity (or the app) started, or null. */
    static Intent started(Activity activity)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static List<View> views(View root, Predicate<View> test)
    {
        List<View> found = new ArrayList<>();
        collect(root, test, found);
        return found;
    }

    private static void collect(View view, Predicate<View> test, List<View> found)
    {
        if (view.isShown() && test.test(view))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), test, found);
    }

    /** The texts of the shown text views with this id, in layout order. */
    static List<String> texts(View root, int id)
    {
        List<String> texts = new ArrayList<>();
        for (View v : views(root, v -> v.getId() == id && v instanceof TextView))
            texts.add(((TextView) v).getText().toString());
        return texts;
    }

    static List<String> texts(Activity activity, int id)
    {
        return texts(activity.getWindow().getDecorView(), id);
    }

    /** The shown text view with exactly this text. */
    static View text(View root, String text)
    {
        List<View> found = views(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        assertEquals("views showing \"" + text + "\"", 1, found.size());
        return found.get(0);
    }

    static View text(Activity activity, String text)
    {
        return text(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the view, or the nearest clickable view around it. */
    static void click(View view)
    {
        View v = view;
        while (!v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        assertNotNull(v);
        assertTrue("nothing clickable at " + view, v.performClick());
        AppStart.runUntil(() -> false, 0);
    }
}
