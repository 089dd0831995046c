/*
 * Checks the on-demand store and series screens against the catalogue that
 * OnDemandCatalogTest.load supplies. It covers category rows, opening a series through its
 * ondemandSeriesId, and free episodes starting MediaPlayerActivity with video, captions, title and
 * position extras. It also checks that paid episodes start nothing, that unknown ids close the
 * screen, and that the search tab finds series by title. The tall h1200dp qualifier matters
 * because the MediaScreens helpers only see shown views, and a tall screen lets more rows and
 * episodes lay out.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.MediaScreens.click;
import static com.jalrafen.audiobible.activity.MediaScreens.intent;
import static com.jalrafen.audiobible.activity.MediaScreens.open;
import static com.jalrafen.audiobible.activity.MediaScreens.started;
import static com.jalrafen.audiobible.activity.MediaScreens.texts;
import static com.jalrafen.audiobible.activity.MediaScreens.views;
import static com.jalrafen.audiobible.activity.MediaScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.Host;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalogTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

/** The on-demand video store, its series and episodes; paid episodes stay locked. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OnDemandTest
{
    private static final String FEEDS = MediaScreens.FEEDS;

    /** Starts the app, with its services served, and loads the catalogue as the start does when the app uses it. */
    private static void startWithCatalogue()
    {
        // The catalogue is loaded first, and Host.serve then runs the work it queued before any
        // screen opens.
        OnDemandCatalogTest.load();
        Host.serve();
    }

    private static OnDemandSeriesActivity series(int id)
    {
        // Every series screen takes its series through this int extra; 999 below is an id the
        // catalogue lacks.
        return open(intent(OnDemandSeriesActivity.class).putExtra("ondemandSeriesId", id));
    }

    @Test
    public void storeRowsOpenSeriesAndFreeEpisodesPlay()
    {
        startWithCatalogue();
        OnDemandStoreActivity store = open(intent(OnDemandStoreActivity.class));
        View root = store.getWindow().getDecorView();
        // The rows fill in asynchronously, so the test waits for a known heading before checking
        // the full, ordered list.
        waitFor("the categories", () -> texts(root, R.id.text_view).contains("Teaching"));
        assertEquals(List.of("Featured", "Teaching", "Live"), texts(root, R.id.text_view));

        // the second series of the Teaching row
        View title = MediaScreens.text(store, "Teaching");
        // Each row's list shares a parent with its heading, so it is looked up from the heading's
        // parent.
        RecyclerView row = ((ViewGroup) title.getParent()).findViewById(R.id.recycler_view);
        assertEquals(3, row.getAdapter().getItemCount());
        // Child 1 is the row's second series, which the next assertions expect to carry id 102.
        click(row.getChildAt(1));
        Intent open = started(store);
        assertEquals(OnDemandSeriesActivity.class.getName(), open.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of matching.
        assertEquals(102, open.getIntExtra("ondemandSeriesId", -1));

        OnDemandSeriesActivity stories = series(101);
        assertEquals("Bible Stories", stories.getTitle().toString());
        waitFor("the episodes", () -> texts(stories, R.id.title_text_view).size() == 3);
        assertEquals(List.of("Bible Stories", "Noah and the Ark", "David and Goliath"), texts(stories, R.id.title_text_view));
        click(MediaScreens.text(stories, "Noah and the Ark"));
        Intent play = started(stories);
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(FEEDS + "/feeds/video/creation.m3u8", play.getStringExtra("videoURL").replaceFirst("^https?://[^/]+", FEEDS));
        assertTrue(play.getStringExtra("captionsFileURL").endsWith("/feeds/video/creation.vtt"));
        assertEquals("Bible Stories", play.getStringExtra("mediaTitle"));
        // Only the series-episode prefix is fixed; whatever follows the last dash is not checked.
        assertTrue(play.getStringExtra("startTimeKey").startsWith("Bible Stories-Noah and the Ark-"));

        // an episode of a paid series is exchanged for its stream, which the server refuses unpaid
        OnDemandSeriesActivity letters = series(103);
        waitFor("the episodes", () -> texts(letters, R.id.title_text_view).size() == 2);
        click(MediaScreens.text(letters, "Romans"));
        // The condition is never true, so this runs for the whole 2000 limit, which gives the
        // stream exchange time to finish before the check that nothing started.
        AppStart.runUntil(() -> false, 2000);
        assertNull(started(letters));

        // an id the catalogue lacks closes the screen
        assertTrue(series(999).isFinishing());
    }

    @Test
    public void searchTabFindsSeriesByTitle()
    {
        startWithCatalogue();
        OnDemandStoreActivity store = open(intent(OnDemandStoreActivity.class));
        TabLayout tabs = store.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // The tab at index 2 is the third of the three, the search page; pass(1000) lets the
        // switch to that page settle.
        tabs.getTabAt(2).select();
        MediaScreens.pass(1000);
        View root = store.getWindow().getDecorView();
        // The first shown edit_text is the search input of the page now in view.
        EditText query = (EditText) views(root, v -> v.getId() == R.id.edit_text).get(0);
        query.setText("psalms");
        // results() is null until the page's list has an adapter, so it is checked before reading
        // the count.
        waitFor("the results", () -> results(query) != null && results(query).getAdapter().getItemCount() == 1);
        click(results(query).getChildAt(0));
        Intent open = started(store);
        assertEquals(OnDemandSeriesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(102, open.getIntExtra("ondemandSeriesId", -1));
    }

    /** The results list of the search page that holds this input. */
    private static RecyclerView results(EditText query)
    {
        View page = query;
        // The loop climbs from the input until its parent is a RecyclerView, which leaves it at
        // the page that holds the input.
        while (!(page.getParent() instanceof RecyclerView))
            page = (View) page.getParent();
        List<View> lists = views(page, v -> v.getId() == R.id.recycler_view && ((RecyclerView) v).getAdapter() != null);
        // A null result tells waitFor the page's list is not ready yet.
        return lists.isEmpty() ? null : (RecyclerView) lists.get(0);
    }
}
