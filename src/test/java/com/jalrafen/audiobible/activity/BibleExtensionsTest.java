/*
 * Robolectric test that waits for the extension manager to hold four extensions, then walks the
 * extension screens. It covers the category list, one category's list, a row that opens a web
 * page, and a verse's list whose lecture item asks for a purchase instead of opening. Screens are
 * built directly with Robolectric. Lists are read as the visible, non-empty texts under the
 * extension list view, depth-first, and rows are tapped by a text they contain.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The Bible extension packages the app content service lists, by category and by verse. */
@RunWith(AppTestRunner.class)
public class BibleExtensionsTest
{
    @Test
    public void categoriesListAndOpenOrAskToBuy()
    {
        StartedApp.managers();
        // Up to 20 s is allowed for the package and the store's linked items to load, until
        // exactly four extensions are known.
        assertTrue("the package and the store's linked items were loaded", AppStart.runUntil(() -> BibleExtensionManager.manager().getAllExtensions().length == 4, 20000));

        Activity categories = open(BibleExtensionCategoriesActivity.class, new Intent()
                .putExtra(BibleExtensionCategoriesActivity.TITLE, "Related content")
                .putExtra(BibleExtensionCategoriesActivity.ALL_EXTENSIONS, true));
        // The first entry is the list's heading, followed by the "All" category and then the
        // remaining categories in the order shown.
        assertEquals(List.of("Categories", "All", "Audio Teaching", "Gospels", "Lectures", "Video", "Word"), rows(categories));
        tap(categories, "Gospels");
        Activity list = open(BibleExtensionsListActivity.class, shadowOf(categories).getNextStartedActivity());
        assertEquals("Gospels", list.getTitle().toString());
        assertEquals(List.of("The Life of Jesus", "The Gospel story in twelve short films.", "John 1, John 2",
                "The Word in John", "A short page on the opening of John.", "John 1:1-5"), rows(list));
        tap(list, "The Word in John");
        // The web screen is started through the application's context, so the intent is read from
        // the application's shadow rather than the list's.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://help.example/pages/about.html", web.getStringExtra(WebActivity.URL));
        assertEquals("The Word in John", web.getStringExtra(WebActivity.TITLE));

        // a verse goes straight to its extensions; the lectures need the package, which is not bought
        Activity verse = open(BibleExtensionCategoriesActivity.class, new Intent()
                .putExtra(BibleExtensionCategoriesActivity.BIBLE_POSITION, new BiblePosition(0, 0, 0)));
        // Given a verse position, the categories screen forwards straight to that verse's list and
        // finishes itself.
        assertTrue(verse.isFinishing());
        list = open(BibleExtensionsListActivity.class, shadowOf(verse).getNextStartedActivity());
        assertEquals(List.of("Creation Lectures", "A lecture series on the first books.", "OT"), rows(list));
        tap(list, "Creation Lectures");
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.purchase_required_string), shadowOf(ask).getTitle().toString());
        // Tapping the unbought lectures only shows the purchase dialog; nothing is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The runner's list of recorded crashes must still be empty.
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    private static Activity open(Class<? extends Activity> cls, Intent intent)
    {
        // setClass sets the target screen, so callers can pass either a bare Intent or one
        // recorded from a previous start.
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static List<String> rows(Activity activity)
    {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(R.id.extension_list_view), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        // Hidden views are skipped together with their children, so only what a user would see is
        // collected.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Taps the row of the list that shows this text. */
    private static void tap(Activity activity, String text)
    {
        ListView list = activity.findViewById(R.id.extension_list_view);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            if (texts.contains(text))
            {
                View row = list.getChildAt(i);
                // performClick returns false when the row has no click listener of its own; the
                // ListView is then given an item click at the adapter position, which is the first
                // visible position plus the child index, for example 2 + 1 = 3.
                if (!row.performClick())
                    list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // The failure message lists the rows that were found.
        throw new AssertionError("no row \"" + text + "\" in " + rows(activity));
    }
}
