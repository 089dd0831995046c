/*
 * Shuts down and re-creates the app's managers, checking what screens and stored data do across
 * that. StartedApp.managers brings them up and a bookmark is saved. shutdownManagers clears them,
 * so MainActivity finishes and sends the app to InitActivity. initializeManagers brings back the
 * same single Bible and the bookmark, and doUpdates clears a file placed in the cache path.
 */
package com.jalrafen.audiobible.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.IOException;

@RunWith(AppTestRunner.class)
public class ManagersTest
{
    @After
    public void close()
    {
        // Runs after each test whatever its outcome, ending the process StartedApp set up.
        StartedApp.endProcess();
    }

    @Test
    public void shutDownManagersSendScreensBackToStartAndComeBackWithTheirData() throws IOException
    {
        StartedApp.managers();
        assertTrue(Managers.areInitialized());
        Bookmark bookmark = new Bookmark();
        bookmark.position = new BiblePosition(2, 0, 0);
        bookmark.text = "The Word";
        // Saved before shutdown, so reading it back later shows it outlived the shutdown.
        assertTrue(UserContentManager.manager().setBookmark(bookmark, false));

        Managers.shutdownManagers();
        assertFalse(Managers.areInitialized());
        assertFalse(Managers.isInitialized(Library.class));
        // With no managers MainActivity does not stay: it finishes at once and the next screen it
        // starts is InitActivity.
        MainActivity main = StartedApp.open(MainActivity.class, AppStart.launcherIntent());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());

        Managers.initializeManagers();
        assertTrue(Managers.areInitialized());
        assertEquals("sample", Library.manager().getCurrentBible().getIdentifier());
        assertEquals(1, Library.manager().getBibles().size());
        // One bookmark is read back after re-initializing, the one saved before shutdown.
        assertEquals(1, UserContentManager.manager().getBookmarks().size());

        String cached = FileUtils.combine(StorageManager.manager().getCachePath(), "stale.txt");
        FileUtils.write("x", cached);
        Managers.doUpdates();
        // doUpdates removes a file written into the cache path.
        assertFalse(new File(cached).exists());
    }
}
