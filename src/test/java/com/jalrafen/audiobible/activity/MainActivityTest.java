/*
 * Exercises the main screen: switching tabs, the drawer, and the intents and links it is started
 * or re-entered with. Each test gets a started MainActivity from StartedApp.main and ends the
 * process after it. The helpers check that the expected tab is activated and that its fragment is
 * the only visible one apart from the player menu. They also read the reader's position button and
 * verse list from the PlayerFragment. After each tap or new intent, ShadowLooper.idleMainLooper
 * runs the queued main-thread work, and the drawer is slid by hand because Robolectric doesn't
 * move it.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.PlaylistImportTest;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.DynamicMenuFragment;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;
import com.jalrafen.audiobible.fragment.PlaylistsFragment;
import com.jalrafen.audiobible.fragment.SchedulesFragment;
import com.jalrafen.audiobible.fragment.StudyOptionsContainerFragment;
import com.jalrafen.audiobible.fragment.UserContentFragment;
import com.jalrafen.audiobible.util.FileUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** The phone shell, its tabs and the intents and links it is opened with. */
@RunWith(AppTestRunner.class)
public class MainActivityTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close()
    {
        StartedApp.endProcess();
    }

    @Test
    public void tabsShowTheirScreensAndBackReturnsHome()
    {
        // Home is the starting tab and shows the dynamic menu.
        MainActivity main = StartedApp.main(AppStart.launcherIntent());
        assertShown(main, R.id.main_tab_home, DynamicMenuFragment.class);

        tap(main, R.id.main_tab_bible);
        assertShown(main, R.id.main_tab_bible, PlayerFragment.class);
        // The reader opens at the Bible's first verse, labelled "Genesis 1:1".
        assertEquals("Genesis 1:1", positionButton(main).getText().toString());
        tap(main, R.id.main_tab_playlists);
        assertShown(main, R.id.main_tab_playlists, PlaylistsFragment.class);
        tap(main, R.id.main_tab_schedules);
        assertShown(main, R.id.main_tab_schedules, SchedulesFragment.class);
        assertEquals("the sample Bible has study notes", View.VISIBLE, main.findViewById(R.id.main_tab_study).getVisibility());
        tap(main, R.id.main_tab_study);
        assertShown(main, R.id.main_tab_study, StudyOptionsContainerFragment.class);
        tap(main, R.id.main_tab_user_content);
        assertShown(main, R.id.main_tab_user_content, UserContentFragment.class);

        // A back from another tab returns home without finishing, and a second back from home
        // finishes the activity.
        main.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertShown(main, R.id.main_tab_home, DynamicMenuFragment.class);
        assertFalse(main.isFinishing());
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuButtonOpensTheDrawerBackClosesItAndItsBiblesRowOpensTheBibleList()
    {
        MainActivity main = StartedApp.main(AppStart.launcherIntent());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        tap(main, R.id.main_tab_bible);
        menuButton(fragment(main, PlayerFragment.class)).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // While the drawer is open, back closes it and the Bible tab stays shown.
        main.getOnBackPressedDispatcher().onBackPressed();
        slide(drawer);
        assertFalse("back closes the drawer first", drawer.isDrawerOpen(GravityCompat.START));
        assertShown(main, R.id.main_tab_bible, PlayerFragment.class);

        tap(main, R.id.main_tab_home);
        menuButton(fragment(main, DynamicMenuFragment.class)).performClick();
        slide(drawer);
        ListView rows = main.findViewById(R.id.player_menu_fragment);
        // The drawer's first row is "Bibles". Clicking it closes the drawer and starts
        // BiblesActivity.
        assertEquals("Bibles", rows.getItemAtPosition(0));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(BiblesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newPositionIntentsOpenTheReaderAtAVerseOrARange()
    {
        MainActivity main = StartedApp.main(AppStart.launcherIntent());

        // Positions are zero-based, so (2, 1, 2) shows as "John 2:3".
        main.onNewIntent(new Intent(main, MainActivity.class).setAction(MainActivity.ACTION_NEW_POSITION)
                .putExtra(MainActivity.POSITION_START, new BiblePosition(2, 1, 2)));
        ShadowLooper.idleMainLooper();
        assertShown(main, R.id.main_tab_bible, PlayerFragment.class);
        assertEquals("John 2:3", positionButton(main).getText().toString());

        // With an end position, the reader starts at the first verse of the range, John 1:4, and
        // lists the range's verses through 2:2, four in the sample Bible.
        main.onNewIntent(new Intent(main, MainActivity.class).setAction(MainActivity.ACTION_NEW_POSITION)
                .putExtra(MainActivity.POSITION_START, new BiblePosition(2, 0, 3))
                .putExtra(MainActivity.POSITION_END, new BiblePosition(2, 1, 1)));
        ShadowLooper.idleMainLooper();
        assertEquals("John 1:4", positionButton(main).getText().toString());
        assertEquals("John 1:4 to 2:2", 4, verses(main).getAdapter().getItemCount());
    }

    @Test
    public void newPlaylistIntentOpensThePlanSectionOnThePlaylistsTab()
    {
        MainActivity main = StartedApp.main(AppStart.launcherIntent());
        // The plan is imported first, with null for the other arguments, so that the intent has
        // something to open by UUID.
        UserContentManager.manager().importPlaylist(null, PlaylistImportTest.pl2(PlaylistImportTest.UUID, "Week of John"), null);

        // Section 1, the plan's second section, starts at Psalms 1:1.
        main.onNewIntent(new Intent(main, MainActivity.class).setAction(MainActivity.ACTION_NEW_PLAYLIST)
                .putExtra(MainActivity.PLAYLIST_UUID, PlaylistImportTest.UUID)
                .putExtra(MainActivity.PLAYLIST_SECTION, 1));
        ShadowLooper.idleMainLooper();

        assertPlanOpen(main, "Psalms 1:1");
    }

    @Test
    public void planFileOpenedFromAnotherAppIsImportedAfterConfirming() throws IOException
    {
        // The .pl2 file is written to a temporary folder and opened as a file URI, the way another
        // app would hand it over.
        File file = tmp.newFile("week.pl2");
        FileUtils.write(PlaylistImportTest.pl2(PlaylistImportTest.UUID, "Week of John"), file.getAbsolutePath());
        MainActivity main = StartedApp.main(view(Uri.fromFile(file)));

        // The import waits for the user: a dialog appears, and the plan is stored and opened only
        // after its positive button is clicked.
        AlertDialog imported = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(imported);
        imported.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Week of John", UserContentManager.manager().getPlaylist(PlaylistImportTest.UUID).getName());
        assertPlanOpen(main, "John 1:1");
    }

    @Test
    public void appLinksOpenABibleVerseOrAPlanFetchedFromItsSource()
    {
        // The fs link gives book, chapter and verse one-based: val1=3, val2=1, val3=2 opens John
        // 1:2, the same verse as BiblePosition(2, 0, 1).
        MainActivity main = StartedApp.main(link("fs://open?type=bible&val1=3&val2=1&val3=2"));
        assertShown(main, R.id.main_tab_bible, PlayerFragment.class);
        assertEquals("John 1:2", positionButton(main).getText().toString());

        // short links: the link host names the web Bible or an app link; a running main screen gets them as new intents
        tap(main, R.id.main_tab_home);
        // A short link does not navigate at once, so the test polls for up to 10000 ms for the
        // Bible tab to become activated.
        main.onNewIntent(link("https://go.publisher.example/john23/a").setClass(main, MainActivity.class));
        AppStart.runUntil(() -> main.findViewById(R.id.main_tab_bible).isActivated(), 10000);
        assertEquals("John 2:3", positionButton(main).getText().toString());

        String plan = "3B8F4C1D-2E6A-4C7B-9A0D-5F1E2D3C4B5A";
        main.onNewIntent(link("https://go.publisher.example/comfort/a").setClass(main, MainActivity.class));
        // The plan behind the link is fetched and imported, and then opened on the playlists tab
        // at Psalms 1:1; the idle runs the screen work queued after the import.
        AppStart.runUntil(() -> UserContentManager.manager().getPlaylist(plan) != null, 10000);
        ShadowLooper.idleMainLooper();
        assertEquals("Psalms of Comfort", UserContentManager.manager().getPlaylist(plan).getName());
        assertPlanOpen(main, "Psalms 1:1");
        // each of its days opens in the reader with its verses
        PlaylistsFragment plans = (PlaylistsFragment) fragment(main, PlaylistsFragment.class);
        // Jumping to each of the 7 days must give the reader a non-empty verse list within 5000
        // ms; the failure message names the day one-based.
        for (int day = 0; day < 7; day++)
        {
            plans.jumpToPlaylist(plan, day, 0);
            RecyclerView rows = plans.getTopFragment().requireView().findViewById(R.id.player_verses_recycler_view);
            assertTrue("day " + (day + 1), AppStart.runUntil(() -> rows.getAdapter().getItemCount() > 0, 5000));
        }
    }

    private static Intent link(String uri)
    {
        return view(Uri.parse(uri));
    }

    /** What the platform sends the app's start screen when a link or a file is opened with it. */
    private static Intent view(Uri uri)
    {
        // Sends ACTION_VIEW to the launcher component, so the start screen gets the URI as the
        // platform would deliver it.
        return new Intent(Intent.ACTION_VIEW, uri).setComponent(AppStart.launcherIntent().getComponent());
    }

    private static void tap(MainActivity main, int tab)
    {
        main.findViewById(tab).performClick();
        // Idling lets any work the tap posted to the main looper run before the assertions.
        ShadowLooper.idleMainLooper();
    }

    private static void assertShown(MainActivity main, int tab, Class<? extends Fragment> screen)
    {
        // Every fragment except the player menu must be visible exactly when it is of the expected
        // class, so a second visible screen also fails; the fragment's class name is the failure
        // message.
        assertTrue(main.findViewById(tab).isActivated());
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (!(f instanceof PlayerMenuFragment))
                assertEquals(f.getClass().getSimpleName(), screen.isInstance(f), !f.isHidden());
    }

    /** A tab's toolbar button that its drawer toggle answers. */
    private static View menuButton(Fragment tab)
    {
        // The navigation button is found by its content description among the toolbar's views, and
        // the first match is used.
        Toolbar toolbar = tab.requireView().findViewById(R.id.toolbar);
        ArrayList<View> found = new ArrayList<>();
        toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Lets the drawer slide to its end: a device's drawing calls computeScroll each frame, Robolectric's doesn't. */
    private static void slide(DrawerLayout drawer)
    {
        // Advancing the clock by a second lets the drawer's slide finish its timing, and the
        // explicit computeScroll moves it to its end; the last idle runs the callbacks that
        // follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
    }

    private static void assertPlanOpen(MainActivity main, String position)
    {
        assertShown(main, R.id.main_tab_playlists, PlaylistsFragment.class);
        PlaylistsFragment playlists = (PlaylistsFragment) fragment(main, PlaylistsFragment.class);
        Fragment top = playlists.getTopFragment();
        // The playlists tab keeps its own stack of screens. An open plan puts a PlayerFragment on
        // top, whose position button shows where the section starts.
        assertTrue(String.valueOf(top), top instanceof PlayerFragment);
        assertEquals(position, ((Button) top.requireView().findViewById(R.id.player_position_button)).getText().toString());
    }

    private static Fragment fragment(MainActivity main, Class<? extends Fragment> cls)
    {
        // Returns the first attached fragment of the class, and fails naming the class if there is
        // none.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return f;
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static Button positionButton(MainActivity main)
    {
        return fragment(main, PlayerFragment.class).requireView().findViewById(R.id.player_position_button);
    }

    private static androidx.recyclerview.widget.RecyclerView verses(MainActivity main)
    {
        return fragment(main, PlayerFragment.class).requireView().findViewById(R.id.player_verses_recycler_view);
    }
}
