/*
 * Keeps the list of bible definitions installed as subfolders of a root path, tracks which one is
 * current, and installs bundled or downloaded zips into that folder. initialize scans the folder,
 * deletes leftover temporary install folders and loads every subfolder that has both info.def and
 * bible.def. It can then install newer bundled asset zips and broadcast that bibles loaded.
 * Installing or removing a bible calls reinitialize, which rescans the disk and reselects the
 * current bible by identifier. License data comes from the login manager's content list into
 * _licenses and each Bible, and refreshLicenses then asks the server about licenses still missing.
 */
package com.jalrafen.audiobible.data.bible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Library extends ManagerHelper<Library.LibraryEventSync, Library.LibraryEventNotifier> implements IManager {

    /**
     * Broadcast by notifyUpdate each time setCurrentBible switches to a different bible.
     */
    public static final String ACTION_BIBLE_CHANGED = "bibleChanged";
    /**
     * Broadcast at the end of every directory scan, including the nested scan run by reinitialize.
     */
    public static final String ACTION_BIBLES_LOADED = "biblesLoaded";

    private final Logger _logger = LoggerFactory.getLogger(Library.class);
    private final String _path;
    /**
     * Maps a bible identifier to its licensed product ID; seeded from the build config map,
     * overwritten by setBibleLicense, and read by refreshLicenses when a bible has no license ID
     * yet.
     */
    private final HashMap<String, String> _licenses = new HashMap<>();
    /**
     * Set while a content-list request is in flight so that overlapping updateLicenseInfo calls
     * are dropped; both callbacks clear it.
     */
    private boolean _updatingLicenseInfo = false;

    private LocalBroadcastReceiver _localBroadcastReceiver;
    /**
     * Null means not initialized; shutdown and reinitialize set it back to null to force a fresh
     * scan.
     */
    private ArrayList<Bible> _bibles;
    private Bible _currentBible;

    public Library(String path) {
        _path = path;
    }

    public static class LibraryEventSync extends EventSync {
    }

    public static class LibraryEventNotifier extends EventNotifier<LibraryEventSync> {
    }

    @Override
    protected LibraryEventNotifier createNotifier() {
        return null;
    }

    //region Managers
    public static Library manager() {
        return Managers.get(Library.class);
    }
    //endregion

    //region Initialize and Shutdown
    @Override
    public boolean isInitialized() {
        return _bibles != null;
    }

    @Override
    public void initialize() {
        initialize(true);
    }

    @Override
    public void postInitialize() {
        // Nothing to do here.
    }

    @Override
    public void doUpdate() {
    }

    @Override
    public void shutdown() {
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
        }
        _bibles = null;
    }

    /**
     * Does nothing when already initialized. reinitialize passes false so that installs found
     * while rescanning do not start another round of asset checks.
     */
    private void initialize(boolean check_for_updates) {
        if (!isInitialized()) {
            _logger.info("Initializing Library.");
            _logger.info("Library path set to '" + _path + "'.");

            try {
                _licenses.putAll(BuildConfig.BIBLE_LICENSE_MAP);
                // If this request's callback runs before _bibles is assigned below, getBible
                // returns null for every item and no bible gets license info from it.
                updateLicenseInfo(null);
                String[] dir_list = FileUtils.list(_path);
                // Created even when the listing is null, so the library then counts as initialized
                // with zero bibles.
                _bibles = new ArrayList<>();

                //Attempt to load all bibles in the folder _path
                if (dir_list != null) {
                    for (String dir : dir_list) {

                        // Delete all remaining temporary install folders.
                        if (dir.endsWith("_tmp")) {
                            // These folders are left behind by an interrupted installBible, which
                            // unzips to STEP_tmp before copying into STEP.
                            FileUtils.delete(FileUtils.combine(_path, dir));
                            continue;
                        }

                        String info_filename = FileUtils.combine(dir, "info.def");
                        String info_path = FileUtils.combine(_path, info_filename);
                        String bible_filename = FileUtils.combine(dir, "bible.def");
                        String bible_path = FileUtils.combine(_path, bible_filename);
                        // Folders missing either definition file are skipped without logging.
                        if (!FileUtils.exists(info_path) || !FileUtils.exists(bible_path))
                            continue;

                        // A broken definition is only logged, so the remaining folders still load.
                        try {
                            _logger.info("Loading definition: '" + info_filename + "'.");
                            Bible bible = new Bible(info_path, bible_path);
                            _bibles.add(bible);
                            _logger.info("Loaded definition: '" + info_filename + "'.\n" + bible);
                        } catch (IOException ex) {
                            _logger.error("Failed to read definition: '" + info_filename + "'.", ex);
                        } catch (MissingPropertyException ex) {
                            _logger.error("Incomplete definition: '" + info_filename + "'.", ex);
                        } catch (Exception ex) {
                            _logger.error("Failed to parse definition: '" + info_filename + "'.", ex);
                        }
                    }
                }

                // If a bundled zip installs, checkForUpdates calls reinitialize, which runs a
                // nested scan that sends its own loaded broadcast and registers the receiver;
                // control then returns here, so ACTION_BIBLES_LOADED is sent twice.
                if (check_for_updates)
                    checkForUpdates();

                // Notify that Bibles loaded
                Intent intent = new Intent(ACTION_BIBLES_LOADED);
                LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);

                // Listen for tracker ready notifications
                if (_localBroadcastReceiver == null) {
                    _localBroadcastReceiver = new LocalBroadcastReceiver();
                    LocalBroadcastManager.getInstance(BibleApplication.getContext()).registerReceiver(_localBroadcastReceiver, new IntentFilter("TrackerReadyNotification"));
                }

            } catch (IOException ex) {
                // A listing failure happens before _bibles is assigned, so the library stays
                // uninitialized and a later initialize call retries.
                _logger.error("Failed to get dir list.", ex);
            }
        }
    }

    /**
     * Installs each bundled asset zip once per file name, or every bundled zip while the library
     * is empty, then rescans the disk at most once.
     */
    private void checkForUpdates() {

        boolean bible_installed = false;

        //UpdateZips
        try {
            String[] bible_zips = FileUtils.list("/android_asset/bibles");
            for (String zip_path : bible_zips) {
                if (zip_path.endsWith(".zip")) {

                    // The key holds the full file name, for example
                    // "previous_install:nt.kjv.4.zip", so a bundled zip with a new version number
                    // gets a new key and is tried again.
                    String key = String.format("previous_install:%s", zip_path);
                    boolean previous_install = UserSettings.getBoolean(key);

                    // The flag is set even when installBible declines. For example, if version 4
                    // is installed and nt.kjv.4.zip is bundled, the zip is rejected but marked as
                    // done.
                    if (_bibles.size() == 0 || !previous_install) {
                        zip_path = FileUtils.combine("/android_asset/bibles", zip_path);
                        // Passing false defers the rescan, and |= keeps the result true once any
                        // zip installs, so reinitialize runs once after the loop.
                        bible_installed |= installBible(zip_path, false);

                        UserSettings.setBoolean(key, true);
                    }
                }
            }
        } catch (IOException ex) {
            _logger.error("Failed to read /android_asset/bibles.", ex);
        }

        if (bible_installed)
            reinitialize();
    }

    /**
     * The scan creates new Bible objects, so the current bible must be looked up again by
     * identifier.
     */
    private void reinitialize() {
        _logger.info("1 or more bibles installed, updated or removed. Re-initializing.");

        _bibles = null;
        initialize(false);

        if (_currentBible != null) {
            Bible new_current_bible = getBible(_currentBible.getIdentifier());
            // Clearing the field first makes setCurrentBible treat the identifier as a change and
            // load the new object; the old object is not unloaded, since nothing points to it any
            // more.
            _currentBible = null;
            // Falls back to the first loaded bible when the previous one is gone; with no bibles
            // left, the current bible stays null.
            if (new_current_bible != null)
                setCurrentBible(new_current_bible);
            else if (_bibles.size() > 0)
                setCurrentBible(_bibles.get(0));
        }
    }
    //endregion

    public boolean removeBible(Bible bible) {
        _logger.info("Removing " + bible.getName() + ".");

        Bible current_bible = getCurrentBible();
        // A rescan only happens after a successful delete; on failure the list is left as it was.
        boolean success = FileUtils.delete(bible.getBiblePath());
        if (success)
            reinitialize();
        else
            _logger.error("Failed to remove " + bible.getName() + ".");
        return success;
    }

    public boolean installBible(String path_to_zip) {
        return installBible(path_to_zip, true);
    }

    /**
     * Accepts only zips named STEP.BIBLE_ID.VERSION with a numeric version, and installs only when
     * that version is newer than the installed one.
     */
    private boolean installBible(String path_to_zip, boolean reinitialize) {

        boolean success = false;
        // For example "/dl/nt.kjv.4.zip" becomes "nt.kjv.4"; every ".zip" in the name is removed.
        String zip_name = FileUtils.getFilename(path_to_zip).replace(".zip", "");

        // Parse new file name version.
        // Updated zip must be in the format STEP.BIBLE_ID.VERSION
        //      (STEP = install folder name)
        //      (VERSION = any number)
        String[] parts = zip_name.split("\\.");
        // Names with any other number of dot-separated parts are rejected, and the zip is not
        // deleted on this early return.
        if (parts.length != 3)
            return false;

        String step_id = parts[0];
        String bible_id = parts[1];
        int bible_version = Integer.parseInt(parts[2]);

        // Check current version.
        Bible current_bible = getBible(bible_id);
        // Only a strictly higher version replaces an installed bible: with version 4 installed, a
        // version 4 zip returns false.
        if (current_bible != null && current_bible.getVersion() >= bible_version)
            return false;

        String path_to_bible = FileUtils.combine(_path, step_id);
        // Unzipping into a temp folder first means a failed unzip leaves the existing bible folder
        // untouched.
        String tmp_path_to_bible = FileUtils.combine(_path, step_id + "_tmp");
        boolean replacing = false;

        try {
            if (current_bible == null)
                _logger.info("Adding new bible " + path_to_zip + ".");
            else
                _logger.info("Applying update for " + current_bible.getName() + " (" + current_bible.getVersion() + " -> " + bible_version + ").");

            // Install to temp path first.
            FileUtils.unzip(path_to_zip, tmp_path_to_bible);
            // Replace new contents.
            replacing = true;
            // The old folder is deleted before the copy; if the copy throws, the replacing flag
            // makes the catch delete the partial folder, so that bible is then gone entirely.
            FileUtils.delete(path_to_bible);
            FileUtils.copy(tmp_path_to_bible, path_to_bible, true);

            success = true;

        } catch (IOException e) {
            _logger.error("Failed to unzip " + path_to_zip + ".", e);
            // Something went wrong while replacing, delete the bible folder.
            if (replacing)
                FileUtils.delete(path_to_bible);

        } finally {
            // Delete temp folder and zip file no matter what.
            FileUtils.delete(tmp_path_to_bible);
            // After the unzip has been attempted, the source zip is deleted whether or not the
            // install succeeded.
            FileUtils.delete(path_to_zip);
        }

        // The public overload rescans at once; checkForUpdates passes false and rescans once at
        // the end.
        if (success && reinitialize)
            reinitialize();

        return success;
    }

    public Bible getCurrentBible() {
        return _currentBible;
    }

    /**
     * Returns false only for an unknown identifier; it returns true when the bible is already
     * current and also when loading throws.
     */
    public boolean setCurrentBible(String bible_id) {
        if (_currentBible == null || !_currentBible.getIdentifier().equals(bible_id)) {
            Bible bible = getBible(bible_id);
            if (bible == null) {
                _logger.error("Failed to set bible: Invalid bible identifier '" + bible_id + "'.");
                return false;
            }
            try {
                // analytics for selected bible
                AnalyticsTracker.Tracker().sendEventWithCategory("bible", "selected bible", bible.getName(), 0L);

                // The new bible is loaded before the old one is unloaded, so a load failure leaves
                // the previous bible current.
                bible.loadBible();
                if (_currentBible != null)
                    _currentBible.unloadBible();
                _currentBible = bible;
                _logger.info("Current bible set to '" + bible.getName() + " (" + bible_id + ")'.");
                // Stores the identifier under "currentBible" so a later session can select it
                // again.
                UserSettings.setString("currentBible", bible_id);
                updateLicenseInfo(null);
                registerSelectedBible();
                notifyUpdate();
            } catch (Exception ex) {
                _logger.error("Failed to set bible.", ex);
            }
        }
        return true;
    }

    private void installDefaultTracker(Bible bible) {
        TrackerManager.installDefaultTracker(bible);
    }

    /**
     * Registers the current bible with the login server as a product, only while a user is logged
     * in. For example, type "NT" gives the ID "Bible_nt_" followed by the platform, and the
     * receipt is "translation_identifier".
     */
    private void registerSelectedBible()
    {
        if (LoginManager.manager() == null || !LoginManager.manager().isLoggedIn())
            return;

        // The translation stands in for the bible type when no type is defined.
        String bibleType = _currentBible.getBibleType() == null ? _currentBible.getTranslation() : _currentBible.getBibleType();
        bibleType = bibleType.toLowerCase();

        String app_platform = BibleApplication.getPlatform();
        String product_id = String.format("Bible_%s_%s", bibleType, app_platform);
        String product_name = _currentBible.getName();
        String product_desc = _currentBible.getDescription();

        Product product = new Product();
        product.setName(product_name);
        product.setDescription(product_desc);
        product.setId(product_id);
        product.setReceipt(String.format("%s_%s", _currentBible.getTranslation(), _currentBible.getIdentifier()));

        LoginManager.manager().registerAppItem(product, product_id, null);
    }

    public boolean setCurrentBible(Bible selected_bible) {
        return setCurrentBible(selected_bible.getIdentifier());
    }

    public List<Bible> getBibles() {
        // Requires initialization: with _bibles null, unmodifiableList throws
        // NullPointerException.
        return Collections.unmodifiableList(_bibles);
    }

    /**
     * Linear search that returns the first identifier match, or null when nothing matches or the
     * library is uninitialized.
     */
    public Bible getBible(String bible_id) {
        if (_bibles == null)
            return null;
        for (Bible bible : _bibles) {
            if (bible.getIdentifier().equals(bible_id))
                return bible;
        }
        return null;
    }

    private void notifyUpdate() {
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(new Intent(ACTION_BIBLE_CHANGED));
    }

    //region BroadcastReceivers
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInitialized() && "TrackerReadyNotification".equals(intent.getAction())) {
                // Nothing is handled on tracker ready.
            }
        }
    }
    //endregion

    public boolean bibleInstalled(String id) {
        return getBible(id) != null;
    }

    /**
     * Only bibles that require a license and do not have one are checked. The callback is invoked
     * once per server request, so it may run several times, or never if no bible needed a request.
     */
    public void refreshLicenses(@Nullable final Callback callback)
    {
        if (LoginManager.manager() == null || !LoginManager.manager().isLoggedIn())
            return;

        for (final Bible bible : _bibles)
        {
            if (bible == null || !bible.requiresLicense() || bible.hasLicense())
                continue;

            if (bible.getLicenseID() == null || bible.getLicenseID().isEmpty())
                bible.setLicenseID(_licenses.get(bible.getIdentifier()));

            if (bible.getLicenseID() != null && !bible.getLicenseID().isEmpty())
            {
                Product product = BillingManager.manager().getAuthorizingProduct(bible.getLicenseID());
                // No server request is made when billing has no authorizing product or already
                // reports it as owned.
                if (product != null && !product.isOwned())
                {
                    LoginManager.manager().checkForAvailableLicense(bible.getLicenseID(), new CallbackWithResult<Pair<String, Boolean>>()
                    {
                        @Override
                        public void onSuccess(Pair<String, Boolean> result)
                        {
                            // The second element of the result holds the license state.
                            bible.setHasLicense(result.second);
                            handleCallback(callback);
                        }

                        @Override
                        public void onError(int nErrorCode, String errorMsg)
                        {
                            _logger.error("refreshLicenses error with " + bible.getName() + ": " + errorMsg);
                            handleCallbackError(callback, nErrorCode, errorMsg);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fetches the app content list, copies license IDs onto matching installed bibles, then calls
     * refreshLicenses. A call made while a request is pending returns at once without invoking its
     * callback.
     */
    public void updateLicenseInfo(@Nullable final Callback callback)
    {
        if (!_updatingLicenseInfo)
        {
            _updatingLicenseInfo = true;

            LoginManager.manager().getAppContentList("application/fs.bible", null, new CallbackWithResult<List<BibleAppContentItem>>()
            {
                @Override
                public void onSuccess(List<BibleAppContentItem> result)
                {
                    for (BibleAppContentItem appContent : result)
                    {
                        Bible bible = getBible(appContent.getId());
                        if (bible != null)
                            setBibleLicense(bible.getIdentifier(), appContent);
                    }

                    refreshLicenses(callback);
                    _updatingLicenseInfo = false;
                }

                @Override
                public void onError(int nErrorCode, String errorMsg)
                {
                    _updatingLicenseInfo = false;
                    handleCallbackError(callback, nErrorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Resets only the license flags; license IDs on the bibles and the _licenses map are kept.
     */
    public void clearLicenses()
    {
        for (Bible b : _bibles)
        {
            b.setHasLicense(false);
        }
    }

    /**
     * Takes the first license ID that starts with this app's server ID and has exactly one "=".
     * For example "srvA=prod42" gives "prod42", which is stored on the bible and in _licenses.
     */
    public void setBibleLicense(String id, BibleAppContentItem item)
    {
        Bible bible = getBible(id);
        String appLoginServerID = LoginManager.getAppLoginServerID();

        if (bible != null && item.getRequiresLicense())
        {
            for (String licenseId : item.getLicenseIds())
            {
                // Only care about those that match this server
                if (!licenseId.startsWith(appLoginServerID))
                    continue;

                // license_id format is "serverID=licensedProductID"
                String[] idPieces = licenseId.split("=");
                // A value such as "a=b=c" splits into three pieces and is skipped.
                if (idPieces.length == 2)
                {
                    String productID = idPieces[1];
                    bible.setLicenseID(productID);
                    _licenses.put(id, productID);
                    break;
                }
            }
            // Set whenever the item requires a license, even if no matching license ID was found.
            bible.setRequiresLicense(true);
        }
    }
}
