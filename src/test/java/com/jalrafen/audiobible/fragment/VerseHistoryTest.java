/*
 * Seeds history.txt with one reading-plan entry before the app starts, then adds a playlist and
 * delivers two position jumps to the main screen. It checks the History list, in My Content and in
 * HistoryActivity, against newest-first order. It then checks that tapping a plain entry starts
 * MainActivity at that position and moves the entry to newest in the file. Last, tapping the plan
 * entry starts a new-playlist intent with the plan's id, section and verse.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.HistoryActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.server.StubServer;

@RunWith(AppTestRunner.class)
public class VerseHistoryTest
{
    /**
     * The id the seeded entry names, and the value the plan intent must carry back.
     */
    private static final String PLAN = "3B8F4C1D-2E6A-4C7B-9A0D-5F1E2D3C4B5A";

    @Test
    public void jumpsAreListedAndReopened() throws Exception
    {
        // a reading plan entry left by an earlier run, of a plan on the device
        File history = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history/history.txt");
        history.getParentFile().mkdirs();
        // The entry points at 0,0,0 with section 1 and verse 2; those numbers return as the
        // intent's section and item extras.
        Files.writeString(history.toPath(), "<entries><entry><biblePosition>0,0,0</biblePosition><playlist>" + PLAN + "</playlist>"
                + "<playlistSection>1</playlistSection><playlistVerse>2</playlistVerse></entry></entries>");
        MainActivity main = Screen.startMain();
        assertTrue(UserContentManager.manager().addPlaylist(new Playlist(Files.readString(StubServer.findDataDir().resolve("playlists/files/psalms-of-comfort.xml")))));
        // Two jumps after start; with the seeded entry the list holds three, newest first.
        Screen.deliver(jump(new BiblePosition(2, 0, 2)));
        Screen.deliver(jump(new BiblePosition(1, 0, 1)));

        View list = Screen.openMyContent(main, "History").requireView();
        assertEquals(List.of("Psalms 1:2", "John 1:3", "Genesis 1:1"), Screen.texts(list, R.id.history_card_title_text_view));
        assertTrue(Screen.texts(list, R.id.history_card_description_text_view).get(1).contains("Through the Word all things were made."));
        // Only the seeded entry belongs to a plan, so only the last row shows a plan name, in both
        // screens.
        assertEquals(List.of("", "", "Psalms of Comfort"), Screen.texts(list, R.id.history_card_playlist_name_text_view));
        HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class).setup().visible().get();
        Screen.idle();
        assertEquals(List.of("", "", "Psalms of Comfort"), Screen.texts(screen.getWindow().getDecorView(), R.id.history_card_playlist_name_text_view));

        // an entry reopens the reader there, and becomes the newest
        Screen.click(Screen.visibleText(list, "John 1:3"));
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(new BiblePosition(2, 0, 2), again.getParcelableExtra(MainActivity.POSITION_START));
        Screen.deliver(again);
        Screen.visibleText(main, "John 1:3");
        // Reopening John 1:3 writes 2,0,2 ahead of 1,0,1, so the file also keeps newest first.
        assertTrue(Files.readString(history.toPath()).indexOf("2,0,2") < Files.readString(history.toPath()).indexOf("1,0,1"));

        // a reading plan entry reopens the plan at its section and verse
        Screen.tab(main, R.id.main_tab_user_content);
        Screen.click(Screen.visibleText(list, "Genesis 1:1"));
        Intent plan = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_NEW_PLAYLIST, plan.getAction());
        assertEquals(PLAN, plan.getStringExtra(MainActivity.PLAYLIST_UUID));
        assertEquals(1, plan.getIntExtra(MainActivity.PLAYLIST_SECTION, -1));
        assertEquals(2, plan.getIntExtra(MainActivity.PLAYLIST_SECTION_ITEM, -1));
        // The runner's crash list must print as empty.
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    private static Intent jump(BiblePosition position)
    {
        // What a screen sends to move the reader: ACTION_NEW_POSITION with the target in
        // POSITION_START.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(MainActivity.ACTION_NEW_POSITION)
                .putExtra(MainActivity.POSITION_START, position);
    }
}
