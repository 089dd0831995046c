/*
 * Stores a reader's bookmarks, highlights, notes and tags in a local SQLite database, and keeps
 * playlists as files in a folder, with each playlist UUID mapped to a database row id so that tags
 * can point at it. Callers must run initialize first: it opens and upgrades the database, imports
 * older bookmark and playlist files, loads playlists from disk and starts listening for sync
 * broadcasts. Every write goes through a few synchronized database helpers and then sends a local
 * broadcast naming what changed. Unless the change came from the server, the item and its
 * semicolon-joined tag names are then handed to the sync manager. Playlist display order is kept
 * as a list of UUIDs in user settings and applied when the visible list is built.
 */
package com.jalrafen.audiobible.data.usercontent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.VerseUtils;
import com.google.common.collect.Iterables;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Callers reach the shared instance through manager() or the manager registry; the intent-based
 * import also hands the playlist text to that registered instance rather than calling this object
 * directly.
 */
public class UserContentManager extends UserContentHelper implements IManager {
    // User Content Action Names
    public  static final String ACTION_BOOKMARKS_UPDATED        = "bookmarksUpdated";
    public  static final String ACTION_HIGHLIGHTS_UPDATED       = "highlightsUpdated";
    public  static final String ACTION_USER_NOTES_UPDATED       = "userNotesUpdated";
    public  static final String ACTION_TAGS_UPDATED             = "tagsUpdated";
    public  static final String ACTION_CONTENT_TAGS_UPDATED     = "contentTagsUpdated";

    /**
     * ACTION_PLAYLIST_ADDED goes out both for a new playlist and for an overwritten one. It
     * carries the PLAYLIST_UUID and PLAYLIST_EXTERNAL extras, and the second one is true only when
     * the save came through the import path.
     */
    public  static final String ACTION_PLAYLIST_ADDED          = "playlistsUpdated";
    public  static final String ACTION_PLAYLIST_REMOVED          = "playlistRemoved";
    public  static final String ACTION_PLAYLIST_REFRESH          = "playlistsRefresh";
    public  static final String PLAYLIST_UUID                  = "playlistUUID";
    public  static final String PLAYLIST_EXTERNAL              = "playlistExternal";
    /**
     * Every query builder below maps SORT_ASC to "ASC" and any other value, not only SORT_DESC, to
     * "DESC".
     */
    public static final int SORT_ASC = 0;
    public static final int SORT_DESC = 1;

    // user content type ids (stored in the tag map)
    private static final int BOOKMARK_TYPE_ID = 0;
    /**
     * These ids are written to tag_map.content_type. The tag lookup filters and
     * removeOrphanedTagMaps spell the same numbers 0 to 3 as literals, so changing one id means
     * changing those strings too.
     */
    private static final int HIGHLIGHT_TYPE_ID = 1;
    private static final int USER_NOTE_TYPE_ID = 2;
    private static final int PLAYLIST_TYPE_ID = 3;

    // bookmarks table
    private static final String BOOKMARKS_TABLE = "bookmarks";
    private static final String BOOKMARKS_ID_COLUMN = "id";
    private static final String BOOKMARKS_POSITION_COLUMN = "position";
    private static final String BOOKMARKS_TEXT_COLUMN = "text";
    private static final String BOOKMARKS_CREATED_COLUMN = "created";
    private static final String BOOKMARKS_MODIFIED_COLUMN = "modified";
    /**
     * The UNIQUE position column allows at most one bookmark per position title, which lets the
     * REPLACE write in setBookmark overwrite by position and lets getBookmark take the first row.
     */
    private static final String BOOKMARKS_CREATE_SQL = "CREATE TABLE IF NOT EXISTS bookmarks (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, position TEXT UNIQUE NOT NULL, text TEXT, created INTEGER NOT NULL, modified INTEGER NOT NULL)";

    // highlights table
    private static final String HIGHLIGHTS_TABLE = "highlights";
    private static final String HIGHLIGHTS_ID_COLUMN = "id";
    private static final String HIGHLIGHTS_POSITION_COLUMN = "position";
    private static final String HIGHLIGHTS_COLOR_COLUMN = "color";
    private static final String HIGHLIGHTS_CREATED_COLUMN = "created";
    private static final String HIGHLIGHTS_MODIFIED_COLUMN = "modified";
    private static final String HIGHLIGHTS_CREATE_SQL = "CREATE TABLE IF NOT EXISTS highlights (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, position TEXT UNIQUE NOT NULL, color INTEGER NOT NULL, created INTEGER NOT NULL, modified INTEGER NOT NULL)";

    // user notes table
    private static final String USER_NOTES_TABLE = "user_notes";
    private static final String USER_NOTES_ID_COLUMN = "id";
    private static final String USER_NOTES_POSITION_COLUMN = "position";
    private static final String USER_NOTES_TEXT_COLUMN = "text";
    private static final String USER_NOTES_CREATED_COLUMN = "created";
    private static final String USER_NOTES_MODIFIED_COLUMN = "modified";
    private static final String USER_NOTES_CREATE_SQL = "CREATE TABLE IF NOT EXISTS user_notes (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, position TEXT UNIQUE NOT NULL, text TEXT NOT NULL, created INTEGER NOT NULL, modified INTEGER NOT NULL)";

    // tags table
    private static final String TAGS_TABLE = "tags";
    private static final String TAGS_ID_COLUMN = "id";
    private static final String TAGS_NAME_COLUMN = "name";
    private static final String TAGS_NAME_LOWER_COLUMN = "name_lower";
    private static final String TAGS_CREATED_COLUMN = "created";
    /**
     * Because name_lower is UNIQUE, tag names are unique regardless of case: once "Faith" exists,
     * inserting "faith" is ignored and setTag reports failure.
     */
    private static final String TAGS_CREATE_SQL = "CREATE TABLE IF NOT EXISTS tags (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, name TEXT UNIQUE NOT NULL, name_lower TEXT UNIQUE NOT NULL, created INTEGER NOT NULL)";

    // tag map table
    private static final String TAG_MAP_TABLE = "tag_map";
    private static final String TAG_MAP_TAG_ID_COLUMN = "tag_id";
    private static final String TAG_MAP_CONTENT_ID_COLUMN = "content_id";
    private static final String TAG_MAP_CONTENT_TYPE_COLUMN = "content_type";
    private static final String TAG_MAP_CREATED_COLUMN = "created";
    /**
     * tag_map declares no foreign keys and no unique pair, so its rows have to be removed by hand
     * when content or a tag is deleted, which removeTagMaps, removeTag and removeOrphanedTagMaps
     * do.
     */
    private static final String TAG_MAP_CREATE_SQL = "CREATE TABLE IF NOT EXISTS tag_map (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, tag_id INTEGER NOT NULL, content_id INTEGER NOT NULL, content_type INTEGER NOT NULL, created INTEGER NOT NULL)";

    // playlists table
    private static final String PLAYLISTS_TABLE = "playlists";
    private static final String PLAYLISTS_ID_COLUMN = "id";
    private static final String PLAYLISTS_FILE_ID_COLUMN = "file_id";
    private static final String PLAYLISTS_FILE_NAME_COLUMN = "file_name";
    /**
     * Playlist content lives in files; this table only pairs the playlist UUID (file_id) and file
     * name with an autoincrement id, and that id is what tag_map.content_id stores for playlists.
     */
    private static final String PLAYLISTS_CREATE_SQL = "CREATE TABLE IF NOT EXISTS playlists (id INTEGER PRIMARY KEY ASC AUTOINCREMENT, file_id TEXT UNIQUE NOT NULL, file_name TEXT UNIQUE NOT NULL)";

    // content -> tags lookup
    private static final String CONTENT_TAG_LOOKUP_TABLE = "tag_map INNER JOIN tags ON tag_map.tag_id = tags.id";
    private static final String CONTENT_TAG_LOOKUP_TAG_ID_COLUMN = "tags.id AS id";
    private static final String CONTENT_TAG_LOOKUP_TAG_NAME_COLUMN = "tags.name AS name";
    private static final String CONTENT_TAG_LOOKUP_TAG_NAME_LOWER_COLUMN = "tags.name_lower AS name_lower";
    private static final String CONTENT_TAG_LOOKUP_CREATED_COLUMN = "tag_map.created AS created";
    private static final String CONTENT_TAG_LOOKUP_CONTENT_ID_COLUMN = "tag_map.content_id";
    private static final String CONTENT_TAG_LOOKUP_CONTENT_TYPE_COLUMN = "tag_map.content_type";

    // tag -> bookmarks lookup
    private static final String TAG_BOOKMARK_LOOKUP_TABLE = "tag_map INNER JOIN bookmarks ON tag_map.content_id = bookmarks.id";
    private static final String TAG_BOOKMARK_LOOKUP_FILTER = "tag_map.tag_id = ? AND tag_map.content_type = 0";
    private static final String TAG_BOOKMARK_LOOKUP_ID_COLUMN = "bookmarks.id AS id";
    private static final String TAG_BOOKMARK_LOOKUP_TEXT_COLUMN = "bookmarks.text AS text";
    private static final String TAG_BOOKMARK_LOOKUP_POSITION_COLUMN = "bookmarks.position AS position";
    private static final String TAG_BOOKMARK_LOOKUP_CREATED_COLUMN = "bookmarks.created AS created";
    private static final String TAG_BOOKMARK_LOOKUP_MODIFIED_COLUMN = "bookmarks.modified AS modified";

    // tag -> highlights lookup
    private static final String TAG_HIGHLIGHT_LOOKUP_TABLE = "tag_map INNER JOIN highlights ON tag_map.content_id = highlights.id";
    private static final String TAG_HIGHLIGHT_LOOKUP_FILTER = "tag_map.tag_id = ? AND tag_map.content_type = 1";
    private static final String TAG_HIGHLIGHT_LOOKUP_ID_COLUMN = "highlights.id AS id";
    private static final String TAG_HIGHLIGHT_LOOKUP_POSITION_COLUMN = "highlights.position AS position";
    private static final String TAG_HIGHLIGHT_LOOKUP_COLOR_COLUMN = "highlights.color AS color";
    private static final String TAG_HIGHLIGHT_LOOKUP_CREATED_COLUMN = "highlights.created AS created";
    private static final String TAG_HIGHLIGHT_LOOKUP_MODIFIED_COLUMN = "highlights.modified AS modified";

    // tag -> user notes lookup
    private static final String TAG_USER_NOTE_LOOKUP_TABLE = "tag_map INNER JOIN user_notes ON tag_map.content_id = user_notes.id";
    private static final String TAG_USER_NOTE_LOOKUP_FILTER = "tag_map.tag_id = ? AND tag_map.content_type = 2";
    private static final String TAG_USER_NOTE_LOOKUP_ID_COLUMN = "user_notes.id AS id";
    private static final String TAG_USER_NOTE_LOOKUP_TEXT_COLUMN = "user_notes.text AS text";
    private static final String TAG_USER_NOTE_LOOKUP_POSITION_COLUMN = "user_notes.position AS position";
    private static final String TAG_USER_NOTE_LOOKUP_CREATED_COLUMN = "user_notes.created AS created";
    private static final String TAG_USER_NOTE_LOOKUP_MODIFIED_COLUMN = "user_notes.modified AS modified";

    // tag -> playlists lookup
    private static final String TAG_PLAYLIST_LOOKUP_TABLE = "tag_map INNER JOIN playlists on tag_map.content_id = playlists.id";
    private static final String TAG_PLAYLIST_LOOKUP_FILTER = "tag_map.tag_id = ? AND tag_map.content_type = 3";
    private static final String TAG_PLAYLIST_LOOKUP_ID_COLUMN = "playlists.id AS id";
    private static final String TAG_PLAYLIST_LOOKUP_FILE_ID_COLUMN = "playlists.file_id AS file_id";

    /**
     * The lookup is by exact runtime class, so only these four types can be tagged; a subclass or
     * a Tag would not be found and the tag methods below would fail when unboxing the missing
     * value.
     */
    private static final HashMap<Class<? extends UserContent>, Integer> USER_CONTENT_TYPE_MAP = new HashMap<Class<? extends UserContent>, Integer>();
    static {
        USER_CONTENT_TYPE_MAP.put(Bookmark.class, BOOKMARK_TYPE_ID);
        USER_CONTENT_TYPE_MAP.put(Highlight.class, HIGHLIGHT_TYPE_ID);
        USER_CONTENT_TYPE_MAP.put(UserNote.class, USER_NOTE_TYPE_ID);
        USER_CONTENT_TYPE_MAP.put(Playlist.class, PLAYLIST_TYPE_ID);
    }

    public static UserContentManager manager() {
        return Managers.get(UserContentManager.class);
    }

    private final Logger _logger = LoggerFactory.getLogger(UserContentManager.class);

    private static final String USER_CONTENT_DB = "usercontent.db";
    
    /**
     * The user settings key under which the ordered list of playlist UUIDs is saved and read back.
     */
    private final String PLAYLISTS_ORDER_KEY = "playlistsOrder";
    
    /**
     * _path is the folder holding usercontent.db; _playlistsPath is the folder of playlist files
     * that relative playlist file names are resolved against.
     */
    private final String _path;
    private final String _playlistsPath;
    
    /**
     * Playlist UUIDs in display order. It may still hold UUIDs of playlists that are gone or
     * filtered out; getPlaylists skips those and appends unlisted playlists at the end.
     */
    private ArrayList<String> _playlistOrder;
    /**
     * The in-memory playlists, null until loadPlaylists runs and rebuilt from disk on every load;
     * addPlaylist and removePlaylist edit it in place.
     */
    private ArrayList<Playlist> _playlists;

    /**
     * Only the keys are read, through an exact, case-sensitive containsKey; the values are labels
     * and never used by the code.
     */
    private final HashMap<String, String> _forbiddenPlaylists = new HashMap<String, String>();

    private boolean _initialized;
    /**
     * Null whenever the database is closed or failed to open; every helper checks it and returns
     * null or -1 instead of touching it.
     */
    private SQLiteDatabase _database;
    private LocalBroadcastReceiver _localBroadcastReceiver;

    /**
     * Applied on save, on load and on install: a null playlist, a UUID listed in
     * _forbiddenPlaylists, or an expired playlist is rejected.
     */
    private Boolean isPlaylistAllowed(Playlist playlist) {
        if (playlist==null)
            return false;

        if (_forbiddenPlaylists.containsKey(playlist.getUUID())) {
            return false;
        }

        if (playlist.isExpired()) {
            return false;
        }
        return true;
    }
    /**
     * Records both folders, fills the blocked-UUID table and creates the playlist folder tree; a
     * failure there is only logged, so the object is still built and later file writes report
     * their own errors.
     */
    public UserContentManager(String path, String playlistsPath) {
        _path = path;
        _playlistsPath = playlistsPath;
        _forbiddenPlaylists.put("A6B91291-9EE0-4307-9511-38A951DDB71A", "fast_of_apostles_peter_and_paul.pl2");
        _forbiddenPlaylists.put("C9FFA3E4-9898-469C-9E81-B414B18D2904", "psalms_fast.pl2");
        _forbiddenPlaylists.put("7FB9B9E2-A1A1-470D-81D6-8B059CCD6F96", "ru_russian_christmas_fast_2022.pl2");
        _forbiddenPlaylists.put("6E772C42-EC47-4757-85F9-71A58615D831", "ru_russian_christmas_fast_2022.pl2 (possible early release)");
        _forbiddenPlaylists.put("497f4496-1888-4dbc-bc06-fd8963426c73", "ru_russian_demo_complete_plan.pl2");
        _forbiddenPlaylists.put("ea0252e1-9cfd-49e5-a944-8c52f0782d5d", "ru_russian_great_fast_plan.pl2");
        _forbiddenPlaylists.put("9B5CC76D-4A98-4727-B467-6373018D301D", "ru_russian_hope_plan.pl2");
        _forbiddenPlaylists.put("625b4a60-9890-40dc-9137-daae592b4fd3", "ru_russian_newtestament_plan.pl2");
        _forbiddenPlaylists.put("6A44AFD5-8137-4AFC-9F47-F66FDC0EFB94", "ru_russian_newtestament_plan_test.pl2");
        try {
            File playlistDirectory = new File(playlistsPath);

            playlistDirectory.mkdirs();
        }
        catch (Exception e){
            _logger.error("Error trying to create local playlist folder tree: " + _playlistsPath, e);
        }
    }
    
    /* IManager implementation */

    public void initialize() {
        // The order matters: the database must be open before importLegacyBookmarks writes through
        // setBookmark and before loadPlaylists maps each playlist to a row.
        if (!isInitialized()) {
            _logger.info("Initializing User Content Manager.");
            _logger.info("User Content Manager path set to '" + _path + "'.");

            // Open the user content database
            if (openDatabase()) {
                _logger.info("Using user content database '" + USER_CONTENT_DB + "'.");
            } else {
                // Returning here leaves _initialized false and registers no receiver, so a later
                // initialize call starts over from opening the database.
                return;
            }
            
            // if legacy bookmarks file is found, import it
            importLegacyBookmarks();
            
            // load playlists
            loadPlaylists();
            
            // listen for content sync finished messages (to reload playlists)
            _localBroadcastReceiver = new LocalBroadcastReceiver();
            // The receiver is registered only after playlists are loaded, so a sync-finished
            // reload never runs against a list that is still being built.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
            // Sync-started broadcasts also reach the receiver, but it acts only on the finished
            // notification.
            broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncStartedNotification"));
            broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncFinishedNotification"));

            _initialized = true;
        }
    }
    
    public boolean isInitialized() {
        return _initialized;
    }

    public void postInitialize() {
    }

    /**
     * Bundled playlists are installed everywhere except on TV; installPlaylists finishes by
     * reloading every playlist from disk.
     */
    public void doUpdate() {
        if (!DeviceUtils.isTv()) {
            // install playlists
            installPlaylists();
        }
    }
    
    /**
     * Closing the database makes every later read return null and every write return -1; clearing
     * _initialized lets a later initialize rebuild everything and makes the receiver ignore any
     * late broadcast.
     */
    public void shutdown() {
        // close the database
        closeDatabase();

        // shutdown broadcast receiver
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
        
        _initialized = false;
    }

    /**
     * Hands this manager to the exporter, which reads the content back through the public getters.
     */
    public void ExportData(Context context){
        UserDataExporter.Companion.exportData(
            context,
                this);
    }

    /**
     * The text is parsed first; a parse failure jumps to the catch and shows one error dialog when
     * a context is given. With a context, the save happens later in a dialog button callback, so
     * this method returns before anything is written.
     */
    public void importPlaylist(final Context context, String playlistContent, final ManagerHelper.CallbackUIWithResult<String> callback) {
        try {
            final Playlist playlist = new Playlist(playlistContent);
            
            Playlist existing = getPlaylist(playlist.getUUID());
            
            // playlist exists...
            if (existing != null) {
                // display message asking about overwriting
                if (context != null) {
                     // The user chooses between cancel, replace (overwrite the existing playlist
                     // and carry over section progress) and keep both (save a second copy under a
                     // new identity).
                     new AlertDialog.Builder(context).
                        setTitle(context.getString(R.string.playlist_already_exists_import_msg_title)).
                        setMessage(context.getString(R.string.playlist_exists_msg, playlist.getName())).
                        setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {/*handle cancel*/
                        }).
                        setPositiveButton(context.getString(R.string.replace_existing_playlist), (dialog, which) -> {
                            // overwrite=true with copyProgress=true keeps the existing file name
                            // and completion marks; fromServer=false means the replacement is also
                            // synced.
                            boolean success = addPlaylist(playlist, true, true, false);
                            if(callback !=null){
                                if(success){
                                    handleCallbackWithResult(callback, playlist.getUUID());
                                }
                                else{
                                    handleCallbackError(callback, -1, "");
                                }
                            }
                        }).
                        setNeutralButton(context.getString(R.string.keep_both_playlists), (dialog, which) -> {
                            // add the playlist with a new uuid and name
                            playlist.setUUID(UUID.randomUUID().toString());
                            // A new UUID is required because addExternalPlaylist never overwrites
                            // and would reject the original UUID; the suffix tells the copies
                            // apart, for example "Daily Reading" becomes "Daily Reading **".
                            playlist.setName(playlist.getName() + " **");
                            boolean success = addExternalPlaylist(playlist, false);
                            if(callback !=null){
                                if(success){
                                    handleCallbackWithResult(callback, playlist.getUUID());
                                }
                                else{
                                    handleCallbackError(callback, -1, "");
                                }
                            }
                        }).

                     create().show();
                }
                // overwrite if in background
                else {
                    // Without a context there is no one to ask, so an existing playlist is
                    // overwritten with its progress carried over.
                    boolean success = addPlaylist(playlist, true, true, false);
                    if(callback !=null){
                        if(success){
                            handleCallbackWithResult(callback, playlist.getUUID());
                        }
                        else{
                            handleCallbackError(callback, -1, "");
                        }
                    }
                }
            }            
            else {
                // add playlist to the current playlist collection
                if (context != null) {
                    new AlertDialog.Builder(context).
                            setTitle(context.getString(R.string.playlist_imported)).
                            setMessage(context.getString(R.string.imported_msg_format, playlist.getName())).
                            setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
                                // The playlist is added only when OK is pressed; dismissing the
                                // dialog any other way adds nothing.
                                boolean success = addExternalPlaylist(playlist, false);
                                if(success){
                                    handleCallbackWithResult(callback, playlist.getUUID());
                                }
                                else{
                                    handleCallbackError(callback, -1, "");
                                }
                            }).
                            show();
                }
                else {
                    // Without a context a new playlist is added straight away through the external
                    // path, so the notification marks it as external.
                    boolean success = addExternalPlaylist(playlist, false);
                    if(callback !=null){
                        if(success){
                            handleCallbackWithResult(callback, playlist.getUUID());
                        }
                        else{
                            handleCallbackError(callback, -1, "");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the steps above, including one thrown while searching for the
            // existing playlist, ends here with a log entry and at most one error dialog.
            if (context != null) {
                new AlertDialog.Builder(context).
                        setTitle(context.getString(R.string.error_string)).
                        setMessage(context.getString(R.string.error_importing_playlist)).
                        setPositiveButton(context.getString(R.string.ok), null).
                        show();
            }

            _logger.error("Error importing playlist", e);
        }
    }

    /**
     * Accepts only an ACTION_VIEW intent whose data resolves to a playlist file name; the
     * do/while(false) gives a single pass that break can leave early.
     */
    public boolean isPlaylistImportIntent(Intent intent) {
        boolean success = false;
        do {
            // open playlist if the intent is a view for a playlist file
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri intentUri = intent.getData();
                if (intentUri != null) {
                    String filename = null;

                    String scheme = intentUri.getScheme();
                    if (scheme != null) {
                        // gets the name of the playlist file
                        if (scheme.equalsIgnoreCase("file")) {
                            List<String> segments = intentUri.getPathSegments();
                            if (segments.size() > 0) {
                                filename = segments.get(segments.size() - 1);
                            }
                        }
                        // get the filename from the content provider
                        else {
                            if (scheme.equalsIgnoreCase("content")) {
                                // For a content URI the name comes from the provider's
                                // DISPLAY_NAME column; the cursor is closed once read. Any other
                                // scheme leaves filename null and the intent is rejected.
                                Cursor filecursor = BibleApplication.getContext().getContentResolver().query(intentUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                                if (filecursor != null) {
                                    filecursor.moveToFirst();
                                    int column_index = filecursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    if (column_index >= 0) {
                                        filename = filecursor.getString(column_index);
                                    }
                                    filecursor.close();
                                }
                            }
                        }
                    }

                    if (filename!=null && isPlaylistFile(filename)) {
                        success=true;
                        break;
                    }
                }
            }
        } while (false);

        return success;
    }



    /**
     * Returns true once the file text has been handed to the import, whether or not that import
     * later succeeds; it returns false for a non-playlist intent, a null descriptor or a read
     * error, which is only logged.
     */
    public boolean importPlaylist(Context context, Intent intent, final ManagerHelper.CallbackUIWithResult<String> callback) {
        if(isPlaylistImportIntent(intent)) {
            Uri intentUri = intent.getData();
            do {
                if (intentUri != null) {
                    // The try-with-resources closes the descriptor after the text is read; the
                    // FileInputStream wraps that same descriptor and is not closed separately.
                    try(ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(intentUri, "r")) {
                        if(pfd!=null){
                            // If we don't remove the intent data then the intent is kept around when screen is flipped.
                            // If the import playlist fails then we get the error message multiple times.
                            intent.setData(null);
                            FileDescriptor fd = pfd.getFileDescriptor();
                            FileInputStream fileInputStream = new FileInputStream(fd);
                            String playlistXml = FileUtils.readText(fileInputStream);

                            // The import runs on the registered manager instance, so its dialogs
                            // and callback behave as in the text-based import above.
                            Managers.get(UserContentManager.class).importPlaylist(context, playlistXml, callback);
                            return true;
                        }
                    }
                    catch (Exception e) {
                        _logger.error("Error importing playlist from intent", e);
                    }
                }

            } while (false);
        }
        return false;
    }

    /**
     * A case-insensitive suffix test, so "Plan.PL2" and "plan.plf" both pass; the name must not be
     * null.
     */
    public boolean isPlaylistFile(String filename) {
        return filename.toLowerCase().endsWith("pl2") ||  filename.toLowerCase().endsWith("plf");
    }


    public String getPlaylistsPath() {
        return _playlistsPath;
    }
    
    /**
     * Strips forbidden characters and appends _1, _2 and so on until no file of that name exists
     * in the playlist folder. For example "Lent: Week 1" gives "Lent Week 1.pl2", and if that
     * exists, "Lent Week 1_1.pl2".
     */
    public String generatePlaylistFilename(String playlistName) {
        String filename = null;
        int i = 0;
        
        // try to find a unique file name
        do {
            if (i==0) {
                filename = sanitizePlaylistFilename(playlistName) + ".pl2";
            }
            else {
                filename = sanitizePlaylistFilename(playlistName) + "_" + i + ".pl2";
            }
            ++i;
        } while(FileUtils.exists(FileUtils.combine(_playlistsPath, filename)));

        // success
        return filename;
    }
    
    /**
     * Returns a shallow copy holding every loaded playlist, hidden ones and other languages
     * included, so callers can reorder it without affecting the manager; null before playlists are
     * loaded.
     */
    public List<Playlist> getAllPlaylists() {
        return _playlists != null ? new ArrayList<>(_playlists) : null;
    }
    
    /**
     * Builds the list shown to the user: playlists that are not hidden, visible to the user, and
     * in the current Bible's language, sorted by the saved order. It returns null when playlists
     * are not loaded or no Bible is current.
     */
    public List<Playlist> getPlaylists() {
        List<Playlist> filteredPlaylists = null;

        // playlists loaded?
        if (_playlists !=null && Library.manager().getCurrentBible() !=null) {
            String currentLanguage = Library.manager().getCurrentBible().getLanguage();
            // The short language is the part before the first hyphen, for example "en-US" gives
            // "en"; a code with no hyphen is used whole.
            String currentLanguageShort = currentLanguage.contains("-")?
                    currentLanguage.substring(0, currentLanguage.indexOf("-")):
                    currentLanguage;

            // filter the playlists by audience and language
            filteredPlaylists = new ArrayList<Playlist>();
            for(Playlist playlist :_playlists) {
                if(!playlist.isHidden() && playlist.isVisibleToUser()) {
                    String playlistlanguage = playlist.getLanguage();
                    // For a current language of "en-US", a playlist tagged "en" or "EN-us" is
                    // kept, one tagged "ru" is dropped, and one with no language is kept for every
                    // language.
                    if (playlistlanguage==null || playlistlanguage.equalsIgnoreCase(currentLanguage) || playlistlanguage.equalsIgnoreCase(currentLanguageShort)) {
                        filteredPlaylists.add(playlist);
                    }
                }
            }

            // Example: order [B, A] and filtered [A, B, C] give [B, A] after the loop, then C is
            // appended, ending as [B, A, C].
            List<Playlist> orderedPlaylists = new ArrayList<Playlist>();
            
            // order playlists
            for (String playlistId : _playlistOrder != null ? _playlistOrder : new ArrayList<String>()) {
                // find a playlist with the corresponding id
                int index = Iterables.indexOf(filteredPlaylists, p -> p.getUUID().equals(playlistId));
                
                // skip ids that are not among the filtered playlists
                if (index!=-1) {
                    // Removing from the filtered list means a repeated UUID in the order can't add
                    // a playlist twice, and whatever is left afterwards is exactly the set of
                    // unordered playlists.
                    orderedPlaylists.add(filteredPlaylists.remove(index));
                }
            }
            
            // add remaining playlists (or all if order missing)
            if (filteredPlaylists.size()>0) {
                orderedPlaylists.addAll(filteredPlaylists);
            }
            
            filteredPlaylists = orderedPlaylists;
        }
        
        return filteredPlaylists;
    }
    
    public List<Playlist> getPlaylists(Tag tag) {
        return getPlaylists(tag, UserContentManager.SORT_ASC);
    }
    
    /**
     * Sorted by playlist row id. Each row is resolved against the loaded playlists by UUID, so a
     * mapped UUID with no loaded playlist appears as a null entry. The tag must already have its
     * database id.
     */
    public List<Playlist> getPlaylists(Tag tag, int sort) {
        List<Playlist> playlists = null;

        String[] columns = {
            TAG_PLAYLIST_LOOKUP_ID_COLUMN,
            TAG_PLAYLIST_LOOKUP_FILE_ID_COLUMN
        };
        String[] selectionArgs = {
            Long.toString(tag.id)
        };
        String direction = sort==SORT_ASC ? "ASC" : "DESC";
        String orderBy = PLAYLISTS_ID_COLUMN + " " + direction;
        playlists = getAll(Playlist.class, TAG_PLAYLIST_LOOKUP_TABLE, columns, TAG_PLAYLIST_LOOKUP_FILTER, selectionArgs, orderBy);
        return playlists;
    }
    
    /**
     * UUIDs are compared case-insensitively; the method returns null when nothing matches or
     * playlists are not loaded.
     */
    public Playlist getPlaylist(String uuid) {
        if(_playlists!=null) {
            for (Playlist playlist : _playlists) {
                if (playlist.getUUID().equalsIgnoreCase(uuid)) {
                    return playlist;
                }
            }
        }
        
        // not found
        return null;
    }
    /**
     * Never overwrites, so an existing UUID makes this fail; the notification is flagged as
     * external.
     */
    private boolean addExternalPlaylist(Playlist playlist, boolean fromServer) {
        return addPlaylist(playlist, false, false, fromServer, true);
    }
    
    public boolean addPlaylist(Playlist playlist) {
        return addPlaylist(playlist, false, false, false);
    }

    public boolean addPlaylist(Playlist playlist, boolean overwrite, boolean copyProgress, boolean fromServer) {
        return addPlaylist(playlist, overwrite, copyProgress, fromServer, false);
    }
    /**
     * Rejects null and disallowed playlists, fills a missing file name or UUID, then either
     * appends the playlist or replaces the existing entry with the same UUID. It writes the file,
     * maps the UUID to a row id, broadcasts, and finally syncs unless fromServer. The result is
     * true only when the file was written.
     */
    private boolean addPlaylist(Playlist playlist, boolean overwrite, boolean copyProgress, boolean fromServer, boolean isExternal) {
        boolean saved = false;
        if (playlist==null) {
            return false;
        }
        // if playlist is not allowed, silently do not save
        if (!isPlaylistAllowed(playlist)){
            return false;
        }


        
        // if file name isn't set, generate one from the name
        String filename = playlist.getFilename();
        // A null or empty file name is replaced by a unique name generated from the playlist name,
        // so the write below always has a target.
        if (filename==null || filename.length()==0) {
            playlist.setFilename(generatePlaylistFilename(playlist.getName()));
        }
        
        // playlist exists?
        int i = -1;
        try {
            // A missing UUID is replaced by a random one, so the UUID search, the saved order and
            // the playlists table all have a key to work with.
            if (playlist.getUUID()==null){
                playlist.setUUID(UUID.randomUUID().toString());
                _logger.error("Error AddPlaylist() - playlist has a null uuid - generating a new one.");
            }
            // The loop leaves i equal to the list size when no UUID matches, which is then turned
            // into -1; an exception during the search is also treated as not found.
            for (i=0; i<_playlists.size(); ++i) {
                // if we have a playlist with the same UUID
                if (playlist.getUUID()!=null && playlist.getUUID().equalsIgnoreCase(_playlists.get(i).getUUID())) {
                    break;
                }
            }
            if (i==_playlists.size()) {
                i = -1;
            }
        }
        catch (Exception e){
            _logger.error("Error searching for playlist in AddPlaylist() " + e.getMessage());
            i = -1;
        }

        // if the playlist does not exist, add it to the list
        if (i==-1) {
            _playlists.add(playlist);
            saved = true;
        }
        // do not overwrite?
        else if (!overwrite) {
            _logger.error("Failed to save playlist '" + playlist.getFilename() + "'.\nPlaylist already exists and overwrite = false.");
        }
        // overwrite an existing playlist
        else {
            // use the same filename for the new playlist
            playlist.setFilename(_playlists.get(i).getFilename());

            // copy progress from existing to new playlist
            if (copyProgress) {
                playlist = copyPlaylistProgressFrom(_playlists.get(i), playlist);
            }

            // remove the existing playlist - we'll insert the new one as the same index
            _playlists.remove(i);
            
            // add new playlist at existing playlist index - for correct order
            _playlists.add(i, playlist);
            saved = true;
        }
        
        // save the playlist
        if (saved) {
            try {
                // write the serialized playlist to a file
                String xml = playlist.serialize();
                String filePath = playlist.getFilename();
                // place relative filenames in the playlists folder
                if(!filePath.startsWith(_playlistsPath))  {
                    filePath = FileUtils.combine(_playlistsPath, playlist.getFilename());
                }
                FileUtils.write(xml, filePath);
                
                // map the playlist to find the id
                mapPlaylist(playlist);

                // send playlists update notification
                sendNotification(ACTION_PLAYLIST_ADDED, playlist.getUUID(), isExternal);
            }
            catch (Exception e) {
                // A write failure is logged; saved becomes false, so the sync below is skipped
                // and the method returns false.
                _logger.error("Failed to save playlist '" + playlist.getFilename() + "'.", e);
                saved = false;
            }

            //==============================================
            // sync user playlist
            //==============================================
            if (saved && !fromServer) {
                // get list of playlist tags
                List<Tag> tags = getUserContentTags(playlist);
                SyncManager.INSTANCE.addPlaylist(playlist, flattenedTags(tags));
            }
        }
        
        // returns a full success or full failure status
        return saved;
    }

    /**
     * The file is resolved relative to the playlist folder and deleted first. If that deletion
     * fails, the row, tag maps, list and sync are all left untouched and false is returned.
     */
    public boolean removePlaylist(Playlist playlist, Boolean fromServer) {
        // full filename
        String fileName = FileUtils.combine(_playlistsPath, playlist.getFilename());

        // try to delete the playlist file
        if (FileUtils.delete(fileName)) {
            // unmap the playlist
            unmapPlaylist(playlist);
            
            // remove tag maps for the playlist
            removeTagMaps(playlist);

            // update playlist list
            _playlists.remove(playlist);

            // send playlists removed notification (only if we should be visible to the user)
            if(!playlist.isHidden()) {
                // Hidden playlists send no removal broadcast, but their removal is still synced
                // below.
                sendNotification(ACTION_PLAYLIST_REMOVED, playlist.getUUID(), false);
            }
           
            if (!fromServer) {
                SyncManager.INSTANCE.removePlaylist(playlist);
            }

            return true;

        }
        else {
            _logger.error("Failed to delete playlist (" + fileName + ").");
            return false;
        }
    }

    /**
     * Without arguments, bookmarks come newest first by creation time.
     */
    public List<Bookmark> getBookmarks() {
        return getBookmarks(SORT_DESC);
    }

    
    public List<Bookmark> getBookmarks(int sort) {
        String direction = sort==SORT_ASC ? "ASC" : "DESC";
        String orderBy = BOOKMARKS_CREATED_COLUMN + " " + direction;
        return getAll(Bookmark.class, BOOKMARKS_TABLE, null, null, null, orderBy);
    }
    
    public List<Bookmark> getBookmarks(String tagName) {
        return getBookmarks(tagName, SORT_DESC);
    }
    
    /**
     * Returns null when no tag has this name, and a list (possibly empty) when the tag exists; the
     * tag-based overload defaults to oldest first, while this name-based one defaults to newest
     * first.
     */
    public List<Bookmark> getBookmarks(String tagName, int sort) {
        Tag tag = getTag(tagName);
        if (tag!=null) {
            return getBookmarks(tag, sort);
        }
        return null;
    }

    public List<Bookmark> getBookmarks(Tag tag) {
        return getBookmarks(tag, UserContentManager.SORT_ASC);
    }

    /**
     * Joins tag_map to bookmarks and keeps only rows with content type 0 for this tag id, ordered
     * by the bookmark creation time.
     */
    public List<Bookmark> getBookmarks(Tag tag, int sort) {
        List<Bookmark> bookmarks;
        String[] columns = {
            TAG_BOOKMARK_LOOKUP_ID_COLUMN,
            TAG_BOOKMARK_LOOKUP_TEXT_COLUMN,
            TAG_BOOKMARK_LOOKUP_POSITION_COLUMN,
            TAG_BOOKMARK_LOOKUP_CREATED_COLUMN,
            TAG_BOOKMARK_LOOKUP_MODIFIED_COLUMN
        };
        String[] selectionArgs = {
            Long.toString(tag.id)
        };
        String direction = sort==SORT_ASC ? "ASC" : "DESC";
        String orderBy = BOOKMARKS_CREATED_COLUMN + " " + direction;
        bookmarks = getAll(Bookmark.class, TAG_BOOKMARK_LOOKUP_TABLE, columns, TAG_BOOKMARK_LOOKUP_FILTER, selectionArgs, orderBy);
        return bookmarks;
    }
    
    /**
     * The position is turned into the current Bible's full standard title, the same form
     * setBookmark stores, and matched against the unique position column; a current Bible must
     * exist.
     */
    public Bookmark getBookmark(BiblePosition position) {
        // get position title
        String positionTitle = Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD);
        
        // try to get the bookmark by position
        String selection = BOOKMARKS_POSITION_COLUMN + " = ?";
        String[] selectionArgs = { positionTitle };
        List<Bookmark> bookmarks = getAll(Bookmark.class, BOOKMARKS_TABLE, null, selection, selectionArgs);
        if (bookmarks!=null && bookmarks.size()>0) {
            return bookmarks.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Stores the bookmark under its position title, fills its dates, writes it with REPLACE, and
     * on success copies the row id and dates back onto the object, broadcasts and syncs unless
     * fromServer. It returns false when the write gives no row id.
     */
    public boolean setBookmark(Bookmark bookmark, Boolean fromServer) {
        boolean success;

        // get position title
        String positionTitle = Managers.get(Library.class).getCurrentBible().getPositionTitle(bookmark.position, Bible.PositionTitleFormat.FULL_STANDARD);

        // initialize date modified
        long timestamp = System.currentTimeMillis();

        // initialize date created (prefer bookmark then current timestamp)
        long dateCreated = bookmark.dateCreated>0 ? bookmark.dateCreated : timestamp;

        // initialize the date modified timestamp
        if (bookmark.dateCreated != 0) {
            // Example for a new bookmark (dateCreated 0): the created date becomes the current
            // timestamp, the analytics event is sent unless the bookmark came from the server, and
            // created and modified are stored equal.
            bookmark.dateModified=System.currentTimeMillis();
        }
        // otherwise, set it as the created date
        else {
            bookmark.dateCreated = System.currentTimeMillis();
            bookmark.dateModified=bookmark.dateCreated;

            if (!fromServer) {
                AnalyticsTracker.Tracker().sendEventWithCategory("user content", "bookmark", bookmark.position.toFormalName() , 0);
            }
        }
        
        // store data in key/value format
        ContentValues values = new ContentValues();
        // a stored bookmark keeps its row id, which its tag links point at
        if (bookmark.id > 0) values.put(BOOKMARKS_ID_COLUMN, bookmark.id);
        // The position is stored as its title text, which getBookmark and removeBookmark rebuild
        // the same way to match rows.
        values.put(BOOKMARKS_POSITION_COLUMN, positionTitle);
        values.put(BOOKMARKS_TEXT_COLUMN, bookmark.text);
        values.put(BOOKMARKS_CREATED_COLUMN, dateCreated);
        // insertOrUpdateItem uses REPLACE, so a row clashing on id or on the unique position is
        // deleted and this row written; the id it returns is copied back onto the bookmark below.
        values.put(BOOKMARKS_MODIFIED_COLUMN, timestamp);
        
        // try to insert or update bookmark
        long id = insertOrUpdateItem(BOOKMARKS_TABLE, values);

        // update notification and return true on success
        if (id>0) {
            // update the current id in case we did not know it before
            bookmark.id = id;
            
            // update dates
            bookmark.dateCreated = dateCreated;
            bookmark.dateModified = timestamp;

            // notify
            sendNotification(ACTION_BOOKMARKS_UPDATED);
            
            // Changes that came from the server are not sent back to it.
            if (!fromServer) {
                syncAdd(bookmark);
            }
            
            success = true;
        }
        // failure
        else {
            success = false;
        }
        
        return success;
    }
    
    public boolean removeBookmark(Bookmark bookmark) {        
        // Always treated as a local change, so the removal is synced.
        return removeBookmark(bookmark.position, false);
    }
    
    public boolean removeBookmark(BiblePosition position, Boolean fromServer) {
        // get position title
        String positionTitle = Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD);
        
        // remove bookmark        
        String[] whereValues = { positionTitle };
        // The bookmark is read before the delete because its row id is needed for removing tag
        // maps and for the sync; after the delete the lookup would return null.
        Bookmark bookmark = getBookmark(position);
        boolean success = removeItem(BOOKMARKS_TABLE, BOOKMARKS_POSITION_COLUMN + " = ?", whereValues) > 0;

        // notify on success
        if (success) {
            // remove old tag maps
            removeTagMaps(bookmark);

            // notify
            sendNotification(ACTION_BOOKMARKS_UPDATED);

            if (!fromServer) {
                syncRemove(bookmark);
            }
        }
        
        // return results
        return success;
    }
    
    /**
     * Without arguments, highlights come newest first by creation time.
     */
    public List<Highlight> getHighlights() {
        return getHighlights(SORT_DESC);
    }

    public List<Highlight> getHighlights(int sort) {
        String direction = sort==SORT_ASC ? "ASC" : "DESC";
        String orderBy = HIGHLIGHTS_CREATED_COLUMN + " " + direction;
        return getAll(Highlight.class, HIGHLIGHTS_TABLE, null, null, null, orderBy);
    }
    
    public List<Highlight> getHighlights(String tagName) {
        return getHighlights(tagName, SORT_DESC);
    }
    
    /**
     * Returns null when no tag has this name, and a list when the tag exists.
     */
    public List<Highlight> getHighlights(String tagName, int sort) {
        Tag tag = getTag(tagName);
        if (tag!=null) {
            return getHighlights(tag, sort);
        }
        else {
            return null;
        }
    }
    
    public List<Highlight> getHighlights(Tag tag) {
        return getHighlights(tag, UserContentManager.SORT_ASC);
    }
    
    /**
     * Joins tag_map to highlights and keeps only rows with content type 1 for this tag id.
     */
    public List<Highlight> getHighlights(Tag tag, int sort) {
        List<Highlight> highlights;

        String[] columns = {
            TAG_HIGHLIGHT_LOOKUP_ID_COLUMN,
            TAG_HIGHLIGHT_LOOKUP_POSITION_COLUMN,
            TAG_HIGHLIGHT_LOOKUP_COLOR_COLUMN,
            TAG_HIGHLIGHT_LOOKUP_CREATED_COLUMN,
            TAG_HIGHLIGHT_LOOKUP_MODIFIED_COLUMN
        };
        String[] selectionArgs = {
            Long.toString(tag.id)
        };
        String direction = sort==SORT_ASC ? "ASC" : "DESC";
        String orderBy = HIGHLIGHTS_CREATED_COLUMN + " " + direction;
        highlights = getAll(Highlight.class, TAG_HIGHLIGHT_LOOKUP_TABLE, columns, TAG_HIGHLIGHT_LOOKUP_FILTER, selectionArgs, orderBy);
        return highlights;
    }
    
    public Highlight getHighlight(BiblePosition position) {
        // get position title
        String positionTitle = Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD);
        
        // try to get the highlight by position
        String selection = HIGHLIGHTS_POSITION_COLUMN + " = ?";
        String[] selectionArgs = { positionTitle };
        List<Highlight> highlights = getAll(Highlight.class, HIGHLIGHTS_TABLE, null, selection, selectionArgs);
        if (highlights!=null && highlights.size()>0) {
            return highlights.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * A color of 0 means no highlight and is routed to removeHighlight(highlight), which passes
     * fromServer=false; any other color is written with REPLACE in the same way as setBookmark.
     */
    public boolean setHighlight(Highlight highlight, Boolean fromServer) {
        boolean success;
        if (highlight.color!=0) {
            // get position title
            String positionTitle = Managers.get(Library.class).getCurrentBible().getPositionTitle(highlight.position, Bible.PositionTitleFormat.FULL_STANDARD);

            // initialize date modified
            long timestamp = System.currentTimeMillis();

            // log analytics - create on user input
            if (highlight.dateCreated == 0 && !fromServer) {
                // Only a highlight with no creation date, coming from user input, is counted as a
                // new highlight for analytics.
                AnalyticsTracker.Tracker().sendEventWithCategory("user content", "highlight", highlight.position.toFormalName(), 0);
            }

            // initialize date created (prefer highlight then current timestamp)
            long dateCreated = highlight.dateCreated>0 ? highlight.dateCreated : timestamp;

            // store data in key/value format
            ContentValues values = new ContentValues();
            // The known row id is kept so the replaced row keeps the id that its tag maps point
            // at.
            if (highlight.id > 0) values.put(HIGHLIGHTS_ID_COLUMN, highlight.id);
            values.put(HIGHLIGHTS_POSITION_COLUMN, positionTitle);
            values.put(HIGHLIGHTS_COLOR_COLUMN, highlight.color);
            values.put(HIGHLIGHTS_CREATED_COLUMN, dateCreated);
            values.put(HIGHLIGHTS_MODIFIED_COLUMN, timestamp);

            // try to insert or update highlight
            long id = insertOrUpdateItem(HIGHLIGHTS_TABLE, values);

            // update notification on success
            success = id>0;
            if (success) {
                // update the current id in case we did not know it before
                highlight.id = id;

                // update dates
                highlight.dateCreated = dateCreated;
                highlight.dateModified = timestamp;

                // notify
                sendNotification(ACTION_HIGHLIGHTS_UPDATED);

                // sync changes
                if (!fromServer) {
                    syncAdd(highlight);
                }
            }

            return success;
        }
        else {
            return removeHighlight(highlight);
        }
    }
    
    public boolean removeHighlight(Highlight highlight) {
        return removeHighlight(highlight.position, false);
    }
    
    /**
     * The highlight is read before the delete so its id is still known for tag map removal and the
     * sync; success means at least one row was deleted.
     */
    public boolean removeHighlight(BiblePosition position, Boolean fromServer) {
        // get position title
        String positionTitle = Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD);
        
        // remove highlight
        String[] whereValues = { positionTitle };
        Highlight highlight = getHighlight(position);
        boolean success = removeItem(HIGHLIGHTS_TABLE, HIGHLIGHTS_POSITION_COLUMN + " = ?", whereValues) > 0;

        // notify on success
        if (success) {
            // remove old tag maps
            removeTagMaps(highlight);

            sendNotification(ACTION_HIGHLIGHTS_UPDATED);

            if (!fromServer) {
                syncRemove(highlight);
            }
        }
        
        // return results
        return success;
    }

    public List<UserNote> getUserNotes() {
        return getUserNotes(SORT_DESC);
    }

    
    /**
     * Without a tag, notes come from the user_notes table ordered by creation time.
     */
    public List<UserNote> getUserNotes(int sort) {
        String direction = sort==SORT_ASC ? "ASC" : "DESC";
        String orderBy = USER_NOTES_CREATED_COLUMN + " " + direction;
        return getAll(UserNote.class, USER_NOTES_TABLE, null, null, null, orderBy);
    }
    
    public List<UserNote> getUserNotes(String tagName) {
        return getUserNotes(tagName, SORT_DESC);
    }
    
    /**
     * Returns null when no tag has this name, and a list when the tag exists.
     */
    public List<UserNote> getUserNotes(String tagName, int sort) {
        Tag tag = getTag(tagName);
        if (tag!=null) {
            return getUserNotes(tag, sort);
        }
        else {
            return null;
        }
    }
    
    public List<UserNote> getUserNotes(Tag tag) {
        return getUserNotes(tag, UserContentManager.SORT_ASC);
    }

    /**
     * Joins tag_map to user_notes and keeps only rows with content type 2 for this tag id.
     */
    public List<UserNote> getUserNotes(Tag tag, int sort) {
        List<UserNote> userNotes;
        String[] columns = {
            TAG_USER_NOTE_LOOKUP_ID_COLUMN,
            TAG_USER_NOTE_LOOKUP_TEXT_COLUMN,
            TAG_USER_NOTE_LOOKUP_POSITION_COLUMN,
            TAG_USER_NOTE_LOOKUP_CREATED_COLUMN,
            TAG_USER_NOTE_LOOKUP_MODIFIED_COLUMN
        };
        String[] selectionArgs = {
            Long.toString(tag.id)
        };
        String direction = sort==SORT_ASC ? "ASC" : "DESC";
        String orderBy = USER_NOTES_CREATED_COLUMN + " " + direction;
        userNotes = getAll(UserNote.class, TAG_USER_NOTE_LOOKUP_TABLE, columns, TAG_USER_NOTE_LOOKUP_FILTER, selectionArgs, orderBy);
        return userNotes;
    }
    
    /**
     * Matches the unique position title exactly as setUserNote stored it; a current Bible must
     * exist.
     */
    public UserNote getUserNote(BiblePosition position) {
        // get position title
        String positionTitle = Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD);
        
        // try to get the user note by position
        String selection = USER_NOTES_POSITION_COLUMN + " = ?";
        String[] selectionArgs = { positionTitle };
        List<UserNote> userNotes = getAll(UserNote.class, USER_NOTES_TABLE, null, selection, selectionArgs);
        if (userNotes!=null && userNotes.size()>0) {
            return userNotes.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * Same flow as setBookmark: the position title and dates are filled, the note is written with
     * REPLACE, and on success the id and dates are copied back, a broadcast is sent and, unless
     * fromServer, the note is synced.
     */
    public boolean setUserNote(UserNote userNote, Boolean fromServer) {
        boolean success;
        // get position title
        String positionTitle = Managers.get(Library.class).getCurrentBible().getPositionTitle(userNote.position, Bible.PositionTitleFormat.FULL_STANDARD);

        // initialize date modified
        long timestamp = System.currentTimeMillis();

        // log analytics - create on user input
        if (userNote.dateCreated == 0 && !fromServer) {
            AnalyticsTracker.Tracker().sendEventWithCategory("user content", "note", userNote.position.toFormalName(), 0);
        }

        // initialize date created (prefer user note then current timestamp)
        long dateCreated = userNote.dateCreated>0 ? userNote.dateCreated : timestamp;

        // store data in key/value format
        ContentValues values = new ContentValues();
        // Keeping the known row id preserves the id that this note's tag maps reference when the
        // row is replaced.
        if (userNote.id > 0) values.put(USER_NOTES_ID_COLUMN, userNote.id);
        values.put(USER_NOTES_POSITION_COLUMN, positionTitle);
        values.put(USER_NOTES_TEXT_COLUMN, userNote.text);
        values.put(USER_NOTES_CREATED_COLUMN, dateCreated);
        values.put(USER_NOTES_MODIFIED_COLUMN, timestamp);

        // try to insert or update user note
        long id = insertOrUpdateItem(USER_NOTES_TABLE, values);

        // update notification and return true on success
        success = id>0;
        if (success) {
            // update the current id in case we did not know it before
            userNote.id = id;

            // update dates
            userNote.dateCreated = dateCreated;
            userNote.dateModified = timestamp;

            // notify
            sendNotification(ACTION_USER_NOTES_UPDATED);

            if (!fromServer) {
                syncAdd(userNote);
            }
        }

        return success;
    }
    
    public boolean removeUserNote(UserNote userNote) {
        return removeUserNote(userNote.position, false);
    }
    
    public boolean removeUserNote(BiblePosition position, Boolean fromServer) {
        // get position title
        String positionTitle = Managers.get(Library.class).getCurrentBible().getPositionTitle(position, Bible.PositionTitleFormat.FULL_STANDARD);
        
        // remove user note
        String[] whereValues = { positionTitle };
        // Read before the delete so the note's row id is available for removing its tag maps and
        // for the sync.
        UserNote userNote = getUserNote(position);
        boolean success = removeItem(USER_NOTES_TABLE, USER_NOTES_POSITION_COLUMN + " = ?", whereValues) > 0;

        // notify on success
        if (success) {
            // remove old tag maps
            removeTagMaps(userNote);

            // notify
            sendNotification(ACTION_USER_NOTES_UPDATED);

            if (!fromServer) {
                syncRemove(userNote);
            }
        }
        
        // return results
        return success;
    }

    public List<Tag> getTags() {
        return getTags(SORT_ASC);
    }

    
    /**
     * Tags are sorted by lowercase name so the order ignores case.
     */
    public List<Tag> getTags(int sort) {
        String direction = sort==SORT_ASC ? "ASC" : "DESC";
        String orderBy = TAGS_NAME_LOWER_COLUMN + " " + direction;
        return getAll(Tag.class, TAGS_TABLE, null, null, null, orderBy);
    }
    
    /**
     * The name is lowered before matching name_lower, so "FAITH" finds the tag stored as "Faith";
     * the name must not be null.
     */
    public Tag getTag(String name) {
        // tag exists?
        String selection = TAGS_NAME_LOWER_COLUMN + " = ?";
        String[] selectionArgs = { name.toLowerCase() };
        List<Tag> tags = getAll(Tag.class, TAGS_TABLE, null, selection, selectionArgs);
        if (tags!=null && tags.size()>0) {
            return tags.get(0);
        }
        else {
            return null;
        }
    }

    /**
     * For a local removal, the tagged content of all four kinds is captured first, because once
     * the tag and its maps are deleted the joins can no longer find it. Each captured item is then
     * synced again with its remaining tags.
     */
    public boolean removeTag(Tag tag, Boolean fromServer) {
        List<Playlist> playlists = null;
        List<Bookmark> bookmarks = null;
        List<Highlight> highlights = null;
        List<UserNote> userNotes = null;

        if (!fromServer) {
            // capture affected content for syncing
            playlists = getPlaylists(tag);
            bookmarks = getBookmarks(tag);
            highlights = getHighlights(tag);
            userNotes = getUserNotes(tag);
        }

        // remove the tag
        boolean success = removeItem(TAGS_TABLE, TAGS_ID_COLUMN + " = ?", new String[]{Long.toString(tag.id)}) > 0;

        // remove tag maps
        if (success) {
            // Maps for the tag are only deleted after the tag row itself was removed, so a failed
            // tag delete leaves the content tagged as before.
            removeItem(TAG_MAP_TABLE, TAG_MAP_TAG_ID_COLUMN + " = ?", new String[]{Long.toString(tag.id)});
            sendNotification(ACTION_TAGS_UPDATED);
        }

        // By now the removed tag's maps are gone, so each item syncs only its remaining tags; for
        // example a bookmark tagged "a;b" whose tag "b" is removed is synced with "a".
        if (!fromServer) {
            // sync the remaining tags of the affected content
            for (Playlist playlist : playlists) {
                List<Tag> playlistTags = getUserContentTags(playlist);
                SyncManager.INSTANCE.addPlaylist(playlist, flattenedTags(playlistTags));
            }

            for (Bookmark bookmark : bookmarks) {
                List<Tag> bookmarkTags = getUserContentTags(bookmark);
                SyncManager.INSTANCE.addBookmark(bookmark, flattenedTags(bookmarkTags));
            }

            for (Highlight highlight : highlights) {
                List<Tag> highlightTags = getUserContentTags(highlight);
                SyncManager.INSTANCE.addHighlight(highlight, flattenedTags(highlightTags));
            }

            for (UserNote userNote : userNotes) {
                List<Tag> userNoteTags = getUserContentTags(userNote);
                SyncManager.INSTANCE.addNote(userNote, flattenedTags(userNoteTags));
            }
        }

        return success;
    }
    
    public boolean tagExists(Tag tag) {
        return tagExists(tag.name);
    }
    
    public boolean tagExists(String tag) {
        return getTag(tag) !=null;
    }

    /**
     * A tag id below zero means a new tag, which is inserted. Otherwise the row with that id is
     * updated, and updateItem returns a row count, so id then holds 1 on success and is not copied
     * onto the tag. A new name that clashes case-insensitively is ignored by the insert and gives
     * false. Every save resets the created date.
     */
    public boolean setTag(Tag tag) {
        boolean newTag;
        long id;
        
        // create lower case
        String nameLower = tag.name.toLowerCase();
        
        // initialize date created
        long dateCreated = System.currentTimeMillis();
        
        // create tag values
        ContentValues tagValues = new ContentValues();
        tagValues.put(TAGS_NAME_COLUMN, tag.name);
        tagValues.put(TAGS_NAME_LOWER_COLUMN, nameLower);
        tagValues.put(TAGS_CREATED_COLUMN, dateCreated);
        
        // add a new or update existing tag
        newTag = tag.id<0;
        if (newTag) {
            id = insertItem(TAGS_TABLE, tagValues);
        }
        else {
            id = updateItem(TAGS_TABLE, tagValues, TAGS_ID_COLUMN + " = ?", new String[]{ Long.toString(tag.id) });
        }
        
        // send tags update notification
        if (id>0) {
            if (newTag) {
                tag.id = id;
            }
            tag.name_lower = nameLower;
            tag.dateCreated = dateCreated;
            tag.dateModified = dateCreated;
            sendNotification(ACTION_TAGS_UPDATED);            
            return true;
        }        
        else {
            // error
            return false;
        }
    }

    /**
     * Joins tag names with semicolons, turning any semicolon inside a name into a colon so the
     * list can still be split; for example ["a;b", "c"] gives "a:b;c", and an empty list gives "".
     */
    private String flattenedTags(List<Tag> tags) {
        String flattenedTags = "";

        if (tags.size() > 0) {
            StringBuilder sb = new StringBuilder();

            // Iterate the list and append the names separated by semicolons
            for (Tag tag : tags) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(tag.name.replace(';', ':'));
            }

            // Convert StringBuilder to a String
            flattenedTags = sb.toString();
        }
        return flattenedTags;
    }
    
    public List<Tag> getUserContentTags(UserContent userContent) {
        return getUserContentTags(userContent, SORT_ASC);
    }
    
    /**
     * Looks up the content's tags through tag_map by content row id and type id, sorted by
     * lowercase name; the content must have its row id set and be one of the four mapped classes.
     */
    public List<Tag> getUserContentTags(UserContent userContent, int sort) {
        List<Tag> tags;
        int typeId = USER_CONTENT_TYPE_MAP.get(userContent.getClass());

        String[] columns = {
            CONTENT_TAG_LOOKUP_TAG_ID_COLUMN,
            CONTENT_TAG_LOOKUP_TAG_NAME_COLUMN,
            CONTENT_TAG_LOOKUP_TAG_NAME_LOWER_COLUMN,
            CONTENT_TAG_LOOKUP_CREATED_COLUMN
        };
        String[] selectionArgs = {
            Long.toString(userContent.id),
            Integer.toString(typeId)
        };
        String direction = sort==SORT_ASC ? "ASC" : "DESC";
        String orderBy = TAGS_NAME_LOWER_COLUMN + " " + direction;
        tags = getAll(Tag.class, CONTENT_TAG_LOOKUP_TABLE, columns, CONTENT_TAG_LOOKUP_CONTENT_ID_COLUMN + " = ? AND " + CONTENT_TAG_LOOKUP_CONTENT_TYPE_COLUMN + " = ?", selectionArgs, orderBy);
        return tags;
    }

    /**
     * Replaces every tag of the content: all old maps are removed, then one map is inserted per
     * tag. Success is the AND of all inserts, so if one of three fails the method returns false
     * and neither broadcasts nor syncs, while the other maps stay in place. Each tag must already
     * have its row id.
     */
    public boolean setUserContentTags(List<Tag> tags, UserContent userContent, Boolean fromServer) {
        boolean success = true;

        // remove old tag maps
        removeTagMaps(userContent);

        // add new tag maps
        for (Tag tag : tags) {
            success &= addTagMap(tag, userContent);
        }

        // notify on success
        if (success) {
            sendNotification(ACTION_CONTENT_TAGS_UPDATED);

            if (!fromServer) {
                // syncAdd has no playlist branch, so retagging a playlist only sends the broadcast
                // here.
                syncAdd(userContent);
            }


        }

        // return results
        return success;
    }
    
    /**
     * Links one tag to one content row; tag_map has no unique pair, so mapping the same tag twice
     * stores two rows. The insert returns -1 when the database is closed.
     */
    private boolean addTagMap(Tag tag, UserContent userContent) {
        // init content type id for user content
        int typeId = USER_CONTENT_TYPE_MAP.get(userContent.getClass());
        
        // create tag values
        ContentValues tagMapValues = new ContentValues();
        tagMapValues.put(TAG_MAP_TAG_ID_COLUMN, tag.id);
        tagMapValues.put(TAG_MAP_CONTENT_ID_COLUMN, userContent.id);
        tagMapValues.put(TAG_MAP_CONTENT_TYPE_COLUMN, typeId);
        tagMapValues.put(TAG_MAP_CREATED_COLUMN, System.currentTimeMillis());
        
        // create tag map
        return insertItem(TAG_MAP_TABLE, tagMapValues) > -1;
    }

    /**
     * Deletes the single mapping between this tag and this content; true when a row was removed.
     */
    private boolean removeTagMap(Tag tag, UserContent userContent) {
        // init content type id for user content
        int typeId = USER_CONTENT_TYPE_MAP.get(userContent.getClass());
        
        // remove the mapping between the tag and the content
        String where = TAG_MAP_TAG_ID_COLUMN + " = ? AND " + TAG_MAP_CONTENT_ID_COLUMN + " = ? AND " + TAG_MAP_CONTENT_TYPE_COLUMN + " = ?";
        String[] whereArgs = {
            Long.toString(tag.id),
            Long.toString(userContent.id),
            Integer.toString(typeId)
        };
        return removeItem(TAG_MAP_TABLE, where, whereArgs) > 0;
    }

    /**
     * Deletes every mapping of this content; false when it had none, when the database is closed
     * or when the delete fails.
     */
    private boolean removeTagMaps(UserContent userContent) {
        // remove all tag mappings of the content
        int typeId = USER_CONTENT_TYPE_MAP.get(userContent.getClass());
        String where = TAG_MAP_CONTENT_ID_COLUMN + " = ? AND " + TAG_MAP_CONTENT_TYPE_COLUMN + " = ?";
        String[] whereArgs = {
            Long.toString(userContent.id),
            Integer.toString(typeId)
        };
        return removeItem(TAG_MAP_TABLE, where, whereArgs) > 0;
    }

    /**
     * Deletes tag maps whose content row no longer exists, one statement per content type using
     * the same literal type ids as the lookups; it is run once during the upgrade to version 4.
     */
    private void removeOrphanedTagMaps() {
        removeItem(TAG_MAP_TABLE, TAG_MAP_CONTENT_TYPE_COLUMN + " = 0 AND " + TAG_MAP_CONTENT_ID_COLUMN + " NOT IN (SELECT " + BOOKMARKS_ID_COLUMN + " FROM " + BOOKMARKS_TABLE + ")", null);
        removeItem(TAG_MAP_TABLE, TAG_MAP_CONTENT_TYPE_COLUMN + " = 1 AND " + TAG_MAP_CONTENT_ID_COLUMN + " NOT IN (SELECT " + HIGHLIGHTS_ID_COLUMN + " FROM " + HIGHLIGHTS_TABLE + ")", null);
        removeItem(TAG_MAP_TABLE, TAG_MAP_CONTENT_TYPE_COLUMN + " = 2 AND " + TAG_MAP_CONTENT_ID_COLUMN + " NOT IN (SELECT " + USER_NOTES_ID_COLUMN + " FROM " + USER_NOTES_TABLE + ")", null);
        removeItem(TAG_MAP_TABLE, TAG_MAP_CONTENT_TYPE_COLUMN + " = 3 AND " + TAG_MAP_CONTENT_ID_COLUMN + " NOT IN (SELECT " + PLAYLISTS_ID_COLUMN + " FROM " + PLAYLISTS_TABLE + ")", null);
    }

    private synchronized <T extends UserContent> List<T> getAll(Class<T> type, String tableName, String[] columns, String selection, String[] selectionArgs) {
        // Passes no ORDER BY, so rows come back in whatever order SQLite produces.
        return getAll(type, tableName, columns, selection, selectionArgs, null);
    }

    /**
     * Returns null when the database is closed and an empty list when nothing matches. Only STRING
     * and INTEGER cells are copied, so NULL columns are absent from the ContentValues and read
     * back as null. A query exception is logged, and null is returned.
     */
    private synchronized <T extends UserContent> List<T> getAll(Class<T> type, String tableName, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        if (isDatabaseOpen()) {
            List<T> items = new ArrayList<T>();

            Cursor cursor = null;
            try {
                cursor = _database.query(tableName, columns, selection, selectionArgs, null, null, orderBy);
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    // Column names come from the cursor, so the aliases in the join lookups arrive
                    // as the plain names the create methods read.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                            values.put(cursor.getColumnName(i), cursor.getString(i));
                        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            values.put(cursor.getColumnName(i), cursor.getLong(i));
                        }
                    }

                    // createItem returns null for a playlist whose UUID is not loaded, and that
                    // null is still added to the list.
                    T item = createItem(type, values);
                    items.add(item);
                }

                cursor.close();
            } catch (Exception e) {
                _logger.error("Error reading items from " + tableName, e);
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }

            return items;
        }
        return null;
    }

    /**
     * Uses IGNORE, so a row that would break a UNIQUE constraint is skipped and -1 is returned,
     * which is also the value returned when the database is closed.
     */
    private synchronized long insertItem(String table, ContentValues contentValues) {
        if (isDatabaseOpen()) {
            return _database.insertWithOnConflict(table, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
        }
        return -1;
    }
    
    /**
     * Returns the number of rows changed, or -1 when the database is closed.
     */
    private synchronized int updateItem(String tableName, ContentValues contentValues, String where, String[] whereValues) {
        if (isDatabaseOpen()) {
            return _database.update(tableName, contentValues, where, whereValues);
        }
        return -1;
    }

    /**
     * Uses REPLACE: rows that clash on a unique column or on the id are deleted before this row is
     * inserted, and the new row id is returned.
     */
    private synchronized long insertOrUpdateItem(String table, ContentValues contentValues) {
        if (isDatabaseOpen()) {
            return _database.insertWithOnConflict(table, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
        return -1;
    }

    /**
     * Returns the number of deleted rows, or -1 when the database is closed or the delete throws;
     * callers test for a value above zero.
     */
    private synchronized int removeItem(String table, String where, String[] whereValues) {
        if (isDatabaseOpen()) {
            try {
                return _database.delete(table, where, whereValues);
            }
            catch (SQLiteException e) {
                _logger.error(String.format("Error removing item from %s where %s - error %s", table, where, e.getMessage()), e);
            }
        }
        return -1;
    }

    /**
     * Dispatches on the exact requested class; for any other class the item stays null.
     */
    private <T extends UserContent> T createItem(Class<T> type, ContentValues values) {
        T item = null;

        if (type == Bookmark.class) {
            item = (T)createBookmark(values);
        }
        else if (type == Highlight.class) {
            item = (T)createHighlight(values);
        }
        else if (type == UserNote.class) {
            item = (T)createUserNote(values);
        }
        else if (type == Tag.class) {
            item = (T)createTag(values);
        }
        else if(type == Playlist.class) {
            item = (T)findPlaylist(values);
        }

        return item;
    }
    
    /**
     * A playlist row carries only its UUID, so the object is taken from the in-memory list rather
     * than built from the row.
     */
    private Playlist findPlaylist(ContentValues values) {
        String uuid = values.getAsString(PLAYLISTS_FILE_ID_COLUMN);
        return getPlaylist(uuid);
    }

    /**
     * The id is read as an Integer from the Long cell and the position is parsed back from its
     * stored title text.
     */
    private Bookmark createBookmark(ContentValues values) {
        Bookmark bookmark = new Bookmark();
        bookmark.id = values.getAsInteger(BOOKMARKS_ID_COLUMN);
        bookmark.position = VerseUtils.getPosition(values.getAsString(BOOKMARKS_POSITION_COLUMN));
        bookmark.text = values.getAsString(BOOKMARKS_TEXT_COLUMN);
        bookmark.dateCreated = values.getAsLong(BOOKMARKS_CREATED_COLUMN);
        bookmark.dateModified = values.getAsLong(BOOKMARKS_MODIFIED_COLUMN);

        return bookmark;
    }

    private Highlight createHighlight(ContentValues values) {
        Highlight highlight = new Highlight();
        highlight.id = values.getAsInteger(HIGHLIGHTS_ID_COLUMN);
        highlight.position = VerseUtils.getPosition(values.getAsString(HIGHLIGHTS_POSITION_COLUMN));
        highlight.color = values.getAsInteger(HIGHLIGHTS_COLOR_COLUMN);
        highlight.dateCreated = values.getAsLong(HIGHLIGHTS_CREATED_COLUMN);
        highlight.dateModified = values.getAsLong(HIGHLIGHTS_MODIFIED_COLUMN);

        return highlight;
    }

    private UserNote createUserNote(ContentValues values) {
        UserNote userNote = new UserNote();
        userNote.id = values.getAsInteger(USER_NOTES_ID_COLUMN);
        userNote.position = VerseUtils.getPosition(values.getAsString(USER_NOTES_POSITION_COLUMN));
        userNote.text = values.getAsString(USER_NOTES_TEXT_COLUMN);
        userNote.dateCreated = values.getAsLong(USER_NOTES_CREATED_COLUMN);
        userNote.dateModified = values.getAsLong(USER_NOTES_MODIFIED_COLUMN);

        return userNote;
    }

    private Tag createTag(ContentValues values) {
        Tag tag = new Tag();
        tag.id = values.getAsInteger(TAGS_ID_COLUMN);
        tag.name = values.getAsString(TAGS_NAME_COLUMN);
        tag.name_lower = values.getAsString(TAGS_NAME_LOWER_COLUMN);
        tag.dateCreated = values.getAsLong(TAGS_CREATED_COLUMN);
        
        return tag;
    }

    /**
     * Opens or creates usercontent.db and brings it up to version 4. Example: a fresh file at
     * version 0 gets all six tables and the cleanup; a file at version 2 runs only the orphan
     * cleanup. The CREATE statements use IF NOT EXISTS, so running a step twice is harmless.
     */
    private boolean openDatabase() {
        closeDatabase();

        String databaseFilename = FileUtils.combine(_path, USER_CONTENT_DB);
        if (!FileUtils.exists(databaseFilename)) {
            // The parent folder has to exist before SQLite can create the file.
            FileUtils.mkdir(FileUtils.getParentDir(databaseFilename));
        }

        try {
            _database = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);

            // check existing versions and upgrade if needed
            long dbVersion = _database.getVersion();

            // version 0 (initial creation of the user content database)
            if (dbVersion < 1) {
                _logger.info("Created user content database '" + USER_CONTENT_DB + "'.");

                // create bookmarks table
                _database.execSQL(BOOKMARKS_CREATE_SQL);
                _logger.info("Created bookmarks table.");

                // create highlights table
                _database.execSQL(HIGHLIGHTS_CREATE_SQL);
                _logger.info("Created highlights table.");

                // create user notes table
                _database.execSQL(USER_NOTES_CREATE_SQL);
                _logger.info("Created user_notes table.");

                // create tags table
                _database.execSQL(TAGS_CREATE_SQL);
                _logger.info("Created tags table.");

                // create tag_map table
                _database.execSQL(TAG_MAP_CREATE_SQL);
                _logger.info("Created tag_map table.");
            }

            // version 1 (adds playlists table)
            if (dbVersion < 2) {
                // create playlists table
                _database.execSQL(PLAYLISTS_CREATE_SQL);
                _logger.info("Created playlists table.");
            }

            // version 4 (delete orphaned tag_maps)
            if (dbVersion < 4) {
                // remove orphaned tag maps
                _logger.info("Removing orphaned tags.");
                // The cleanup runs after the playlists table exists, because its last statement
                // reads that table.
                this.removeOrphanedTagMaps();
            }

            // increase database version
            _database.setVersion(4);
        }
        catch (SQLiteException e) {
            // On failure the handle is cleared so every helper treats the database as closed, and
            // initialize stops.
            _logger.error("Failed to open user content database.", e);
            _database = null;
            return false;
        }
        
        return true;
    }
    
    private boolean isDatabaseOpen() {
        return _database != null;
    }
    
    private void closeDatabase() {
        if (isDatabaseOpen()) {
            _database.close();
            _database = null;
        }
    }
    
    /* User Content Sync */

    private void syncAdd(UserContent userContent) {
        // Only bookmarks, highlights and notes are handled; playlists are synced directly by
        // addPlaylist and removeTag, and any other type is ignored.
        if (userContent instanceof Bookmark) {
            SyncManager.INSTANCE.addBookmark((Bookmark)userContent, flattenedTags(getUserContentTags(userContent)));
        }
        else if (userContent instanceof Highlight) {
            SyncManager.INSTANCE.addHighlight((Highlight)userContent, flattenedTags(getUserContentTags(userContent)));
        }
        else if (userContent instanceof UserNote) {
            SyncManager.INSTANCE.addNote((UserNote)userContent, flattenedTags(getUserContentTags(userContent)));
        }
    }
    
    /**
     * Removals are sent without tags; other content types are ignored.
     */
    private void syncRemove(UserContent userContent) {
        if (userContent instanceof Bookmark) {
            SyncManager.INSTANCE.removeBookmark((Bookmark)userContent);
        }
        else if (userContent instanceof Highlight) {
            SyncManager.INSTANCE.removeHighlight((Highlight)userContent);
        }
        else if (userContent instanceof UserNote) {
            SyncManager.INSTANCE.removeNote((UserNote)userContent);
        }
    }
    
    /* User Content Management */
    
    private void sendNotification(String action) {
        // The broadcast stays inside the app through LocalBroadcastManager and carries only the
        // action name.
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
    }

    private void sendNotification(String action, String uuid, boolean isExternal) {
        Intent intent = new Intent(action);
        intent.putExtra(PLAYLIST_UUID, uuid);
        intent.putExtra(PLAYLIST_EXTERNAL, isExternal);
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
    }
    
    /**
     * Returns the row id stored for the playlist's UUID, or -1 when there is no row or the
     * database is closed.
     */
    private long getPlaylistDatabaseId(Playlist playlist) {
        if (isDatabaseOpen()) {
            // query the playlists table with the id value
            Cursor cursor = _database.query(true, PLAYLISTS_TABLE, new String[]{PLAYLISTS_ID_COLUMN}, PLAYLISTS_FILE_ID_COLUMN + " = ?", new String[]{ playlist.getUUID() }, null, null, null, null);

            // set the id
            long id = -1;
            if (cursor.moveToNext()) {
                id = cursor.getLong(0);
            }

            // close the cursor
            cursor.close();

            return id;
        }
        else {
            return -1;
        }
    }

    /**
     * The insert is ignored when the UUID is already mapped and then returns -1, so the id is
     * always read back with a second query before it is set on the playlist.
     */
    private boolean mapPlaylist(Playlist playlist) {
        // prepare the database values
        ContentValues values = new ContentValues();
        values.put(PLAYLISTS_FILE_ID_COLUMN, playlist.getUUID());
        values.put(PLAYLISTS_FILE_NAME_COLUMN, playlist.getFilename());

        // insert the row (ignored if it already exists)
        insertItem(PLAYLISTS_TABLE, values);

        // find the id for the playlist
        long id = getPlaylistDatabaseId(playlist);
        if (id > -1) {
            playlist.id = id;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Deletes the row for this UUID; true when at least one row was removed.
     */
    private boolean unmapPlaylist(Playlist playlist) {
        // try to delete the playlist row (success when at least one row is affected)
        return removeItem(PLAYLISTS_TABLE, PLAYLISTS_FILE_ID_COLUMN + " = ?", new String[] {playlist.getUUID()}) > 0;     
    }

    /**
     * Removes the characters / ? % * | " < > : from the name, for example "A/B: C?" gives "AB C".
     */
    private String sanitizePlaylistFilename(String name) {
        return name.replaceAll("[/?%*|\"<>:]", "");
    }
    
    /**
     * Reloads playlists from disk when a content sync finishes with the playlists-updated flag
     * set; other broadcasts are ignored.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After shutdown the receiver may still get a late broadcast, and this check keeps it
            // from reloading.
            if (isInitialized()) {
                String action = intent.getAction();
                
                if (action != null) {
                    switch (action) {
                        case "ContentSyncFinishedNotification":
                            // check if playlists were updated
                            if (intent.getBooleanExtra("ContentSyncPlaylistsUpdatedField", false)) {
                                loadPlaylists();
                            }
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds _playlists from the files in the playlist folder. On TV the list is left empty and
     * no order is loaded. Legacy playlists are moved in first so they are loaded too, and the
     * saved order is read last.
     */
    private void loadPlaylists() {
        // initialize local playlists
        _playlists = new ArrayList<Playlist>();

        if (DeviceUtils.isTv()){
            // playlists are not loaded on TV
            return;
        }

        // list the playlists directory
        String files[];
        try {
            // import playlists from the legacy location
            importLegacyPlaylists();

            files = FileUtils.list(_playlistsPath);
            
            // iterate playlists
            if (files != null) {
                for (String file : files) {
                    // Only names ending in ".pl2" are loaded; other files in the folder are
                    // skipped.
                    if (file.toLowerCase().endsWith(".pl2")) {
                        String fullPath = FileUtils.combine(_playlistsPath, file);
                    
                        // load playlist
                        try{
                            _logger.info("Loading playlist: '" + file + "'.");
                            
                            // read file and parse playlist contents
                            String playlistText = FileUtils.read(fullPath);
                            Playlist playlist = new Playlist(playlistText);
                            playlist.setFilename(file);

                            // add playlist if it loads with at least one section
                            if (playlist.getSectionCount()>0) {
                                // A playlist with no sections is neither listed nor mapped, though
                                // its file stays on disk.
                                _playlists.add(playlist);
                                mapPlaylist(playlist);

                                _logger.info("Loaded playlist: '" + file + "'.\n" + playlist.toString());
                            }

                            // delete playlists that are not permitted
                            if(!isPlaylistAllowed(playlist)) {
                                // A disallowed playlist is deleted from disk, unmapped, untagged
                                // and removed from the list, and the removal is synced.
                                this.removePlaylist(playlist, false);
                            }
                        }
                        catch(IOException e){
                            // A read or parse failure skips only that file; the remaining files
                            // still load.
                            _logger.error("Failed to read playlist: " + file, e);
                        }
                        catch(XmlPullParserException | ParseException e){
                            _logger.error("Failed to parse playlist: " + file, e);
                        }
                    }
                }
            }
            
            // load playlist order
            loadPlaylistsOrder();
        }
        catch (IOException e) {
            _logger.error("Failed to get dir list." + e.getMessage());
        }
    }
    
    /**
     * The saved value is read with a raw Object type token and cast to a list of strings; when
     * nothing was saved, an order is built from the current list and saved.
     */
    private void loadPlaylistsOrder() {
        // deserialize playlist order list
        ArrayList<String> playlistOrder = (ArrayList<String>)UserSettings.getObject(PLAYLISTS_ORDER_KEY, new TypeToken<Object>() {}.getType());
        if (playlistOrder != null) {
            _playlistOrder = playlistOrder;
        }
        
        // we do not have an existing working playlists order, build one from the playlist list order
        else {
            buildPlaylistsOrder();
        }
    }
    
    private void buildPlaylistsOrder() {
        buildPlaylistsOrder(_playlists);
    }
    
    /**
     * The order follows the given list exactly and is saved to user settings straight away.
     */
    private void buildPlaylistsOrder(List<Playlist> playlists) {
        // create playlist order array
        _playlistOrder = new ArrayList<String>();
        
        // create ids representing order based on list order
        for (Playlist playlist : playlists) {
            _playlistOrder.add(playlist.getUUID());
        }
        
        // save the new playlist order
        savePlaylistsOrder();
    }
    
    private void savePlaylistsOrder() {
        UserSettings.setObject(PLAYLISTS_ORDER_KEY, _playlistOrder);
    }

    /**
     * Playlists left out of the given list drop out of the saved order and later appear after the
     * ordered ones in getPlaylists.
     */
    public void setPlaylistsOrder(List<Playlist> playlists) {
        buildPlaylistsOrder(playlists);
    }

    /**
     * Copies section completion by index up to the smaller section count, and only when the source
     * has progress. Example: a source with 5 sections and a destination with 7 copies the first 5;
     * the destination object is modified and returned.
     */
    public Playlist copyPlaylistProgressFrom(Playlist sourcePlaylist, Playlist destinationPlaylist) {
        // if source has progress, copy it to the new playlist
        if (sourcePlaylist.getProgressBySection().length>0) {
            // copy progress from section to section
            for (int j=0; j<destinationPlaylist.getSectionCount() && j<sourcePlaylist.getSectionCount(); ++j) {
                destinationPlaylist.getSection(j).setCompleted(sourcePlaylist.getSection(j).getCompleted());
            }
        }

        return destinationPlaylist;
    }

    /**
     * Reads every bundled playlist and installs it when it is allowed and either not present
     * locally or newer than the local copy. It then reloads all playlists from disk. A bad asset
     * is logged and skipped; failing to list the assets skips the reload as well.
     */
    private void installPlaylists() {
        try {
            if (!DeviceUtils.isTv()) {
                // Default Playlists
                _logger.info("installing playlists.");
                // install bundled playlists
                String playlists[] = FileUtils.list("/android_asset/playlists");

                // iterate
                for (String playlistFile : playlists) {
                    _logger.info("Checking asset playlist: " + playlistFile);

                    // get paths
                    String bundledFilename = FileUtils.combine("/android_asset/playlists", playlistFile);
                    String localFilename = FileUtils.combine(_playlistsPath, playlistFile);
                    try {
                        // read file and parse playlist contents
                        String playlistText = FileUtils.read(bundledFilename);
                        Playlist bundledPlaylist = new Playlist(playlistText);
                        boolean allowed = isPlaylistAllowed(bundledPlaylist);

                        if (allowed)
                        {
                            bundledPlaylist.setFilename(playlistFile);

                            // search for local playlist
                            Playlist localPlaylist = getPlaylist(bundledPlaylist.getUUID());

                            // we found a local playlist to overwrite, get progress from that playlist
                            if (localPlaylist != null) {
                                _logger.info("Playlist already on system: " + bundledPlaylist.getName());
                                // install asset playlist if it's newer than the existing installed one
                                if (bundledPlaylist.getDateCreated().after(localPlaylist.getDateCreated())) {
                                    _logger.info("Asset playlist is newer: " + bundledPlaylist.getName());

                                    // remove existing playlist file
                                    FileUtils.delete(FileUtils.combine(_playlistsPath, localPlaylist.getFilename()));


                                    // keep the progress if the section counts match
                                    if (bundledPlaylist.getSectionCount() == localPlaylist.getSectionCount()) {
                                        // Progress is carried over only when the section counts
                                        // match, so completion marks stay on the same sections.
                                        _logger.info("Updating playlist progress from existing playlist into new playlist: " + bundledPlaylist.getName());
                                        bundledPlaylist = copyPlaylistProgressFrom(localPlaylist, bundledPlaylist);

                                        // keep the local filename
                                        bundledPlaylist.setFilename(localPlaylist.getFilename());
                                        // Keeping the local file name means the overwrite rewrites
                                        // the file that was just deleted at the same path, and the
                                        // in-memory entry is replaced at the same index.
                                        addPlaylist(bundledPlaylist, true, false, false);
                                    } else {
                                        _logger.info("Asset playlist section count does not match existing playlist section count, overwriting existing playlist without copying progress: " + bundledPlaylist.getName());
                                        _logger.info("Copying asset playlist to system : " + bundledPlaylist.getName());
                                        addPlaylist(bundledPlaylist, true, false, false);
                                    }

                                }
                            }

                            // otherwise, install the asset as a new playlist
                            else {
                                _logger.info("Copying asset playlist to system : " + bundledPlaylist.getName());
                                // A new asset is saved under its own file name; overwrite=true has
                                // no effect because no playlist with its UUID exists.
                                addPlaylist(bundledPlaylist, true, false, false);
                            }
                        }
                    } catch (XmlPullParserException | ParseException e) {
                        _logger.error("Failed to install playlist: " + bundledFilename, e);
                    } catch (Exception e) {
                        _logger.error("Error processing playlist: " + bundledFilename, e);
                    }
                }
            }
            // reload playlists
            loadPlaylists();
        }
        catch (IOException e) {
            _logger.error("Failed to install playlists.", e);
        }
    }
    
    /**
     * The legacy folder is moved: copy's deleteSrc removes it, so the import runs once.
     */
    private void importLegacyPlaylists() {
        // find the folder
        String oldPlaylistsPath = Managers.get(StorageManager.class).getLegacyAbsolutePath("playlists");
        
        // move to the new folder if it exists
        if (oldPlaylistsPath!=null && FileUtils.exists(oldPlaylistsPath) ) {
            try {
                FileUtils.copy(oldPlaylistsPath, _playlistsPath, true);
                _logger.info("Imported legacy playlists.");
            } catch (IOException e) {
                _logger.error("Filed to import legacy playlists.", e);
            }
        }
    }
    
    /**
     * Converts the legacy bookmark file once: each parsed bookmark is saved through setBookmark
     * and the legacy file is then deleted, even when parsing yielded no bookmarks.
     */
    private void importLegacyBookmarks() {
        // get file
        String filename = Managers.get(StorageManager.class).getLegacyAbsolutePath("bookmarksv2.abb");
        
        // if file exists
        if (filename!=null && FileUtils.exists(filename)) {
            _logger.info("Legacy bookmark file found. Converting to current format.");
            
            // load bookmarks
            ArrayList<Bookmark> bookmarks = loadLegacyBookmarks(filename);
            
            // add bookmarks
            for (Bookmark bookmark : bookmarks) {
                // Passing fromServer=false means each imported bookmark is synced and, being new,
                // also counted for analytics.
                setBookmark(bookmark, false);
            }
            
            _logger.info("Converted " + bookmarks.size() + " bookmarks.");
            
            // delete file
            FileUtils.delete(filename);
        }
    }

    /**
     * Reads the legacy XML with a pull parser: a bookmark element starts a new Bookmark, text
     * inside title and verse elements fills its text and position, and a closing bookmark element
     * with a position adds it. On an error the bookmarks read so far are returned.
     */
    private ArrayList<Bookmark> loadLegacyBookmarks(String filePath) {
        ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        try (java.io.Reader reader = new BufferedReader(new FileReader(filePath))) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);

            int eventType = parser.getEventType();
            String tagname = "";
            Bookmark bookmark = null;
            do {
                // set bookmark tagname
                if (eventType == XmlPullParser.START_TAG) {
                    tagname = parser.getName();
                    // The element name is remembered so the following text event knows which field
                    // it belongs to.
                    if (tagname.compareToIgnoreCase("bookmark") == 0)
                        bookmark = new Bookmark();
                } else if (eventType == XmlPullParser.TEXT) {
                    // set name
                    if (tagname.compareToIgnoreCase("title") == 0 && bookmark != null)
                        bookmark.text = parser.getText();
                    // set verse
                    else if (tagname.compareToIgnoreCase("verse") == 0 && bookmark != null) {
                        bookmark.position = VerseUtils.getPosition(parser.getText());
                    }
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().compareToIgnoreCase("bookmark") == 0
                        && bookmark != null && bookmark.position != null) {
                    // A bookmark without a verse position is dropped, because storing it needs a
                    // position title.
                    bookmarks.add(bookmark);
                    tagname = "";
                    bookmark = null;
                }
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);

            reader.close();

        } catch (Exception e) {
            _logger.error("Error loading legacy bookmarks", e);
        }
        
        return bookmarks;
    }

}
