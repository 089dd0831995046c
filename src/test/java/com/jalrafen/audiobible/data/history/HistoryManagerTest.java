/*
 * Checks HistoryManager's ordering, dropping of repeats, size limit and saving to history.txt in
 * its folder, plus its import of an older history file found under the selected mount point. Each
 * test registers a fresh StorageManager first, and each HistoryManager is initialized before use,
 * which reads what is already on disk.
 */
package com.jalrafen.audiobible.data.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class HistoryManagerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void storage()
    {
        // Only a fresh StorageManager is registered; the rest of the app is not started.
        Managers.set(StorageManager.class, new StorageManager());
    }

    @Test
    public void newestFirstWithoutRepeatsUpToTwentyFiveAndKeptOnDisk() throws Exception
    {
        String path = folder.newFolder("history").getPath();
        HistoryManager history = new HistoryManager(path);
        history.initialize();
        assertEquals(0, history.count());

        // Only an entry equal to the newest one is dropped: the second book 1 is ignored, but book
        // 0 without a playlist appears twice because other entries came between, and the playlist
        // makes the 0:plan entry distinct.
        history.addEntry(entry(0, null));
        history.addEntry(entry(1, null));
        history.addEntry(entry(1, null));
        history.addEntry(entry(0, "plan"));
        history.addEntry(entry(0, null));
        assertEquals(List.of("0:null", "0:plan", "1:null", "0:null"), describe(history.getEntries()));

        // Thirty more entries make 34, trimmed to the newest 25, books 39 down to 15, so the four
        // earlier entries and books 10 to 14 fall off.
        for (int book = 10; book < 40; book++)
            history.addEntry(entry(book, null));
        assertEquals(25, history.count());
        assertEquals("39:null", describe(history.getEntries()).get(0));
        assertEquals("15:null", describe(history.getEntries()).get(24));

        // After the reload, the newest entry still has playlist section 3, so playlist fields are
        // saved along with the position.
        history.addEntry(entry(7, "plan"));
        HistoryManager reloaded = new HistoryManager(path);
        reloaded.initialize();
        assertEquals(history.getEntries(), reloaded.getEntries());
        assertEquals(3, reloaded.getEntries().get(0).playlistSection);
    }

    @Test
    public void legacyHistoryIsImportedOldestLast() throws Exception
    {
        // The legacy file is read from a folder named after the package under the mount point
        // stored in the selectedMountPoint preference.
        File mount = folder.newFolder("sdcard");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("selectedMountPoint", mount.getPath()).commit();
        File legacy = new File(mount, RuntimeEnvironment.getApplication().getPackageName() + "/history.txt");
        assertTrue(legacy.getParentFile().mkdirs());
        // Two legacy entries given as book,chapter,verse; the later one in the file ends up first.
        Files.writeString(legacy.toPath(), "<entries><entry><biblePosition>1,0,0</biblePosition></entry>"
                + "<entry><biblePosition>2,3,4</biblePosition></entry></entries>");

        String path = folder.newFolder("history").getPath();
        HistoryManager history = new HistoryManager(path);
        history.initialize();
        assertEquals(List.of("2:null", "1:null"), describe(history.getEntries()));
        // The imported history is saved to the new folder, and a reload gives the same entries.
        assertTrue(new File(path, "history.txt").exists());
        HistoryManager reloaded = new HistoryManager(path);
        reloaded.initialize();
        assertEquals(history.getEntries(), reloaded.getEntries());
    }

    /**
     * Every entry uses chapter 1, verse 2, so entries differ only by book and playlist; a playlist
     * also sets section 3 and verse 4.
     */
    private static HistoryEntry entry(int book, String playlist)
    {
        HistoryEntry entry = new HistoryEntry();
        entry.position = new BiblePosition(book, 1, 2);
        entry.playlist = playlist;
        if (playlist != null)
        {
            entry.playlistSection = 3;
            entry.playlistVerse = 4;
        }
        return entry;
    }

    /**
     * Each entry becomes "book:playlist", where an absent playlist prints as null.
     */
    private static List<String> describe(List<HistoryEntry> entries)
    {
        List<String> described = new ArrayList<>();
        for (HistoryEntry e : entries)
            described.add(e.position.book + ":" + e.playlist);
        return described;
    }
}
