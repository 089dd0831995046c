/*
 * Robolectric test of the Bible list: it shows two Bibles, installs the remote one from its
 * details screen and selects it, then removes it again, leaving the first Bible as current. The
 * details screen shows different buttons for a remote, an installed and a current Bible, and the
 * test asserts which one is shown in each state. Selecting returns a result, which the test hands
 * back to the list by hand, and the list then closes. The helpers read the list's rows as card
 * titles or, for section headings, a row's first text.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.storage.StorageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The Bible list, installing a Bible from the server, choosing it and removing it. */
@RunWith(AppTestRunner.class)
public class BiblesActivityTest
{
    @After
    public void close()
    {
        StartedApp.endProcess();
    }

    /**
     * Title of the server's second Bible as it appears on its card and its details screen.
     */
    private static final String SAMPLE2 = "Sample Bible, Second Edition";

    @Test
    public void installSelectAndRemoveABibleFromTheList()
    {
        StartedApp.managers();
        BiblesActivity list = open();
        // Polls for up to 10 s until both cards are bound; titles() idles the looper on each poll.
        AppStart.runUntil(() -> titles(list).size() == 2, 10000);
        assertEquals(List.of("Sample Bible", SAMPLE2), titles(list));
        // Rows: the selected heading, the current Bible, the available heading, then the remote
        // Bible.
        assertEquals(List.of(list.getString(R.string.selected), "Sample Bible", list.getString(R.string.bibles_picker_available_tab), SAMPLE2), rows(list));

        // the remote Bible: details with a download button only, then installed from the server
        BibleDetailsActivity details = openDetails(list, SAMPLE2);
        // A Bible that is not installed offers only download; select and remove are hidden.
        assertVisible(details, R.id.bible_details_download_button, R.id.bible_details_select_button, R.id.bible_details_remove_button);
        details.findViewById(R.id.bible_details_download_button).performClick();
        // Waits for both the library to register the Bible and the select button to appear, which
        // marks the end of the install.
        AppStart.runUntil(() -> Library.manager().getBible("sample2") != null
                && details.findViewById(R.id.bible_details_select_button).getVisibility() == View.VISIBLE, 20000);
        assertTrue(new File(StorageManager.manager().getAbsolutePath("bibles"), "sample2/bible.def").exists());
        // Once installed but not current, only select is shown; download and manage are hidden.
        assertVisible(details, R.id.bible_details_select_button, R.id.bible_details_download_button, R.id.bible_details_manage_button);

        details.findViewById(R.id.bible_details_select_button).performClick();
        assertTrue(details.isFinishing());
        assertEquals(BibleDetailsActivity.RESULT_BIBLE_SELECTED_OK, shadowOf(details).getResultCode());
        assertEquals("sample2", Library.manager().getCurrentBible().getIdentifier());
        assertEquals("sample2", UserSettings.getString("currentBible"));
        // Robolectric does not deliver results on its own, so the list is given the result along
        // with the intent it started for a result.
        shadowOf(list).receiveResult(shadowOf(list).peekNextStartedActivityForResult().intent, BibleDetailsActivity.RESULT_BIBLE_SELECTED_OK, null);
        assertTrue("choosing a Bible closes the list", list.isFinishing());

        // the list again: the chosen Bible on top, the other installed one below; remove the chosen one
        BiblesActivity again = open();
        assertEquals(List.of(again.getString(R.string.selected), SAMPLE2, again.getString(R.string.bibles_picker_available_tab), "Sample Bible"),
                rows(again).subList(0, 4));
        BibleDetailsActivity chosen = openDetails(again, SAMPLE2);
        assertVisible(chosen, R.id.bible_details_manage_button, R.id.bible_details_select_button, R.id.bible_details_download_button);
        // With no hidden ids, this call only checks that remove is shown for the current Bible as
        // well.
        assertVisible(chosen, R.id.bible_details_remove_button);
        chosen.findViewById(R.id.bible_details_remove_button).performClick();
        AlertDialog trackers = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the dialog's negative button still lets the removal go ahead; the next step
        // waits for the details screen to finish.
        trackers.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.runUntil(chosen::isFinishing, 10000);

        assertFalse(new File(StorageManager.manager().getAbsolutePath("bibles"), "sample2").exists());
        // With the chosen Bible removed, the only one left becomes current.
        assertEquals("the remaining Bible becomes current", "sample", Library.manager().getCurrentBible().getIdentifier());
        assertEquals(1, Library.manager().getBibles().size());
    }

    private static BiblesActivity open()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BiblesActivity.class);
        BiblesActivity list = StartedApp.open(BiblesActivity.class, intent);
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static BibleDetailsActivity openDetails(BiblesActivity list, String title)
    {
        // Clicks every card whose title matches; a title that is not found is caught by the
        // assertion on the next intent.
        for (View card : cards(list))
            if (title.contentEquals(((TextView) card.findViewById(R.id.bible_card_title_text_view)).getText()))
                card.performClick();
        // peek leaves the recorded start in place, so the receiveResult call in the test can use
        // the same intent later.
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;
        assertEquals(BibleDetailsActivity.class.getName(), intent.getComponent().getClassName());
        BibleDetailsActivity details = StartedApp.open(BibleDetailsActivity.class, intent);
        assertEquals(title, ((TextView) details.findViewById(R.id.bible_details_title_text_view)).getText().toString());
        return details;
    }

    /** Asserts the first button is shown and the others are not. */
    private static void assertVisible(Activity screen, int shown, int... hidden)
    {
        // The hidden buttons must be GONE, so INVISIBLE would fail.
        assertEquals(View.VISIBLE, screen.findViewById(shown).getVisibility());
        for (int id : hidden)
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
    }

    private static List<View> cards(BiblesActivity list)
    {
        RecyclerView recycler = list.findViewById(R.id.card_list_recycler_view);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            if (recycler.getChildAt(i).findViewById(R.id.bible_card_title_text_view) != null)
                cards.add(recycler.getChildAt(i));
        return cards;
    }

    private static List<String> titles(BiblesActivity list)
    {
        ShadowLooper.idleMainLooper();
        List<String> titles = new ArrayList<>();
        for (View card : cards(list))
            titles.add(((TextView) card.findViewById(R.id.bible_card_title_text_view)).getText().toString());
        return titles;
    }

    /** The list's rows in order: section headings and Bible titles. */
    private static List<String> rows(BiblesActivity list)
    {
        RecyclerView recycler = list.findViewById(R.id.card_list_recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
        {
            View row = recycler.getChildAt(i);
            TextView title = row.findViewById(R.id.bible_card_title_text_view);
            // Heading rows have no card title, so the first text found under them, depth-first,
            // stands in; a row with no TextView adds null.
            rows.add(title != null ? title.getText().toString() : firstText(row));
        }
        return rows;
    }

    private static String firstText(View view)
    {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
            {
                String text = firstText(((android.view.ViewGroup) view).getChildAt(i));
                if (text != null)
                    return text;
            }
        return null;
    }
}
