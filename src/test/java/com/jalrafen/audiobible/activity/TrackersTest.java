/*
 * Exercises the reading-tracker screens under Robolectric: the tracker list, the add and edit
 * form, the tracker details and the chapter screen of one book. Each screen is built by open from
 * the intent that the previous screen started, which nextStarted takes off the application's
 * queue, so every click must come before its matching nextStarted call. Trackers are stored in
 * TrackerManager, and the screens catch up with it asynchronously. For that reason every check on
 * shown text polls with AppStart.runUntil instead of asserting right after a click. row finds a
 * tracker's row by name by forcing the RecyclerView to lay out each position in turn.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.tracker.Tracker;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.widget.PercentageIndicatorView;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Reading trackers, added, marked as read and shown with their progress. */
@RunWith(AppTestRunner.class)
public class TrackersTest
{

    @Test
    public void trackerIsAddedMarkedReadAndShowsItsProgress()
    {
        // Starts the app and allows it up to 60 seconds to get ready before any screen is opened.
        AppStart.start(60000);
        Activity list = open(new Intent(RuntimeEnvironment.getApplication(), TrackersActivity.class));
        list.findViewById(R.id.add_button).performClick();
        Activity editor = open(nextStarted());
        assertTrue(editor instanceof TrackerAddOrEditActivity);
        // A new tracker is bound to the current Bible, whose abbreviation here is SPL.
        assertEquals("the current Bible is tracked", "SPL", ((TextView) editor.findViewById(R.id.tracker_bible_text_view)).getText().toString());
        ((EditText) editor.findViewById(R.id.tracker_name_edit_text)).setText("My Year");
        editor.findViewById(R.id.tracker_save_button).performClick();
        // Saving closes the editor. The list is expected to pick up the new tracker by itself.
        assertTrue(editor.isFinishing());

        RecyclerView rows = ((DragListView) list.findViewById(R.id.list_view)).getRecyclerView();
        // The list refreshes from TrackerManager after the save, so the row may appear only after
        // a few turns of the loop.
        assertTrue("the list follows the stored trackers", AppStart.runUntil(() -> row(rows, "My Year") != null, 10000));
        row(rows, "My Year").performClick();
        Intent detailsIntent = nextStarted();
        Tracker tracker = find("My Year");
        // The details screen learns which tracker to show from the trackerID extra, which must
        // match the stored tracker's id.
        assertEquals((long) tracker.getId(), detailsIntent.getLongExtra("trackerID", 0));
        // The tracker covers the four books of the sample Bible.
        assertEquals(4, tracker.getBookCount());

        Activity details = open(detailsIntent);
        TextView chaptersRead = details.findViewById(R.id.bible_chapters_complete);
        // A new tracker starts with no chapters read. The count is filled in asynchronously, so
        // even the 0 has to be waited for.
        assertTrue(AppStart.runUntil(() -> "0".equals(chaptersRead.getText().toString()), 5000));
        // The book cell with tag 3 is expected to be the one labelled Jn.
        View john = details.findViewById(R.id.t2_constraint_layout).findViewWithTag(3);
        assertEquals("Jn", ((TextView) john).getText().toString());
        john.performLongClick();
        // Marking John read raises the count from 0 to 2, which shows that the book has two
        // chapters here.
        assertTrue("a long press marks the whole book read", AppStart.runUntil(() -> "2".equals(chaptersRead.getText().toString()), 5000));
        assertTrue(john.isSelected());

        john.performClick();
        Activity chapters = open(nextStarted());
        TextView completed = chapters.findViewById(R.id.completedChaptersView);
        assertTrue(AppStart.runUntil(() -> "2".equals(completed.getText().toString()), 5000));
        // Tapping the chapter cell tagged 1 in a fully read book unmarks that chapter, which
        // leaves 1 of 2.
        chapters.findViewById(R.id.chapters_constraint_layout).findViewWithTag(1).performClick();
        assertTrue("a tap on a chapter unmarks it", AppStart.runUntil(() -> "1".equals(completed.getText().toString()), 5000));
        // The details screen, still open underneath, follows the change made on the chapter
        // screen.
        assertTrue(AppStart.runUntil(() -> "1".equals(chaptersRead.getText().toString()), 5000));
        // One chapter of six is 16.67 percent, which is shown rounded as 17%.
        assertEquals("1 of the Bible's 6 chapters", "17%", ((PercentageIndicatorView) details.findViewById(R.id.tracker_details_total_progress)).getPercentageText());
    }

    @Test
    public void trackersAreRenamedAndDeletedInEditMode()
    {
        AppStart.start(60000);
        // The tracker is added straight through TrackerManager, so this test starts at the list
        // and skips the add flow.
        TrackerManager.INSTANCE.addTracker(Tracker.Companion.fromBible("Old name", false, true, Library.manager().getCurrentBible()));
        Activity list = open(new Intent(RuntimeEnvironment.getApplication(), TrackersActivity.class));
        RecyclerView rows = ((DragListView) list.findViewById(R.id.list_view)).getRecyclerView();
        assertTrue(AppStart.runUntil(() -> row(rows, "Old name") != null, 10000));

        list.findViewById(R.id.edit_button).performClick();
        // In edit mode the add button turns into the done button.
        assertEquals(list.getString(R.string.done), ((TextView) list.findViewById(R.id.add_button)).getText().toString());
        // In edit mode, tapping a row opens the editor for that tracker rather than its details.
        row(rows, "Old name").performClick();
        Activity editor = open(nextStarted());
        EditText name = editor.findViewById(R.id.tracker_name_edit_text);
        assertTrue("the editor shows the tracker", AppStart.runUntil(() -> "Old name".equals(name.getText().toString()), 5000));
        name.setText("New name");
        editor.findViewById(R.id.tracker_save_button).performClick();
        assertTrue(AppStart.runUntil(() -> row(rows, "New name") != null, 5000));

        row(rows, "New name").findViewById(R.id.delete).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Delete first asks for confirmation. Only the dialog's positive button removes the
        // tracker.
        assertTrue("a confirmed delete removes it", AppStart.runUntil(() -> row(rows, "New name") == null, 5000));
        list.findViewById(R.id.add_button).performClick();
        // Pressing done a second time returns to normal mode, where the edit button is visible
        // again.
        assertEquals("done leaves edit mode", View.VISIBLE, list.findViewById(R.id.edit_button).getVisibility());
    }

    /**
     * Loads the activity class named in the intent's component, then sets the activity up and
     * makes it visible. It then runs the main loop for 200 ms so the screen's first asynchronous
     * loads can land. A null intent means the click before it started nothing.
     */
    private static Activity open(Intent intent)
    {
        assertNotNull("a screen was opened", intent);
        try
        {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            // The condition is never true, so runUntil simply runs the loop for the whole 200 ms.
            AppStart.runUntil(() -> false, 200);
            return activity;
        }
        catch (ClassNotFoundException e)
        {
            // If the component names a class that cannot be loaded, the test fails.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first stored tracker with this exact name. The test fails when no tracker
     * matches or when TrackerManager returns null.
     */
    private static Tracker find(String name)
    {
        List<Tracker> trackers = TrackerManager.INSTANCE.getTrackers();
        if (trackers != null)
            for (Tracker t : trackers)
                if (name.equals(t.getName()))
                    return t;
        throw new AssertionError("no tracker " + name);
    }

    /**
     * RecyclerView binds views only for positions that are on screen. So each position is scrolled
     * to, and the list is measured and laid out at 480 by 800 pixels, before its holder is
     * fetched. Returns the first row whose name label matches. Returns null when nothing matches
     * or when the list has no adapter yet.
     */
    private static View row(RecyclerView rows, String name)
    {
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++)
        {
            rows.scrollToPosition(i);
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            // contentEquals compares the string with the label's CharSequence as it is, without
            // calling toString on it.
            if (holder != null && name.contentEquals(((TextView) holder.itemView.findViewById(R.id.tracker_name_label)).getText()))
                return holder.itemView;
        }
        return null;
    }

    private static Intent nextStarted()
    {
        // Takes the next started intent off the application's queue, so each call uses up one
        // launch. It returns null when nothing is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
