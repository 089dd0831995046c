/*
 * Imports reading plans from XML text through UserContentManager and checks what ends up in the
 * store: the parsed sections and positions, the saved file, replacement of a plan with the same
 * uuid while section completion is kept, refusal of broken or forbidden plans, and which intents
 * count as plan imports. start gets the manager after StartedApp.managers(), importPlan feeds text
 * in with no screen and records each callback outcome in results, and close runs after every test.
 */
package com.jalrafen.audiobible.data.usercontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.manager.ManagerHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class PlaylistImportTest
{
    /**
     * Runs after every test and pairs with the StartedApp.managers() call made in start.
     */
    @After
    public void close()
    {
        StartedApp.endProcess();
    }

    public static final String UUID = "0F4B8E7C-9A2D-4C55-8E31-7D6A2B1C9E04";

    /** A .pl2 reading plan as the app writes and shares them. */
    public static String pl2(String uuid, String name)
    {
        // Builds a version 2 plan with two sections: Day 1 holds two entries, the second marked
        // with a pause, and Day 2 holds one entry plus a description; name and uuid are inserted
        // as given.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><playlist><version>2</version><name>" + name + "</name>"
                + "<uuid>" + uuid + "</uuid><author>Tester</author><readOnly>1</readOnly>"
                + "<section><name>Day 1</name><v><text>John 1:1-3</text></v><v><text>1 John 1:4</text><pause>1</pause></v></section>"
                + "<section><name>Day 2</name><sectionDescription>A psalm</sectionDescription><v><text>Psalm 1</text></v></section>"
                + "</playlist>";
    }

    private UserContentManager manager;
    /**
     * JUnit makes a new instance for each test, so this list starts empty; each success appends
     * the uuid and each error appends "error", in call order.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void start()
    {
        StartedApp.managers();
        manager = UserContentManager.manager();
    }

    @Test
    public void importsAPlanAndReplacesItByUuidKeepingProgress()
    {
        importPlan(pl2(UUID, "Week of John"));
        assertEquals(List.of(UUID), results);
        Playlist plan = manager.getPlaylist(UUID);
        assertEquals("Week of John", plan.getName());
        assertTrue(plan.isReadOnly());
        assertEquals(2, plan.getSections().size());
        PlaylistSection day1 = plan.getSection(0);
        // The range John 1:1-3 expands to three positions with verse indexes 0, 1 and 2, and 1
        // John 1:4 adds (3, 0, 3), so the section has four positions.
        assertEquals(List.of(new BiblePosition(2, 0, 0), new BiblePosition(2, 0, 1), new BiblePosition(2, 0, 2), new BiblePosition(3, 0, 3)),
                day1.getBiblePositions());
        // Worked: the marked entry 1 John 1:4 is position index 3, so the expected pause index is
        // 4.
        assertEquals("the player stops before the position after the marked entry", List.of(4), day1.getPauseIndexes());
        assertEquals("A psalm", plan.getSection(1).getDescription());
        // A whole chapter reference expands to each of its verses, and Psalm 1 gives six.
        assertEquals(6, plan.getSection(1).getBiblePositions().size());
        // The file takes the plan name plus the .pl2 extension and sits in the manager's playlists
        // folder.
        assertTrue(new File(manager.getPlaylistsPath(), "Week of John.pl2").exists());

        day1.setCompleted(true);
        // Saves the completed flag before the re-import, so the replacement has stored progress to
        // carry over.
        manager.addPlaylist(plan, true, false, false);
        importPlan(pl2(UUID, "Week of John, revised"));
        assertEquals(List.of(UUID, UUID), results);
        Playlist replaced = manager.getPlaylist(UUID);
        assertEquals("Week of John, revised", replaced.getName());
        assertTrue("reading progress is kept", replaced.getSection(0).getCompleted());
        // Only one plan with this uuid remains, compared without case, so the import replaced the
        // plan and did not add a second one.
        assertEquals(1, countWithUuid(UUID));
    }

    @Test
    public void replacesAPlanWithALongerRevisionKeepingProgress()
    {
        importPlan(pl2(UUID, "Week of John"));
        Playlist plan = manager.getPlaylist(UUID);
        plan.getSection(0).setCompleted(true);
        manager.addPlaylist(plan, true, false, false);

        // the revision adds a third day
        importPlan(pl2(UUID, "Week of John, three days").replace("</playlist>",
                "<section><name>Day 3</name><v><text>John 2:1</text></v></section></playlist>"));
        // The third section is appended by replacing the closing tag and the uuid is unchanged, so
        // this import also replaces the stored plan, and the first section keeps its progress
        // while the section count grows from two to three.
        assertEquals(List.of(UUID, UUID), results);
        Playlist replaced = manager.getPlaylist(UUID);
        assertEquals("Week of John, three days", replaced.getName());
        assertEquals(3, replaced.getSectionCount());
        assertTrue("reading progress is kept", replaced.getSection(0).getCompleted());
    }

    @Test
    public void refusesBrokenAndForbiddenPlans()
    {
        // Malformed XML calls neither callback, so results stays empty, while a plan that parses
        // but has a refused uuid reaches onError and is not stored.
        importPlan("<playlist><name>Broken</nam></playlist>");
        assertEquals(List.of(), results);

        String forbidden = "A6B91291-9EE0-4307-9511-38A951DDB71A";
        importPlan(pl2(forbidden, "Not allowed"));
        assertEquals(List.of("error"), results);
        assertNull(manager.getPlaylist(forbidden));
    }

    @Test
    public void recognisesPlanFilesOpenedFromOtherApps()
    {
        // Only ACTION_VIEW intents count, and the extension check ignores case: .pl2 and .PLF
        // pass, .txt does not, and ACTION_SEND with a .pl2 file is refused.
        assertTrue(manager.isPlaylistImportIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/plan.pl2"))));
        assertTrue(manager.isPlaylistImportIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/Plan.PLF"))));
        assertFalse(manager.isPlaylistImportIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/plan.txt"))));
        assertFalse(manager.isPlaylistImportIntent(new Intent(Intent.ACTION_SEND, Uri.parse("file:///sdcard/Download/plan.pl2"))));
    }

    private int countWithUuid(String uuid)
    {
        int n = 0;
        // Matches with equalsIgnoreCase, so uuids that differ only in letter case count as the
        // same.
        for (Playlist p : manager.getPlaylists())
            if (uuid.equalsIgnoreCase(p.getUUID()))
                n++;
        return n;
    }

    /** Imports in the background (no screen to ask), as a downloaded or synced plan is. */
    private void importPlan(String content)
    {
        // The null first argument stands for the missing screen; the callbacks append each outcome
        // to results.
        manager.importPlaylist(null, content, new ManagerHelper.CallbackUIWithResult<String>()
        {
            @Override
            public void onSuccess(String uuid)
            {
                results.add(uuid);
            }

            @Override
            public void onError(int errorCode, String error)
            {
                results.add("error");
            }
        });
        // Runs what is queued on the main looper, so the callbacks have fired before the caller
        // checks results.
        ShadowLooper.idleMainLooper();
    }
}
