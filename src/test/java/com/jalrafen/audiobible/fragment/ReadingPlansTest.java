/*
 * Covers reading plans from end to end: a plan written in PlaylistEditorActivity and its sections,
 * refused saves, reset, delete and undo, importing a plan file opened from another app, and
 * downloading a remote plan. Activities the app starts are not launched. Each test reads their
 * Intents from the application's queue with nextStarted and builds the screen itself with
 * Robolectric when it needs it. startOnPlansTab empties that queue and opens the plans tab; row
 * finds a list row by its text; idle runs two seconds of main-looper time so posted work settles
 * before an assertion.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.FastPickerActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.PlaylistEditorActivity;
import com.jalrafen.audiobible.activity.RemotePlaylistDetailsActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.server.StubServer;

/** Reading plans on the device, their sections, the editor, file import and remote plans. */
@RunWith(AppTestRunner.class)
public class ReadingPlansTest
{
    @Test
    public void planWrittenInEditorIsListedAndOpensItsSections()
    {
        FragmentActivity main = startOnPlansTab();
        Fragment onDevice = page(main, 1);
        // The on-device page's add button starts the editor, whose Intent is then read from the
        // queue.
        onDevice.requireView().findViewById(R.id.card_list_fab).performClick();
        Intent editorIntent = nextStarted();
        assertEquals(PlaylistEditorActivity.class.getName(), editorIntent.getComponent().getClassName());

        // The editor is built from the captured Intent, so it gets whatever extras the list
        // passed.
        Activity editor = Robolectric.buildActivity(PlaylistEditorActivity.class, editorIntent).setup().visible().get();
        ((EditText) editor.findViewById(R.id.playlist_editor_title_edit_text)).setText("Beginnings");
        editor.findViewById(R.id.playlist_editor_add_section_button).performClick();
        // Both picks go to the first section because pick always uses the first header's add
        // button. A start with verse -1 and no end adds a whole chapter: book 2, chapter 0 is
        // saved as "John 1".
        pick(editor, new BiblePosition(2, 0, -1), null);
        // A start and an end in one chapter add a range: (0, 1, 0) to (0, 1, 2) is saved as
        // "Genesis 2:1-3".
        pick(editor, new BiblePosition(0, 1, 0), new BiblePosition(0, 1, 2));
        shadowOf(editor).clickMenuItem(R.id.action_user_content_editor_save);
        assertTrue(editor.isFinishing());
        // A successful save finishes the editor with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(editor).getResultCode());

        Playlist saved = find("Beginnings");
        // One section holds both entries, in the order they were picked.
        assertEquals(1, saved.getSectionCount());
        assertEquals("John 1", saved.getSection(0).getEntry(0).getText());
        assertEquals("Genesis 2:1-3", saved.getSection(0).getEntry(1).getText());

        idle();
        // The new card is looked for only after idle lets the list refresh.
        View card = row(((CardListFragment) onDevice).getRecyclerView(), R.id.playlist_card_title_text_view, "Beginnings");
        assertNotNull("the new plan is listed under my reading plans", card);
        card.performClick();
        idle();
        // Tapping a card pushes the plan's sections onto the tab's own fragment stack.
        Fragment top = ((PlaylistsFragment) plansTab(main)).getTopFragment();
        assertTrue(top instanceof PlaylistsSectionsFragment);
        RecyclerView sections = ((CardListFragment) top).getRecyclerView();
        // The section was never named, so its title is the editor's default text for a new
        // section.
        assertNotNull(row(sections, R.id.playlist_section_card_title_text_view, main.getString(R.string.playlist_editor_new_section)));
        // The entries are rows of the same list and are read through the same title view id.
        assertNotNull("the first section is expanded with its entries", row(sections, R.id.playlist_section_card_title_text_view, "Genesis 2:1-3"));

        View section = row(sections, R.id.playlist_section_card_title_text_view, main.getString(R.string.playlist_editor_new_section));
        ((CheckBox) section.findViewById(R.id.playlist_section_card_completed_check_box_view)).performClick();
        section.findViewById(R.id.playlist_section_continue_button).performClick();
        idle();
        Fragment player = ((PlaylistsFragment) plansTab(main)).getTopFragment();
        assertTrue("continue opens the player on the plan", player instanceof PlayerFragment);
        // The player is opened with the plan's UUID under "playlistUUID".
        assertEquals(saved.getUUID(), player.requireArguments().getString("playlistUUID"));
        ((PlaylistsFragment) plansTab(main)).popToRoot();
        idle();
        // The tick is checked through a fresh lookup in the store, after the stack has been
        // popped.
        assertTrue("a ticked section is saved on leaving", find("Beginnings").getSection(0).getCompleted());
    }

    @Test
    public void editorRefusesIncompletePlans()
    {
        AppStart.start(60000);
        // Built without an Intent, the editor starts with an empty plan. The plan count is kept so
        // the test can show that nothing was stored.
        Activity editor = Robolectric.buildActivity(PlaylistEditorActivity.class).setup().visible().get();
        int before = UserContentManager.manager().getAllPlaylists().size();
        ((EditText) editor.findViewById(R.id.playlist_editor_description_edit_text)).setText("Someday");
        // The checks run in order: the name first (a description alone is not enough), then that a
        // section exists, then that the section has entries.
        save(editor, R.string.playlist_editor_error_no_name);
        ((EditText) editor.findViewById(R.id.playlist_editor_title_edit_text)).setText("Unfinished");
        save(editor, R.string.playlist_editor_error_no_sections);
        editor.findViewById(R.id.playlist_editor_add_section_button).performClick();
        save(editor, R.string.playlist_editor_error_empty_section);
        // None of the three refused saves added a plan.
        assertEquals(before, UserContentManager.manager().getAllPlaylists().size());
    }

    @Test
    public void myPlansAreDeletedWithUndoAndReset() throws Exception
    {
        FragmentActivity main = startOnPlansTab();
        // The plan is parsed from the stub server's fixture file and added directly, with its
        // first section already ticked so that reset has progress to clear.
        Playlist plan = new Playlist(Files.readString(StubServer.findDataDir().resolve("playlists/files/psalms-of-comfort.xml")));
        plan.getSection(0).setCompleted(true);
        assertTrue(UserContentManager.manager().addPlaylist(plan));
        CardListFragment mine = (CardListFragment) page(main, 1);
        PlaylistsFragment tab = plansTab(main);
        // The tab's edit action turns on edit mode, which shows each card's delete and reset
        // buttons.
        assertTrue(tab.getToolbar().getMenu().performIdentifierAction(R.id.action_playlists_edit, 0));
        idle();
        View card = row(mine.getRecyclerView(), R.id.playlist_card_title_text_view, "Psalms of Comfort");
        assertEquals(View.VISIBLE, card.findViewById(R.id.playlist_card_delete_button).getVisibility());

        card.findViewById(R.id.playlist_card_reset_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse("reset clears the progress", UserContentManager.manager().getPlaylist(plan.getUUID()).getSection(0).getCompleted());

        // Delete empties the list at once, and the following assertions show the plan can still be
        // brought back through the snackbar's undo.
        card.findViewById(R.id.playlist_card_delete_button).performClick();
        idle();
        assertEquals(0, mine.getRecyclerView().getAdapter().getItemCount());
        View undo = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull("the removal can be undone", undo);
        undo.performClick();
        // Undo puts back both the card and the stored plan.
        idle();
        assertEquals(1, mine.getRecyclerView().getAdapter().getItemCount());
        assertNotNull(UserContentManager.manager().getPlaylist(plan.getUUID()));

        // The card is looked up again because the undo rebound the list.
        row(mine.getRecyclerView(), R.id.playlist_card_title_text_view, "Psalms of Comfort").findViewById(R.id.playlist_card_delete_button).performClick();
        // Five seconds, more than idle's two, lets the undo offer lapse so the removal is carried
        // out: both the stored plan and its file in the playlists folder are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("without undo the plan is removed", null, UserContentManager.manager().getPlaylist(plan.getUUID()));
        assertFalse(new File(UserContentManager.manager().getPlaylistsPath(), plan.getFilename()).exists());
    }

    private static void save(Activity editor, int error)
    {
        // A refused save keeps the editor open and names the first failing rule in a dialog.
        shadowOf(editor).clickMenuItem(R.id.action_user_content_editor_save);
        assertFalse(editor.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(error), shadowOf(dialog).getMessage().toString());
        // The dialog is dismissed so the editor has none open at the next attempt.
        dialog.dismiss();
    }

    @Test
    public void playlistFileOpenedFromAnotherAppIsImportedAndOpened() throws Exception
    {
        // The fixture is copied to a temp file with the .pl2 suffix.
        File file = File.createTempFile("comfort", ".pl2");
        Files.copy(StubServer.findDataDir().resolve("playlists/files/psalms-of-comfort.xml"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The launcher Intent is turned into ACTION_VIEW with the file's URI, and dropping the
        // launcher category leaves a plain view request.
        Intent view = AppStart.launcherIntent().setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file));
        view.removeCategory(Intent.CATEGORY_LAUNCHER);
        // Following that Intent must still end on MainActivity.
        AppStart start = AppStart.follow(view, 60000);
        assertEquals(MainActivity.class, start.screen.getClass());

        AlertDialog imported = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the import is confirmed", imported);
        imported.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The UUID is the one in the fixture; after the confirmation, the plan is stored with all
        // 7 sections.
        Playlist playlist = UserContentManager.manager().getPlaylist("3B8F4C1D-2E6A-4C7B-9A0D-5F1E2D3C4B5A");
        assertNotNull(playlist);
        assertEquals(7, playlist.getSectionCount());
        FragmentActivity main = (FragmentActivity) start.screen;
        // The import switches to the plans tab and stacks the sections and then the player on it,
        // with the player on top.
        assertTrue(main.findViewById(R.id.main_tab_playlists).isActivated());
        List<Fragment> stack = plansTab(main).getChildFragmentManager().getFragments();
        assertTrue("the plan's sections, then its player", stack.get(stack.size() - 2) instanceof PlaylistsSectionsFragment);
        assertTrue(stack.get(stack.size() - 1) instanceof PlayerFragment);
    }

    @Test
    public void remotePlanFromFindTabIsDownloadedAndOpened()
    {
        FragmentActivity main = startOnPlansTab();
        Fragment remote = page(main, 0);
        RecyclerView grid = remote.requireView().findViewById(R.id.recycler_view);
        // The find page lists remote plans; the wait allows up to 10000 for all three to load.
        assertTrue("the plans of the current Bible's language are fetched",
                AppStart.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3, 10000));
        // The third plan's card starts its details screen.
        HomeMenuTest.holderAt(grid, 2).itemView.performClick();
        Intent details = nextStarted();
        assertEquals(RemotePlaylistDetailsActivity.class.getName(), details.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(RemotePlaylistDetailsActivity.class, details).setup().visible().get();
        assertEquals("Psalms of Comfort", ((TextView) screen.findViewById(R.id.remote_playlist_details_title_text_view)).getText().toString());
        screen.findViewById(R.id.remote_playlist_details_download_button).performClick();
        // The download ends in a confirm dialog, and the wait passes once a dialog is showing.
        assertTrue(AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming hands the plan to MainActivity through ACTION_NEW_PLAYLIST with its UUID, and
        // the details screen closes.
        Intent open = nextStarted();
        assertEquals(MainActivity.ACTION_NEW_PLAYLIST, open.getAction());
        assertEquals("3B8F4C1D-2E6A-4C7B-9A0D-5F1E2D3C4B5A", open.getStringExtra(MainActivity.PLAYLIST_UUID));
        assertTrue("the details screen closes after an import", screen.isFinishing());
    }

    private static FragmentActivity startOnPlansTab()
    {
        AppStart start = AppStart.start(60000);
        FragmentActivity main = (FragmentActivity) start.screen;
        // Drains whatever the start queued, so the first Intent read by a test is one that the
        // test itself caused.
        while (nextStarted() != null)
        {
            // drop what the start opened besides the main screen
        }
        // The plans tab is tapped and the looper run so that its fragments exist before the test
        // uses them.
        main.findViewById(R.id.main_tab_playlists).performClick();
        idle();
        return main;
    }

    private static PlaylistsFragment plansTab(FragmentActivity main)
    {
        // Returns the first PlaylistsFragment among main's fragments. Failing with a message when
        // there is none keeps a later cast or null from hiding the cause.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PlaylistsFragment)
                return (PlaylistsFragment) f;
        throw new AssertionError("no reading plans tab");
    }

    /** Selects the tab of the plans root (0 find, 1 mine) as a tap does and returns its page. */
    private static Fragment page(FragmentActivity main, int index)
    {
        // The root page holder is the first child fragment of the plans tab.
        PlaylistsRootFragment root = (PlaylistsRootFragment) plansTab(main).getChildFragmentManager().getFragments().get(0);
        ((TabLayout) root.requireView().findViewById(R.id.tabs)).getTabAt(index).select();
        idle();
        // Each page is looked up by the tag "f" plus its index; a page that was not created fails
        // the null check.
        Fragment page = root.getChildFragmentManager().findFragmentByTag("f" + index);
        assertNotNull(page);
        return page;
    }

    private static void pick(Activity editor, BiblePosition start, BiblePosition end)
    {
        ListView list = editor.findViewById(R.id.playlist_editor_list_view);
        // The ListView makes child views only once it has been measured and laid out, so it gets a
        // 480 by 800 box first. Child 0 is then the first section's header.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.playlist_editor_section_header_add_button).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(FastPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The picker is never run. Its result is sent straight back with "positionStart" and
        // "positionEnd", where a null end means a single position.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("positionStart", start).putExtra("positionEnd", end));
    }

    private static Playlist find(String name)
    {
        // The first plan with exactly that name wins; no match is an assertion failure.
        for (Playlist p : UserContentManager.manager().getPlaylists())
            if (name.equals(p.getName()))
                return p;
        throw new AssertionError("no plan " + name);
    }

    /** The row of the list whose text view shows this text, scrolled into view; null when none. */
    static View row(RecyclerView list, int textId, String text)
    {
        // Checks every adapter position, so a row below the visible part is still found; a holder
        // or text view that is not found is skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
        {
            RecyclerView.ViewHolder holder = HomeMenuTest.holderAt(list, i);
            TextView view = holder != null ? holder.itemView.findViewById(textId) : null;
            if (view != null && text.contentEquals(view.getText()))
                return holder.itemView;
        }
        return null;
    }

    static void idle()
    {
        // Runs two seconds of main-looper time, so tasks posted or delayed within that span run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Intent nextStarted()
    {
        // Pops the oldest Intent the application was asked to start. It returns null once the
        // queue is empty, which is what ends the draining loop in startOnPlansTab.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
