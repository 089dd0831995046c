/*
 * Exercises content sync end to end. A fresh account is created and logged in, content is placed
 * both locally and directly on the server through LoginManager.updateUserContent, and syncs are
 * started from the SyncSettingsFragment screen or by a foreground broadcast. Each test first waits
 * for the sync that runs on login to finish. The static helpers do the shared work: syncSettings
 * hosts the fragment, syncNow clicks the button and waits, serverContent fetches the server's
 * list, and find picks one item from it. find, serverContent and signUpAndLogIn are public because
 * TrackerSyncTest reuses them.
 */
package com.jalrafen.audiobible.data.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.fragment.SyncSettingsFragment;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserContentItem;
import com.jalrafen.audiobible.manager.ManagerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;

/** User content goes to the account's server store and comes back from it; the sync settings screen. */
@RunWith(AppTestRunner.class)
public class ContentSyncTest
{
    /**
     * This is the playlist id that the plan file read below must carry, since the lookups by this
     * id on the device and on the server must find that plan.
     */
    private static final String JOHN_PLAN = "7E0C6A52-5B0B-4F4A-9F53-2C4C3E5B1A11";


    @Test
    public void syncNowSendsLocalContentAndTakesTheServersContent() throws Exception
    {
        AppStart.start(60000);
        signUpAndLogIn();
        // Waits for the sync started by login to end, marked by a last sync time other than
        // "Never" and no sync running. This keeps the content added next out of that sync, so it
        // goes only through the one the test starts.
        assertTrue("a sync runs on login", AppStart.runUntil(() -> !"Never".equals(SyncManager.INSTANCE.getLastSyncTime()) && !SyncManager.INSTANCE.isSyncing(), 10000));

        // what another device of this account stored on the server
        UserContentItem otherDevice = new UserContentItem();
        otherDevice.itemType = "note";
        // Content names are verse positions in dot form, matching how find looks items up.
        // Position (0,0,0) becomes "0.0.0", as in the bookmark lookup below.
        otherDevice.name = new BiblePosition(2, 1, 3).toDotString();
        otherDevice.data = "Water into wine";
        // Stores the note directly on the server, as if another device had sent it. assertNotNull
        // only checks that a result came back.
        assertNotNull(LoginManager.manager().updateUserContent(otherDevice));

        UserContentManager content = UserContentManager.manager();
        Bookmark bookmark = new Bookmark();
        bookmark.position = new BiblePosition(0, 0, 0);
        bookmark.text = "In the beginning";
        content.setBookmark(bookmark, false);
        // The plan is built from its XML file in the server's data directory.
        Playlist plan = new Playlist(Files.readString(StubServer.findDataDir().resolve("playlists/files/gospel-of-john.xml")));
        assertTrue(content.addPlaylist(plan));

        FragmentActivity settings = syncSettings();
        Button syncNow = settings.findViewById(R.id.sync_button);
        assertTrue(syncNow.isEnabled());
        syncNow.performClick();
        // Waits both for the sync to end and for the server's note to arrive on the device.
        assertTrue(AppStart.runUntil(() -> !SyncManager.INSTANCE.isSyncing() && content.getUserNote(new BiblePosition(2, 1, 3)) != null, 10000));
        assertEquals("Water into wine", content.getUserNote(new BiblePosition(2, 1, 3)).text);
        // The screen shows the same last sync time text that SyncManager reports.
        assertEquals(SyncManager.INSTANCE.getLastSyncTime(), ((TextView) settings.findViewById(R.id.last_sync_time)).getText().toString());

        List<UserContentItem> server = serverContent();
        UserContentItem sentBookmark = find(server, "bookmark", "0.0.0");
        assertNotNull("the bookmark is on the server", sentBookmark);
        assertEquals("In the beginning", sentBookmark.data);
        UserContentItem sentPlan = find(server, "playlist", JOHN_PLAN);
        assertNotNull("the plan is on the server, with its file", sentPlan);
        // The playlist travels as a file item, not as inline data.
        assertTrue(sentPlan.isFile);

        // this device loses the plan; turning sync off and on again starts from nothing, so it comes back
        content.removePlaylist(content.getPlaylist(JOHN_PLAN), true);
        assertNull(content.getPlaylist(JOHN_PLAN));
        ToggleButton toggle = settings.findViewById(R.id.sync_toggle);
        toggle.performClick();
        // The condition is always false, so this waits the full 300 ms, letting the toggle's work
        // run before the button state is checked.
        AppStart.runUntil(() -> false, 300);
        assertFalse("sync off: nothing to sync now", syncNow.isEnabled());
        toggle.performClick();
        AppStart.runUntil(() -> false, 300);
        assertTrue(syncNow.isEnabled());
        syncNow.performClick();
        assertTrue("the plan's file is fetched back from the server",
                AppStart.runUntil(() -> !SyncManager.INSTANCE.isSyncing() && content.getPlaylist(JOHN_PLAN) != null, 10000));
        // The restored plan has 21 sections, matching the 21 days of the Gospel of John plan.
        assertEquals(21, content.getPlaylist(JOHN_PLAN).getSectionCount());
    }

    @Test
    public void deletionsTravelBothWaysAndTheOptionsChooseWhatIsSynced() throws Exception
    {
        AppStart.start(60000);
        signUpAndLogIn();
        assertTrue(AppStart.runUntil(() -> !"Never".equals(SyncManager.INSTANCE.getLastSyncTime()) && !SyncManager.INSTANCE.isSyncing(), 10000));
        FragmentActivity settings = syncSettings();
        // syncSettings adds only this one fragment, so it is at index 0.
        SyncSettingsFragment options = (SyncSettingsFragment) settings.getSupportFragmentManager().getFragments().get(0);
        // Each click flips an option from its default. The assertions below show bookmarks end up
        // off and reading position ends up on.
        options.findPreference("contentSyncBookmarks").performClick();
        options.findPreference("contentSyncReadingPosition").performClick();

        UserContentManager content = UserContentManager.manager();
        Bookmark bookmark = new Bookmark();
        bookmark.position = new BiblePosition(0, 1, 0);
        bookmark.text = "";
        content.setBookmark(bookmark, false);
        Highlight highlight = new Highlight();
        highlight.position = new BiblePosition(1, 0, 1);
        highlight.color = 2;
        content.setHighlight(highlight, false);
        // Stores a player position of (2,1,4) and a playback state, then sends
        // playerPositionUpdated. The position must reach the server as "2.1.4".
        UserSettings.setObject("currentBiblePosition", new BiblePosition(2, 1, 4));
        UserSettings.setInt("currentPlaybackState", 0);
        LocalBroadcastManager.getInstance(settings).sendBroadcast(new Intent("playerPositionUpdated"));
        UserContentItem otherDevice = new UserContentItem();
        otherDevice.itemType = "note";
        // Position (3,0,0) in dot form. The same note is checked on the device after the sync.
        otherDevice.name = "3.0.0";
        otherDevice.data = "Word";
        assertNotNull(LoginManager.manager().updateUserContent(otherDevice));
        syncNow(settings);

        List<UserContentItem> server = serverContent();
        assertNull("bookmarks are not synced when their option is off", find(server, "bookmark", "0.1.0"));
        assertEquals("2", find(server, "highlight", "1.0.1").data);
        assertEquals("the reading position is synced when its option is on", "2.1.4", find(server, "setting", "playerposition").data);
        assertNotNull(content.getUserNote(new BiblePosition(3, 0, 0)));

        // Removes the highlight locally, so the next sync has a deletion to send.
        content.removeHighlight(highlight.position, false);
        // Marks the server's note as deleted, as if the other device had removed it.
        otherDevice.isDeleted = true;
        assertNotNull(LoginManager.manager().updateUserContent(otherDevice));
        // back in the foreground the app syncs (a normal sync: "sync now" forces the server's copies)
        LocalBroadcastManager.getInstance(settings).sendBroadcast(new Intent("enteredForeground"));
        // First waits for the sync to start, so the wait for its end cannot pass before it has
        // begun.
        assertTrue(AppStart.runUntil(() -> SyncManager.INSTANCE.isSyncing(), 2000));
        assertTrue(AppStart.runUntil(() -> !SyncManager.INSTANCE.isSyncing(), 10000));
        // The server keeps the deleted highlight, flagged isDeleted, instead of dropping it.
        assertTrue("a deletion here is sent", find(serverContent(), "highlight", "1.0.1").isDeleted);
        assertNull("a deletion elsewhere is applied here", content.getUserNote(new BiblePosition(3, 0, 0)));
    }

    @Test
    public void aSyncThatFailsEndsSoTheNextSyncRuns() throws Exception
    {
        AppStart.start(60000);
        signUpAndLogIn();
        assertTrue(AppStart.runUntil(() -> !"Never".equals(SyncManager.INSTANCE.getLastSyncTime()) && !SyncManager.INSTANCE.isSyncing(), 10000));
        FragmentActivity settings = syncSettings();

        // another device stored a highlight whose colour is no number: taking it in fails
        UserContentItem otherDevice = new UserContentItem();
        otherDevice.itemType = "highlight";
        otherDevice.name = "1.0.1";
        // The colour is text where a number is expected, so taking this item in fails.
        otherDevice.data = "yellow";
        assertNotNull(LoginManager.manager().updateUserContent(otherDevice));
        AppStart.runUntil(() -> false, 300);
        settings.findViewById(R.id.sync_button).performClick();
        // The failing sync must still end, otherwise isSyncing would stay true and block the next
        // sync.
        assertTrue("the failed sync ends", AppStart.runUntil(() -> !SyncManager.INSTANCE.isSyncing(), 10000));
        // The test runner records crashes, and none may have happened.
        assertEquals("[]", AppTestRunner.crashes.toString());

        // the other device mends its highlight: the next sync runs and takes it in
        otherDevice.data = "3";
        assertNotNull(LoginManager.manager().updateUserContent(otherDevice));
        // With the data mended, the next sync must run and apply colour 3.
        syncNow(settings);
        assertNotNull(UserContentManager.manager().getHighlight(new BiblePosition(1, 0, 1)));
        assertEquals(3, UserContentManager.manager().getHighlight(new BiblePosition(1, 0, 1)).color);
    }

    /**
     * The 300 ms pauses before and after run in full, because the condition is always false. They
     * let pending work settle before the click and before the caller's assertions.
     */
    private static void syncNow(FragmentActivity settings)
    {
        AppStart.runUntil(() -> false, 300);
        settings.findViewById(R.id.sync_button).performClick();
        assertTrue(AppStart.runUntil(() -> !SyncManager.INSTANCE.isSyncing(), 10000));
        AppStart.runUntil(() -> false, 300);
    }

    private static FragmentActivity syncSettings()
    {
        // A bare FragmentActivity is created, started and resumed by setup, then given the sync
        // settings layout.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.setContentView(R.layout.activity_sync_settings);
        // commitNow attaches the fragment at once, so its views exist when this method returns.
        host.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new SyncSettingsFragment()).commitNow();
        return host;
    }

    /**
     * Returns the first item whose type and name both match, or null when there is none.
     */
    public static UserContentItem find(List<UserContentItem> items, String type, String name)
    {
        for (UserContentItem item : items)
            if (type.equals(item.itemType) && name.equals(item.name))
                return item;
        return null;
    }

    public static List<UserContentItem> serverContent() throws Exception
    {
        // The callback writes the list and the wait lambda reads it, so it is held in an
        // AtomicReference that both can reach.
        AtomicReference<List<UserContentItem>> list = new AtomicReference<>();
        LoginManager.manager().getUserContentList(new ManagerHelper.CallbackWithResult<List<UserContentItem>>()
        {
            public void onSuccess(List<UserContentItem> items) { list.set(items); }
            public void onError(int code, String message) { throw new AssertionError(message); }
        });
        // Null until the callback succeeds; the wait fails the test after 10 seconds.
        assertTrue(AppStart.runUntil(() -> list.get() != null, 10000));
        return list.get();
    }

    public static void signUpAndLogIn()
    {
        // Eight characters of a random UUID make a new address each time, so every call signs up a
        // separate account.
        String email = "sync" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        AtomicReference<String> done = new AtomicReference<>();
        LoginManager.manager().createAccount(email, "secret1", email, "Sync", "Test", "", "", new ManagerHelper.CallbackWithResult<String>()
        {
            public void onSuccess(String clientID) { done.set("ok"); }
            public void onError(int code, String message) { done.set("error " + message); }
        });
        assertTrue(AppStart.runUntil(() -> done.get() != null, 10000));
        assertEquals("ok", done.get());
        // Cleared so the login wait below cannot pass at once on the earlier "ok".
        done.set(null);
        LoginManager.manager().login(email, "secret1", new ManagerHelper.CallbackWithResult<Boolean>()
        {
            public void onSuccess(Boolean first) { done.set("ok"); }
            public void onError(int code, String message) { done.set("error " + message); }
        });
        assertTrue(AppStart.runUntil(() -> done.get() != null, 10000));
        assertEquals("ok", done.get());
    }
}
