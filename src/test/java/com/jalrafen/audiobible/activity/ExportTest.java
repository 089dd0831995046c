/*
 * Checks export end to end. User content and a reading tracker are stored through their managers,
 * and the export screen is opened with a page address template. Its button must then hand one JSON
 * file to the system share chooser. The test reads that file back from the app's files directory
 * and checks each section against what was stored, so the stores, the export screen and the file
 * layout are tested together.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.tracker.Tracker;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The export screen shares the user's bookmarks, highlights, notes and trackers as one file. */
@RunWith(AppTestRunner.class)
public class ExportTest
{

    @Test
    public void exportSharesTheUsersContentAsOneFile() throws Exception
    {
        // Starts the app before any manager is read; the assertions on the current Bible name
        // depend on what this start loads.
        AppStart.start(60000);
        UserContentManager content = UserContentManager.manager();
        Bookmark bookmark = new Bookmark();
        // Positions are given zero-based here and the export writes them one-based, so (2, 0, 0)
        // comes back as "3.1.1".
        bookmark.position = new BiblePosition(2, 0, 0);
        bookmark.text = "";
        content.setBookmark(bookmark, false);
        Highlight highlight = new Highlight();
        highlight.position = new BiblePosition(1, 0, 2);
        // The colour is appended after a colon, so position (1, 0, 2) with colour 3 exports as
        // "2.1.3:3".
        highlight.color = 3;
        content.setHighlight(highlight, false);
        UserNote note = new UserNote();
        note.position = new BiblePosition(3, 0, 1);
        // Note text follows the position after a colon, giving "4.1.2:Light: no darkness"; the
        // colon inside the text is kept as it is.
        note.text = "Light: no darkness";
        content.setUserNote(note, false);
        // The tracker is built from the current Bible, and one chapter of book index 3 is marked
        // so that its exported progress array is not empty.
        Tracker tracker = Tracker.Companion.fromBible("Gospels", false, true, Library.manager().getCurrentBible());
        tracker.getBook(3).getFirst().markChapter(1, true);
        TrackerManager.INSTANCE.addTracker(tracker);
        // Polls for up to 5000 ms until the tracker list is non-empty; without this wait the
        // export could run before the tracker is listed.
        assertTrue(AppStart.runUntil(() -> TrackerManager.INSTANCE.getTrackers() != null && !TrackerManager.INSTANCE.getTrackers().isEmpty(), 5000));

        // The page address carries a [LANGUAGE] placeholder, which the screen replaces with the
        // app language; here that is zh-Hant, as the next assertion checks.
        Activity export = Robolectric.buildActivity(ExportActivity.class, new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class)
                .putExtra(ExportActivity.EXPORT_PAGE_URL, "https://content.example/export?lang=[LANGUAGE]")).setup().visible().get();
        WebView page = export.findViewById(R.id.export_webview);
        assertEquals("https://content.example/export?lang=zh-Hant", shadowOf(page).getLastLoadedUrl());

        // Clicking export must start a chooser that wraps an ACTION_SEND intent, and that intent's
        // stream is a content URI from the app's file provider rather than a raw file path.
        export.findViewById(R.id.export_button).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", file.getScheme());

        assertEquals("com.jalrafen.audiobible.fileprovider", file.getAuthority());
        // The URI's last path segment is the file name under the app's files directory, so the
        // exported JSON can be read straight from disk.
        JSONObject data = new JSONObject(Files.readString(new File(export.getFilesDir(), file.getLastPathSegment()).toPath()));
        JSONObject info = data.getJSONObject("info");
        // "info" summarises the export, with the current Bible name and item counts such as the
        // single bookmark.
        assertEquals("Sample Bible", info.getString("currentBibleName"));
        assertEquals(1, info.getInt("bookmarks"));
        assertEquals("3.1.1", data.getJSONArray("bookmarks").getString(0));
        assertEquals("2.1.3:3", data.getJSONArray("highlights").getString(0));
        assertEquals("4.1.2:Light: no darkness", data.getJSONArray("notes").getString(0));
        JSONObject exported = data.getJSONArray("trackers").getJSONObject(0);
        assertEquals("Gospels", exported.getString("name"));
        // Tracker progress is exported as an array of strings and is compared here as JSON text.
        assertEquals("[\"3:10\"]", exported.getJSONArray("bibleProgress").toString());
    }
}
