/*
 * Tests put a SearchFragment alone in a plain AppCompatActivity opened through StartedApp, type
 * queries into its input and read the result cards or the no-results message. openSearch must run
 * first in each test, because it sets the shared search view that type, results and
 * firstDescription read. Results can arrive after typing, so checks poll with AppStart.runUntil
 * for up to 5000 ms instead of reading the list at once.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StartedApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Searching the current Bible's text, in all books, one testament or the current book. */
@RunWith(AppTestRunner.class)
public class SearchFragmentTest
{
    /**
     * Runs after every test, a failed one too, and ends the process that StartedApp set up.
     */
    @After
    public void close()
    {
        StartedApp.endProcess();
    }

    /**
     * Root view of the fragment under test; it stays null until openSearch has run.
     */
    private View search;

    /**
     * The 1600dp height lets all five result cards be laid out together; titles reads only
     * laid-out rows, so on a shorter screen results(5) would wait until its timeout and fail.
     */
    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void findsVersesInTheChosenScopeAndSaysWhenThereAreNone()
    {
        AppCompatActivity host = openSearch();

        type("light");
        assertEquals(List.of("Genesis 1:3", "Genesis 1:4", "Genesis 1:5", "John 1:4", "John 1:5"), results(5));
        assertEquals("Then light was called forth, and there was light.", firstDescription());

        TabLayout scope = search.findViewById(R.id.search_scope_tab_strip);
        // Tab 2 keeps only John's hits and tab 1 only Genesis's, so the two testament tabs split
        // the five hits 2 and 3.
        scope.getTabAt(2).select();
        assertEquals(List.of("John 1:4", "John 1:5"), results(2));
        scope.getTabAt(1).select();
        assertEquals(List.of("Genesis 1:3", "Genesis 1:4", "Genesis 1:5"), results(3));
        // Tab 3 is labelled with the short name of the book open now, Genesis here.
        assertEquals("the current book's tab", "Gen", scope.getTabAt(3).getText().toString());
        // The query changes before tab 3 is picked, so "word" is searched in Genesis alone and
        // finds nothing.
        type("word");
        scope.getTabAt(3).select();
        AppStart.runUntil(() -> search.findViewById(R.id.search_no_results_text_container).getVisibility() == View.VISIBLE, 5000);
        assertEquals(host.getString(R.string.search_no_results_message, "word"),
                ((TextView) search.findViewById(R.id.search_no_results_message_text_view)).getText().toString());
        // Back on all books, the same query finds four verses of John.
        scope.getTabAt(0).select();
        assertEquals(List.of("John 1:1", "John 1:2", "John 1:3", "John 1:4"), results(4));

        // An empty query leaves no adapter and hides the message, rather than reporting that
        // nothing was found.
        type("");
        assertNull(((RecyclerView) search.findViewById(R.id.search_recycler_view)).getAdapter());
        assertEquals(View.GONE, search.findViewById(R.id.search_no_results_text_container).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp")
    public void anUnfinishedPhraseSaysThereAreNoResults()
    {
        AppCompatActivity host = openSearch();

        // The opening quote is never closed; the expected message repeats the raw query, quote
        // included.
        type("\"light");
        // runUntil returns whether the condition held before 5000 ms, so a search that never
        // finishes fails here.
        assertTrue("the search never finished", AppStart.runUntil(
                () -> search.findViewById(R.id.search_no_results_text_container).getVisibility() == View.VISIBLE, 5000));
        assertEquals(host.getString(R.string.search_no_results_message, "\"light"),
                ((TextView) search.findViewById(R.id.search_no_results_message_text_view)).getText().toString());
    }

    private AppCompatActivity openSearch()
    {
        StartedApp.managers();
        AppCompatActivity host = StartedApp.open(AppCompatActivity.class, null);
        SearchFragment fragment = new SearchFragment();
        // commitNow adds the fragment at once, so requireView on the next line already has a view.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        search = fragment.requireView();
        return host;
    }

    private void type(String text)
    {
        ((EditText) search.findViewById(R.id.search_input_edit_text)).setText(text);
        // Idling the main looper runs the work that the text change posted before the next step
        // reads the views.
        ShadowLooper.idleMainLooper();
    }

    /** The titles of the result cards, once the search has shown this many. */
    private List<String> results(int count)
    {
        RecyclerView list = search.findViewById(R.id.search_recycler_view);
        // All three checks are needed: an adapter exists, it holds exactly count items, and count
        // rows are laid out and bound; the failure message shows the titles seen last.
        assertTrue("results: " + titles(list), AppStart.runUntil(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() == count && titles(list).size() == count, 5000));
        return titles(list);
    }

    private String firstDescription()
    {
        RecyclerView list = search.findViewById(R.id.search_recycler_view);
        // findViewHolderForAdapterPosition gives null for a row not laid out, so call this only
        // after results has waited.
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.search_result_card_description_text_view)).getText().toString();
    }

    private static List<String> titles(RecyclerView list)
    {
        List<String> titles = new ArrayList<>();
        // Child views are only the rows laid out now, in screen order, not every item of the
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.search_result_card_title_text_view)).getText().toString());
        return titles;
    }
}
