/*
 * Follows one reading tracker through the account's server store: it is created and sent, changed
 * on the server as if by another device and synced back, then deleted and synced again. The test
 * reuses ContentSyncTest's signUpAndLogIn, serverContent and find, and runs TrackerSyncer directly
 * through sync. At each step it looks the tracker up by name with find instead of keeping the
 * first object it got.
 */
package com.jalrafen.audiobible.data.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.sync.ContentSyncTest;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserContentItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import kotlin.ranges.IntRange;

/** Trackers and their read chapters are kept on the account's server store: sent, updated from another device, deleted. */
@RunWith(AppTestRunner.class)
public class TrackerSyncTest
{

    @Test
    public void trackerIsSentUpdatedFromAnotherDeviceAndDeleted() throws Exception
    {
        AppStart.start(60000);
        ContentSyncTest.signUpAndLogIn();
        // The tracker covers the books of the current bible.
        Tracker tracker = Tracker.Companion.fromBible("Shared", false, true, Library.manager().getCurrentBible());
        // Marks chapter 2 of book 1 as read; the server copy of book 1 is expected below with
        // chapterFlags "01".
        tracker.getBook(1).getFirst().markChapter(2, true);
        TrackerManager.INSTANCE.addTracker(tracker);
        // Waits both for the tracker to be listed and for any sync started by adding it to end.
        assertTrue(AppStart.runUntil(() -> find("Shared") != null && !TrackerSyncer.INSTANCE.isSyncing(), 10000));

        sync();
        // The server id is expected to be set only after the sync.
        String serverID = find("Shared").getServerID();
        assertNotNull("the tracker has its server id", serverID);
        List<UserContentItem> server = ContentSyncTest.serverContent();
        assertEquals("Shared", new JSONObject(item(server, serverID).data).getString("name"));
        // Each book is a trackerbook item named with the server id, an underscore and the book
        // number, so book 1 is serverID_1.
        assertEquals("01", new JSONObject(ContentSyncTest.find(server, "trackerbook", serverID + "_1").data).getString("chapterFlags"));

        UserContentItem otherDevice = new UserContentItem();
        otherDevice.itemType = "trackerbook";
        otherDevice.name = serverID + "_3";
        // Writes book 3 to the server with flags "10", the book 3 counterpart of the "01" seen for
        // book 1.
        otherDevice.data = new JSONObject(new BookStatusDTO(3, 2, "10", false, serverID, "").toServerFormat()).toString();
        assertNotNull(LoginManager.manager().updateUserContent(otherDevice));
        sync();
        // Two chapters count as done in the range: chapter 2 of book 1, marked here, and chapter 1
        // of book 3, received from the server.
        assertTrue("John 1, read on another device, is read here", AppStart.runUntil(() -> find("Shared").chaptersCompletedInRange(new IntRange(1, 4)) == 2, 5000));
        assertTrue(find("Shared").getBook(3).getFirst().isChapterComplete(1));

        TrackerManager.INSTANCE.deleteTracker(find("Shared"));
        assertTrue(AppStart.runUntil(() -> find("Shared") == null, 5000));
        sync();
        // The deleted tracker's item stays on the server with isDeleted set.
        assertTrue("the deletion reaches the server", item(ContentSyncTest.serverContent(), serverID).isDeleted);
    }

    private static void sync()
    {
        // Starts a Normal sync, waits up to 10 s for it to end, then waits a full 200 ms so that
        // follow-up work settles.
        TrackerSyncer.INSTANCE.synchronize(TrackerSyncer.SyncType.Normal);
        assertTrue(AppStart.runUntil(() -> !TrackerSyncer.INSTANCE.isSyncing(), 10000));
        AppStart.runUntil(() -> false, 200);
    }

    /**
     * Matches on itemID, unlike ContentSyncTest.find, which matches on type and name. Throws when
     * no item has that id.
     */
    private static UserContentItem item(List<UserContentItem> server, String itemID)
    {
        for (UserContentItem item : server)
            if (itemID.equals(item.itemID))
                return item;
        throw new AssertionError("no server item " + itemID);
    }

    private static Tracker find(String name)
    {
        List<Tracker> trackers = TrackerManager.INSTANCE.getTrackers();
        // A null tracker list is treated like an empty one, so find returns null.
        if (trackers != null)
            for (Tracker t : trackers)
                if (name.equals(t.getName()))
                    return t;
        return null;
    }
}
