/*
 * Loads the purchasable package list with Gson from the downloaded copy in the storage manager's
 * package_data folder, falling back to the copy in assets, and answers package and store id
 * lookups from whatever was last loaded. load can also start checkForUpdate, which asks the login
 * manager for the listed package data items, takes the highest version and downloads it only when
 * it is newer than the loaded data. The download overwrites the stored copy, so it takes effect on
 * a later load, not in the current object. A static _updating flag, shared by all instances, lets
 * only one check run at a time and is cleared in each callback that ends a check.
 */
package com.jalrafen.audiobible.data.billing;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.appcontent.PackageDataContentItem;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purchasable packages (bundles) and the map from package ids to store ids. Read from the
 * package data last downloaded from the app-content service ("application/fs.bible.package.data"),
 * else from the copy bundled in assets. The JSON is
 * {"version": 3, "packages": [{"package_id", "store_id", "name", "description", "includedItems",
 * "hideIfAnyOwnedItems", "showIfAnyOwned"}]}.
 */
public class PackageData
{
    /**
     * Read only when there is no downloaded copy.
     */
    private static final String BUNDLED_PATH = "/android_asset/package_data.json";
    private static final String FOLDER = "package_data";
    private static final String FILE = "package_data.json";

    private static final Logger _logger = LoggerFactory.getLogger(PackageData.class);
    /**
     * Set and tested inside the synchronized checkForUpdate, but cleared later from the download
     * callbacks.
     */
    private static boolean _updating = false;

    public static class Package
    {
        public String package_id;
        public String store_id;
        public String name;
        public String description;
        public List<String> includedItems;
        public List<String> hideIfAnyOwnedItems;
        public List<String> showIfAnyOwned;
    }

    private static class Data
    {
        int version;
        List<Package> packages;
    }

    private Data _data;

    public PackageData()
    {
    }

    /**
     * Returns false when no package data could be read. With checkForUpdate, the service is also
     * asked in the background for newer package data, which the next load reads.
     */
    public boolean load(boolean checkForUpdate)
    {
        // Cleared first so a failed read makes load return false instead of keeping older data.
        _data = null;
        String path = getStoredPath();
        // The stored path is null when no StorageManager is registered.
        if (path == null || !FileUtils.exists(path))
            path = BUNDLED_PATH;

        if (FileUtils.exists(path))
        {
            try
            {
                // Gson fills fields by their JSON key names, so Package's field names must match
                // the keys exactly; missing keys leave fields null, and an empty file gives null
                // data.
                _data = new Gson().fromJson(FileUtils.read(path), Data.class);
            }
            catch (IOException | JsonParseException e)
            {
                _logger.error("Failed to read package data '" + path + "'.", e);
            }
        }

        if (checkForUpdate)
            checkForUpdate(_data != null ? _data.version : 0);

        return _data != null;
    }

    public List<Package> getPackages()
    {
        // Never null: an empty list when nothing is loaded or the JSON had no packages.
        return (_data != null && _data.packages != null) ? _data.packages : new ArrayList<>();
    }

    /**
     * Null when no package has that id.
     */
    public String getStoreIDFromPackageID(String packageId)
    {
        for (Package p : getPackages())
        {
            // Case-insensitive and the first match wins; a null packageId never matches, so the
            // result is null.
            if (p.package_id != null && p.package_id.equalsIgnoreCase(packageId))
                return p.store_id;
        }
        return null;
    }

    private static String getStoredPath()
    {
        StorageManager storage = Managers.get(StorageManager.class);
        return storage == null ? null : FileUtils.combine(storage.getAbsolutePath(FOLDER), FILE);
    }

    private static synchronized void checkForUpdate(final int currentVersion)
    {
        final LoginManager loginManager = LoginManager.manager();
        // The content list request reads the billing manager's store, which is registered only
        // once its own initialize (where the first load runs) has returned.
        if (_updating || loginManager == null || BillingManager.manager() == null)
            return;
        _updating = true;

        loginManager.getAppContentList(PackageDataContentItem.BIBLE_PACKAGE_DATA, null, new ManagerHelper.CallbackWithResult<List<PackageDataContentItem>>()
        {
            @Override
            public void onSuccess(List<PackageDataContentItem> result)
            {
                // Keeps the highest version number; on a tie the earlier item stays, and an empty
                // list leaves newest null.
                PackageDataContentItem newest = null;
                for (PackageDataContentItem item : result)
                {
                    if (newest == null || item.getVersionNumber() > newest.getVersionNumber())
                        newest = item;
                }

                // Nothing newer is listed, so the check ends without a download.
                if (newest == null || newest.getVersionNumber() <= currentVersion)
                {
                    _updating = false;
                    return;
                }

                loginManager.getAppContentItemAsync(newest.getId(), new ManagerHelper.CallbackWithProgressAndResult<PackageDataContentItem>()
                {
                    @Override
                    public void onStart(PackageDataContentItem item) {}

                    @Override
                    public void onProgress(PackageDataContentItem item, float progressPercent) {}

                    @Override
                    public void onSuccess(PackageDataContentItem item)
                    {
                        try
                        {
                            String path = getStoredPath();
                            FileUtils.mkdir(FileUtils.getParentDir(path));
                            // Written to the path load reads first, so the next load picks it up.
                            FileUtils.copy(item.getLocalFile(), path, true);
                            _logger.info("Package data updated to version " + item.getVersionNumber() + ".");
                        }
                        catch (IOException e)
                        {
                            _logger.error("Failed to store package data.", e);
                        }
                        // Cleared whether or not storing worked, so a later load can check again.
                        _updating = false;
                    }

                    @Override
                    public void onError(int errorCode, String error)
                    {
                        _logger.error("Failed to download package data: " + error);
                        _updating = false;
                    }
                });
            }

            @Override
            public void onError(int errorCode, String error)
            {
                // A failed list request ends the check quietly; the next load with checkForUpdate
                // tries again.
                _updating = false;
            }
        });
    }
}
