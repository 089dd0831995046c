/*
 * Tracks which storage location holds the app's files and resolves paths against it.
 * initializeStorage looks up the available locations and picks the one whose path matches the
 * "storageLocation" entry in "user_settings". If none matches, it falls back to the first location
 * and persists that choice. After initialize, a preference listener follows later changes to that
 * entry. A media broadcast receiver sends ACTION_STORAGE_UNAVAILABLE locally when a removed or
 * unmounted volume contains the current location. shutdown unregisters both and clears the state,
 * which makes isInitialized false.
 */
package com.jalrafen.audiobible.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageManager implements IManager {

    private final Logger _logger = LoggerFactory.getLogger(StorageManager.class);

    public static StorageManager manager() {
        return Managers.get(StorageManager.class);
    }

    /**
     * Null before initialization and after shutdown; otherwise ordered as the lookup returned
     * them, with the first entry used as the fallback.
     */
    private ArrayList<StorageLocation> _storageLocations;
    private StorageLocation _currentStorageLocation;

    public final static String STORAGE_LOCATION = "storageLocation";
    public final static String ACTION_STORAGE_UNAVAILABLE = "storageUnavailable";

    private final SharedPreferences.OnSharedPreferenceChangeListener _prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if(key != null && key.equals(STORAGE_LOCATION)) {
                // Defaults to the current path, so a removed key leaves the selection unchanged; a
                // path matching no known location is also ignored.
                String selectedPath = prefs.getString(key, _currentStorageLocation.getPath());
                for (StorageLocation location : _storageLocations) {
                    if (location.getPath().equals(selectedPath)) {
                        // Reference comparison; reselecting the same location neither reassigns
                        // nor logs.
                        if(location != _currentStorageLocation) {
                            _currentStorageLocation = location;
                            _logger.info("Current storage location changed to " + _currentStorageLocation + ".");
                        }
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void initialize() {
        _logger.info("Initializing StorageManager");
        initializeStorage();
        registerListeners();
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void doUpdate() {
        // Deletes every entry listed under getCachePath(), the same root FSImageCache builds its
        // "images" folder on.
        clearCache();
    }

    @Override
    public void shutdown() {
        if (isInitialized()) {
            unregisterListeners();
            _storageLocations = null;
            _currentStorageLocation = null;
        }
    }

    @Override
    public boolean isInitialized() {
        // An empty location list counts as uninitialized, so shutdown then does nothing.
        return (_storageLocations != null && _storageLocations.size() != 0);
    }

    public List<StorageLocation> getAvailableLocations() {
        if (_storageLocations != null) {
            // Read-only view of the live list; null until initialized.
            return Collections.unmodifiableList(_storageLocations);
        } else {
            return null;
        }
    }

    public StorageLocation getCurrentStorageLocation() {
        return _currentStorageLocation;
    }

    /**
     * Gets the path of a file under the old storage scheme.
     *
     * @param filePath The path of the file, relative to the app's root directory (e.g. "files/database")
     * @return The absolute path of the file, or null if no mount point was selected.
     */
    public String getLegacyAbsolutePath(String filePath) {
        // Reads "selectedMountPoint" from the default shared preferences, not "user_settings".
        // With mount point M and filePath "files/database", the result is M, the package name and
        // "files/database" joined by FileUtils.combine.
        String mountPoint = PreferenceManager.getDefaultSharedPreferences(BibleApplication.getContext()).getString("selectedMountPoint", null);
        if(mountPoint != null) {
            String appDir = FileUtils.combine(mountPoint, BibleApplication.getContext().getPackageName());
            return FileUtils.combine(appDir, filePath);
        } else {
            return null;
        }
    }

    /**
     * Gets the absolute path of the file under the current storage location.
     *
     * @param filePath The path of the file, relative to the app's file directory (e.g. "database").
     * @return The absolute path of the file.
     */
    public String getAbsolutePath(String filePath) {
        // This lazy path fills the locations but registers no listeners; those are added only by
        // initialize.
        if (_currentStorageLocation == null) {
            // May be called before the manager is initialized,
            // so initialize storage here.
            initializeStorage();
        }
        return FileUtils.combine(_currentStorageLocation.getPath(), filePath);
    }

    public String getCachePath() {
        // The app cache directory, independent of the selected storage location.
        return BibleApplication.getContext().getCacheDir().getAbsolutePath();
    }

    private void clearCache() {
        String cacheLocation = getCachePath();
        String[] cacheFiles = FileUtils.listWithPath(cacheLocation);
        for (String cacheFile : cacheFiles) {
            FileUtils.delete(cacheFile);
        }
    }

    public long getAvailableSpace() {
        // Free space of the volume holding the current location's root.
        String rootPath = getAbsolutePath("/");
        File f = new File(rootPath);
        return f.getFreeSpace();
    }

    public void copyUserData(String src) {
        _logger.info("Copying user data from '" + src + "'.");

        try {
            // Clear the current storage.
            if (FileUtils.exists(_currentStorageLocation.getPath())) {
                String[] files = FileUtils.list(_currentStorageLocation.getPath());
                for (String file: files) {
                    FileUtils.delete(FileUtils.combine(_currentStorageLocation.getPath(), file));
                }
            }
            FileUtils.copy(src, _currentStorageLocation.getPath());
        } catch(IOException ex) {
            _logger.error("Failed to copy user data.", ex);
        }
    }

    private void registerListeners() {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(_prefListener);

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_REMOVED);
        f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        f.addAction(Intent.ACTION_MEDIA_EJECT);
        f.addAction(Intent.ACTION_MEDIA_SHARED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media intents carry a file: URI; without this data scheme the filter would match none of
        // them.
        f.addDataScheme("file");
        // Exported because these actions come from the system, not from this app.
        ContextCompat.registerReceiver(BibleApplication.getContext(), _storageNotificationReceiver, f, ContextCompat.RECEIVER_EXPORTED);
    }

    private void unregisterListeners() {
        try {
            getSharedPreferences().unregisterOnSharedPreferenceChangeListener(_prefListener);
            BibleApplication.getContext().unregisterReceiver(_storageNotificationReceiver);
        } catch(Exception ex) {
            _logger.error(String.format(Locale.US, "Error in unregisterListeners() : %s", ex.getLocalizedMessage()), ex);
        }
    }

    private final BroadcastReceiver _storageNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            if (data != null) {
                // A media event for "/storage/ABCD" matches a current location
                // "/storage/ABCD/Android/data/..." by the prefix test below.
                String path = data.toString();
                // Uri data in notifications has "file://" prefix, while our paths do not,
                // so remove it for accurate comparison.
                path = path.replace("file://", "");

                // Check if the current storage location is affected regardless
                // of the notification type.
                if (_currentStorageLocation.getPath().startsWith(path)) {
                    // Any of the expected notifications signals that current storage location is no longer available.
                    _logger.warn("Received notification (" + intent.getAction() + ") for " + _currentStorageLocation + ".");
                    onStorageUnavailable();
                }
            }
        }
    };

    private void onStorageUnavailable() {
        // A local broadcast, delivered only to receivers in this app's process.
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(new Intent(ACTION_STORAGE_UNAVAILABLE));
    }

    private SharedPreferences getSharedPreferences() {
        return BibleApplication.getContext().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }

    private void initializeStorage() {
        StringBuilder builder;
        SharedPreferences prefs = getSharedPreferences();
        String selectedPath = prefs.getString(STORAGE_LOCATION, null);

        // May return null, in which case no location can match below.
        _storageLocations = StorageLocationsLookupKitKat.getStorageLocations(BibleApplication.getContext());

        builder = new StringBuilder("Available storage locations:");
        if (_storageLocations != null) {
            for (StorageLocation location : _storageLocations) {
                builder.append("\n");
                builder.append(location);
                // If several locations share the selected path, the last one wins; a null
                // selectedPath matches none.
                if (location.getPath().equals(selectedPath)) {
                    _currentStorageLocation = location;
                }
            }
        }

        _logger.info(builder.toString());

        if (_currentStorageLocation != null) {
            _logger.info("Current storage location set to " + _currentStorageLocation + ".");
        } else {
            _logger.warn("Current storage location not set or not available, setting to " + StorageLocation.Type.INTERNAL + ".");
            // Assumes the lookup returned at least one location; index 0 is logged as INTERNAL.
            _currentStorageLocation = _storageLocations.get(0);
            // apply() writes asynchronously, so a later read of the preference during this call
            // may not see the stored path yet.
            prefs.edit().putString(STORAGE_LOCATION, _currentStorageLocation.getPath()).apply();
        }
    }
}
