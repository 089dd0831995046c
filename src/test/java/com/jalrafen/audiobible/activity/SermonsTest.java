/*
 * Drives the sermons screen of one package the way a user would: pick a category, download a
 * sermon, delete it, then tap a sermon that is not downloaded so that it is fetched and handed to
 * the player. The test waits until SermonsManager holds both of the package's sermons before it
 * opens the screen, because the category list is built from them. Each step then checks two
 * things: the buttons on the sermon card and the playlist that UserContentManager keeps under
 * WORD. Because each step depends on the one before, the steps must run in this order.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** The sermons of a package, as the menu's sermon action opens them. */
@RunWith(AppTestRunner.class)
public class SermonsTest
{
    /**
     * The playlist UUID that downloading this package's sermon creates. The test looks it up in
     * UserContentManager and expects it as the playlistUUID extra of the player intent.
     */
    private static final String WORD = "A1C3E5F7-1B2D-4E6F-8A9B-0C1D2E3F4A51";

    @Test
    public void categoriesThenSermonsDownloadViewAndDelete()
    {
        MediaScreens.startApp();
        // If the screen were opened before the sermons load, it would have no categories to list,
        // so the test blocks until the package reports both of its sermons.
        waitFor("the sermon list", () -> SermonsManager.manager().getSermons("grace-sermons").size() == 2);
        SermonsActivity sermons = open(intent(SermonsActivity.class).putExtra("PACKAGE_ID", "grace-sermons").putExtra("TITLE", "Sunday Sermons"));
        assertEquals("Sunday Sermons", sermons.getTitle().toString());
        View root = sermons.getWindow().getDecorView();
        // The list has four rows: an "All" row first, then one row per category, so position 1
        // below is Advent.
        assertEquals(List.of("All", "Advent", "Easter", "Gospel of John"), texts(root, android.R.id.text1));

        // a category lists its sermons, each offered for download
        ListView categories = (ListView) views(root, v -> v instanceof ListView).get(0);
        // performItemClick takes the row view, its position and its id. Child 1 is the Advent row
        // only because every row of this short list is laid out.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        waitFor("the Advent sermons", () -> texts(root, R.id.sermon_card_title_text_view).size() == 1);
        assertEquals(List.of("The Word Became Flesh"), texts(root, R.id.sermon_card_title_text_view));
        assertEquals(List.of("An Advent sermon on John 1."), texts(root, R.id.sermon_card_description_text_view));
        assertEquals(1, views(root, v -> v.getId() == R.id.sermon_card_download_button).size());

        // download: the sermon becomes a playlist and its card offers view and delete
        click(views(root, v -> v.getId() == R.id.sermon_card_download_button).get(0));
        // The download runs asynchronously. It counts as finished when the card replaces its
        // download button with view and delete buttons.
        waitFor("the download", () -> views(root, v -> v.getId() == R.id.sermon_card_view_button).size() == 1);
        assertEquals(1, views(root, v -> v.getId() == R.id.sermon_card_delete_button).size());
        // The downloaded sermon is stored as a playlist of two sections.
        assertEquals(2, UserContentManager.manager().getPlaylist(WORD).getSectionCount());

        // delete removes the playlist again
        click(views(root, v -> v.getId() == R.id.sermon_card_delete_button).get(0));
        // Delete takes effect at once, so the playlist is checked right after the click without
        // any wait.
        assertNull(UserContentManager.manager().getPlaylist(WORD));
        assertEquals(1, views(root, v -> v.getId() == R.id.sermon_card_download_button).size());

        // tapping a sermon that is not there yet downloads it and opens it in the player
        click(views(root, v -> v.getId() == R.id.sermon_card_title_text_view).get(0));
        Intent[] player = new Intent[1];
        // A tap on the title, rather than on the download button, first downloads the sermon and
        // then opens it. started returns null until an activity launch is recorded. The
        // one-element array lets the lambda keep the intent it saw, because a lambda can capture
        // only effectively final locals.
        waitFor("the player", () -> (player[0] = started(sermons)) != null);
        assertEquals(MainActivity.class.getName(), player[0].getComponent().getClassName());
        assertEquals("newPlaylist", player[0].getAction());
        assertEquals(WORD, player[0].getStringExtra("playlistUUID"));
        assertNotNull(UserContentManager.manager().getPlaylist(WORD));
        // The sermons screen finishes itself once it has handed the playlist to MainActivity.
        assertTrue(sermons.isFinishing());
    }
}
