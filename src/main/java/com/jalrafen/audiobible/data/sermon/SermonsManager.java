/*
 * Keeps an in-memory list of sermons, refreshed from the login manager's app content list in
 * postInitialize. Each successful fetch replaces the whole list, and every access to it is
 * synchronized on the list. Queries filter the list into new lists by package and category.
 * downloadSermon fetches one item, extracts it first when it is a zip, parses it as a playlist and
 * hands it to UserContentManager.
 */
package com.jalrafen.audiobible.data.sermon;

import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;
import com.jalrafen.resourcelib.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Sermons are playlists offered by the app-content service as items of type
 * "application/fs.sermon": the item id is the playlist UUID, "content_specific_data" names the
 * sermon package (the menu action's value), "categories" its ';'-separated categories and
 * "display_date" its date. The list is fetched once the managers are up; a sermon is downloaded
 * and stored as a playlist on request.
 */
public class SermonsManager extends ManagerHelper<SermonsManager.SermonsEventSync, SermonsManager.SermonsEventNotifier> implements IManager {

    public static final String SERMON_CONTENT_TYPE = "application/fs.sermon";

    /**
     * Built only in refresh. Its categories are trimmed and never empty.
     */
    public static class Sermon {
        public String uuid;
        public String title;
        public String description;
        public String date;
        public String packageId;
        public List<String> categories = new ArrayList<>();
    }

    /**
     * Registered in initialize for SERMON_CONTENT_TYPE, so list and download results for that type
     * are built as this class.
     */
    public static class SermonContentItem extends AppContentItem {
        public SermonContentItem(JSONObject item) throws InvalidAppContentItemException {
            super(item);
        }

        @Override
        public String getType() {
            return SERMON_CONTENT_TYPE;
        }

        public String getPackageId() {
            return _content_specific_data;
        }
    }

    public static class SermonsEventSync extends EventSync {
    }

    public static class SermonsEventNotifier extends EventNotifier<SermonsEventSync> {
    }

    private boolean _initialized;
    /**
     * Written from the list callback and read by the queries, so every access is synchronized on
     * this list.
     */
    private final List<Sermon> _sermons = new ArrayList<>();

    public static SermonsManager manager() {
        return Managers.get(SermonsManager.class);
    }

    @Override
    protected SermonsEventNotifier createNotifier() {
        return new SermonsEventNotifier();
    }

    @Override
    public boolean isInitialized() {
        return _initialized;
    }

    @Override
    public void initialize() {
        if (!_initialized) {
            // Runs once until shutdown clears the flag.
            AppContentItem.AppContentFactory.registerClass(SermonContentItem.class, SERMON_CONTENT_TYPE);
            _initialized = true;
        }
    }

    @Override
    public void postInitialize() {
        // Fetches the list on each postInitialize; a failed fetch is not retried.
        refresh();
    }

    @Override
    public void doUpdate() {
    }

    @Override
    public void shutdown() {
        _initialized = false;
    }

    private void refresh() {
        LoginManager loginManager = LoginManager.manager();
        // Without a login manager the current list is kept as it is.
        if (loginManager == null)
            return;

        loginManager.getAppContentList(SERMON_CONTENT_TYPE, null, new CallbackWithResult<List<SermonContentItem>>() {
            @Override
            public void onSuccess(List<SermonContentItem> result) {
                // The new list is built outside the lock and swapped in under it, so readers never
                // see a half-filled list.
                List<Sermon> sermons = new ArrayList<>();
                for (SermonContentItem item : result) {
                    Sermon sermon = new Sermon();
                    sermon.uuid = item.getId();
                    sermon.title = item.getName();
                    sermon.description = item.getDescription();
                    sermon.date = item.getDisplayDate();
                    sermon.packageId = item.getPackageId();
                    for (String category : item.getCategories()) {
                        // Blank entries are dropped and spaces trimmed. For example, [" Grace ", "
                        // ", "Hope"] becomes ["Grace", "Hope"].
                        if (!category.trim().isEmpty())
                            sermon.categories.add(category.trim());
                    }
                    sermons.add(sermon);
                }
                synchronized (_sermons) {
                    _sermons.clear();
                    _sermons.addAll(sermons);
                }
                getLogger().info(sermons.size() + " sermons available.");
            }

            @Override
            public void onError(int errorCode, String error) {
                // A failed fetch leaves the previous list in place.
                getLogger().error("Failed to get sermons: " + error);
            }
        });
    }

    /**
     * The sermons of a package; every sermon when the package id is null or empty.
     */
    public List<Sermon> getSermons(String packageId) {
        return getSermons(null, packageId);
    }

    /**
     * A null category lets every sermon through. The category must match exactly, while the
     * package is compared ignoring case. The returned list is new, but the Sermon objects in it
     * are shared.
     */
    public List<Sermon> getSermons(String category, String packageId) {
        List<Sermon> sermons = new ArrayList<>();
        synchronized (_sermons) {
            for (Sermon sermon : _sermons) {
                if (packageId != null && !packageId.isEmpty() && !packageId.equalsIgnoreCase(sermon.packageId))
                    continue;
                if (category != null && !sermon.categories.contains(category))
                    continue;
                sermons.add(sermon);
            }
        }
        return sermons;
    }

    /**
     * The categories of a package's sermons, sorted by name.
     */
    public Category[] getCategories(String packageId) {
        // Names that differ only in case collapse to the first one added; for example, "Grace" and
        // "grace" give one category.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Sermon sermon : getSermons(packageId))
            names.addAll(sermon.categories);

        List<Category> categories = new ArrayList<>();
        for (String name : names)
            categories.add(new Category(name, null, null));
        return categories.toArray(new Category[0]);
    }

    /**
     * Downloads the sermon's playlist file and stores it as a playlist under the sermon's UUID.
     */
    public void downloadSermon(final Sermon sermon, final CallbackUIWithResult<Sermon> callback) {
        // Start and progress events are ignored; only success or error reach the callback.
        LoginManager.manager().getAppContentItemAsync(sermon.uuid, new CallbackWithProgressAndResult<SermonContentItem>() {
            @Override
            public void onStart(SermonContentItem item) {
            }

            @Override
            public void onProgress(SermonContentItem item, float progressPercent) {
            }

            @Override
            public void onSuccess(SermonContentItem item) {
                String localFile = item.getLocalFile();
                try {
                    // A zip is extracted to a temporary file, the zip is deleted, and the
                    // temporary file is read in its place.
                    if (localFile.toLowerCase().endsWith(".zip")) {
                        File playlistFile = File.createTempFile("sermon", ".tmp");
                        try {
                            FileUtils.extractFile(0, localFile, playlistFile.getAbsolutePath());
                        } catch (Exception e) {
                            // The temporary file is removed when extraction fails, and the error
                            // reaches the outer catch as error 1.
                            playlistFile.delete();
                            throw e;
                        }
                        FileUtils.delete(localFile);
                        localFile = playlistFile.getAbsolutePath();
                    }

                    Playlist playlist = new Playlist(FileUtils.read(localFile));
                    boolean added = Managers.get(UserContentManager.class).addPlaylist(playlist, true, false, false);
                    // Error 2 is used when UserContentManager does not accept the playlist.
                    if (added)
                        handleCallbackWithResult(callback, sermon);
                    else
                        handleCallbackError(callback, 2, "Failed to store the sermon.");
                } catch (Exception e) {
                    getLogger().error("Failed to read sermon " + sermon.uuid + ".", e);
                    handleCallbackError(callback, 1, e.getMessage());
                } finally {
                    // The file that was read, either the download or the extracted temporary file,
                    // is deleted whether or not storing succeeded.
                    FileUtils.delete(localFile);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                // The login manager's error code and message are passed on unchanged.
                handleCallbackError(callback, errorCode, error);
            }
        });
    }
}
