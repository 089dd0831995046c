package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.Host;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** What a person sees and taps on the app's screens, for the user content and study tests. */
final class Screen
{
    private Screen()
    {
    }

    private static ActivityController<? extends Activity> main;

    static MainActivity startMain()
    {
        AppStart start = AppStart.start(60000);
        assertEquals(MainActivity.class, start.screen.getClass());
        Host.serve();
        main = start.controller;
        return (MainActivity) start.screen;
    }

    /** Opens the screen that the main screen has just started for a result; the main screen stops. */
    static <A extends Activity> A openedForResult(Class<A> cls)
    {
        Intent intent = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Back from a screen opened for a result: its result goes to the main screen, which comes back. */
    static void back(Activity screen)
    {
        assertTrue(screen.isFinishing());
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        shadowOf(main.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        main.restart().resume();
        wait(500);
    }

    /** Hands an intent that the app started to the (single-task) main screen. */
    static void deliver(Intent intent)
    {
        main.newIntent(intent);
        wait(500);
    }

    /** Taps a bottom tab of the main screen. */
    static void tab(MainActivity main, int tabId)
    {
        main.findViewById(tabId).performClick();
        idle();
    }

    /** Taps the row of the "my content" tab with this title and returns the list it opens. */
    static Fragment openMyContent(MainActivity main, String rowTitle)
    {
        tab(main, R.id.main_tab_user_content);
        View root = fragment(main, UserContentRootFragment.class).requireView();
        if (views(root, v -> v instanceof TextView && rowTitle.contentEquals(((TextView) v).getText())).isEmpty())
        {
            // scrolls the rows, as a person would, to those below the fold
            RecyclerView rows = root.findViewById(R.id.recycler_view);
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            wait(100);
        }
        click(visibleText(root, rowTitle));
        NavigationFragment nav = (NavigationFragment) fragment(main, UserContentFragment.class);
        return nav.getTopFragment();
    }

    /** The fragment of this class, at any depth. */
    static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> cls)
    {
        Fragment found = find(activity.getSupportFragmentManager().getFragments(), cls);
        assertNotNull("no " + cls.getSimpleName(), found);
        return found;
    }

    private static Fragment find(List<Fragment> fragments, Class<? extends Fragment> cls)
    {
        for (Fragment f : fragments)
        {
            Fragment found = cls.isInstance(f) ? f : find(f.getChildFragmentManager().getFragments(), cls);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Taps an item of the toolbar menu of the "my content" tab. */
    static void menu(MainActivity main, int itemId)
    {
        NavigationFragment nav = (NavigationFragment) fragment(main, UserContentFragment.class);
        assertTrue(nav.getToolbar().getMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    /** Taps an item of the list in the dialog on top. */
    static void choose(int index)
    {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Lets the main looper and the clock run (animations, snackbar timeouts). */
    static void idle()
    {
        ShadowLooper.idleMainLooper();
    }

    static void wait(int millis)
    {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Clicks the view, or the nearest clickable view around it. */
    static void click(View view)
    {
        View v = view;
        while (!v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Taps an action of the first card, opening the card first when its actions are hidden. */
    static void cardAction(View list, int expandId, int actionId)
    {
        if (views(list, v -> v.getId() == actionId).isEmpty())
            click(views(list, v -> v.getId() == expandId).get(0));
        click(views(list, v -> v.getId() == actionId).get(0));
    }

    static View visibleText(Activity activity, String text)
    {
        return visibleText(activity.getWindow().getDecorView(), text);
    }

    static View visibleText(View root, String text)
    {
        List<View> found = views(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        assertNotNull("no visible text \"" + text + "\" in " + texts(root), found.isEmpty() ? null : found);
        return found.get(0);
    }

    /** The visible texts under root, in layout order. */
    static List<String> texts(View root)
    {
        List<String> texts = new ArrayList<>();
        for (View v : views(root, v -> v instanceof TextView && ((TextView) v).getText().length() > 0))
            texts.add(((TextView) v).getText().toString());
        return texts;
    }

    /** The texts of the views with this id under root (one per list row). */
    static List<String> texts(View root, int id)
    {
        List<String> texts = new ArrayList<>();
        for (View v : views(root, v -> v.getId() == id))
            texts.add(((TextView) v).getText().toString());
        return texts;
    }

    static List<View> views(View root, Predicate<View> match)
    {
        List<View> found = new ArrayList<>();
        collect(root, match, found);
        return found;
    }

    private static void collect(View view, Predicate<View> match, List<View> found)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (match.test(view))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), match, found);
    }
}
