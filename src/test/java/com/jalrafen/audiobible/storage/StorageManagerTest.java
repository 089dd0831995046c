/*
 * Checks how StorageManager chooses and remembers a storage location in the "user_settings"
 * preferences and builds absolute, cache and legacy paths from it. It also checks that a
 * media-eject broadcast for the current location becomes a local ACTION_STORAGE_UNAVAILABLE
 * broadcast. The first test shows that a path lookup before initialize already stores the internal
 * files folder. The second mounts the first external files folder as a card and switches locations
 * by editing the stored preference.
 */
package com.jalrafen.audiobible.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.jalrafen.audiobible.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class StorageManagerTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsOnInternalStorageAndKeepsTheChoice()
    {
        StorageManager lazy = new StorageManager();
        String files = app.getFilesDir().getAbsolutePath();
        // paths are asked for before initialize, as the installers do
        assertEquals(files + "/bibles", lazy.getAbsolutePath("bibles"));
        // The lookup has written the internal files path as the stored location, so the manager
        // built next starts on internal storage.
        assertEquals(files, prefs().getString(StorageManager.STORAGE_LOCATION, null));

        StorageManager manager = new StorageManager();
        manager.initialize();
        assertTrue(manager.isInitialized());
        assertEquals(StorageLocation.Type.INTERNAL, manager.getCurrentStorageLocation().getType());
        // The cache path is the app's internal cache folder.
        assertEquals(app.getCacheDir().getAbsolutePath(), manager.getCachePath());

        // The legacy path stays null until selectedMountPoint is saved in the default preferences,
        // a different file from "user_settings". With "/mnt/sdcard" it becomes mount point +
        // "/com.jalrafen.audiobible/" + name.
        assertNull(manager.getLegacyAbsolutePath("audio"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selectedMountPoint", "/mnt/sdcard").commit();
        assertEquals("/mnt/sdcard/com.jalrafen.audiobible/audio", manager.getLegacyAbsolutePath("audio"));
    }

    @Test
    public void followsTheChosenLocationAndReportsItsRemoval()
    {
        File card = app.getExternalFilesDirs(null)[0];
        // Marking the first external files folder as mounted makes it the second available
        // location, hence the count of 2.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        StorageManager manager = new StorageManager();
        manager.initialize();
        assertEquals(2, manager.getAvailableLocations().size());
        assertEquals(StorageLocation.Type.INTERNAL, manager.getCurrentStorageLocation().getType());

        // The stored path is read on each call without a new initialize: an unknown path falls
        // back to internal storage, and the card's path selects EXTERNAL.
        prefs().edit().putString(StorageManager.STORAGE_LOCATION, "/unknown").commit();
        assertEquals(StorageLocation.Type.INTERNAL, manager.getCurrentStorageLocation().getType());
        prefs().edit().putString(StorageManager.STORAGE_LOCATION, card.getAbsolutePath()).commit();
        assertEquals(StorageLocation.Type.EXTERNAL, manager.getCurrentStorageLocation().getType());
        assertEquals(card.getAbsolutePath() + "/audio", manager.getAbsolutePath("audio"));

        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent.getAction());
            }
        }, new IntentFilter(StorageManager.ACTION_STORAGE_UNAVAILABLE));
        // An eject for another path must send nothing. Idling the main looper delivers the system
        // broadcast before the check.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///elsewhere")));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), heard);
        // An eject whose file URI is the card's folder is what produces
        // ACTION_STORAGE_UNAVAILABLE.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(card)));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(StorageManager.ACTION_STORAGE_UNAVAILABLE), heard);

        manager.shutdown();
        // After shutdown, the list of locations is gone and null is returned.
        assertEquals(null, manager.getAvailableLocations());
    }

    /**
     * Opens the preference file that holds STORAGE_LOCATION, which is not the default preferences
     * used for selectedMountPoint.
     */
    private android.content.SharedPreferences prefs()
    {
        return app.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }
}
