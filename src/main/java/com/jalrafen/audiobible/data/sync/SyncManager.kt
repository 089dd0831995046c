/*
 * Keeps the user's bookmarks, highlights, notes, playlists and player state in step with a server
 * through a local sync-item database. Local edits reach the database through the add/remove
 * methods and player broadcasts, which upsert records flagged requiresSync. synchronize then pulls
 * each of the five content types page by page from LoginManager, applies changed server records to
 * UserContentManager and UserSettings, and afterwards pushes every flagged record back. The
 * isSyncing flag and the initialize/postInitialize pair decide when a sync may start, and
 * currentSyncType carries the running sync's mode into processServerContent. Start and finish are
 * announced through local broadcasts.
 */
package com.jalrafen.audiobible.data.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.Bookmark
import com.jalrafen.audiobible.data.usercontent.Highlight
import com.jalrafen.audiobible.data.usercontent.Playlist
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContent
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.data.usercontent.UserNote
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.UserContentItem
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.storage.StorageManager
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.TimeUtils

import java.io.File

import java.util.zip.ZipException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The object is both the manager registered with Managers and its own coroutine scope, so every
 * launch below runs on the IO dispatcher unless it switches context.
 */
@Suppress("UNCHECKED_CAST", "SameParameterValue", "FunctionName")
object SyncManager : IManager, CoroutineScope {

    internal val log : Logger? = LoggerFactory.getLogger(SyncManager::class.java)

    /**
     * Set once by initialize; every database call goes through safe calls, so work done before
     * initialize silently does nothing.
     */
    internal var database : SyncItemDatabase? = null
    /**
     * True between initialize and shutdown; it guards double registration of the broadcast
     * receiver.
     */
    private var bInitialized = false
    /**
     * Cleared by initialize and set by postInitialize, so getRequiredManagersReady fails, and sync
     * requests are skipped, until the whole system has finished starting.
     */
    private var systemInitialized = false

    /**
     * Shows "Never" until a sync either loads the stored lastSyncTime property or finishes and
     * writes a new one.
     */
    var lastSyncTime : String? = "Never"
        internal set

    /**
     * Normal trusts the stored last sync time. LookForExistingChanges and ForceExistingToUpdate
     * both catalog local items first, and ForceExistingToUpdate also makes every server record
     * overwrite the matching local one.
     */
    enum class SyncType {
        Normal,
        LookForExistingChanges,
        ForceExistingToUpdate
    }

    /**
     * Written at the start of each sync coroutine and read by processServerContent; reading it
     * before any sync has started throws, because it is lateinit.
     */
    internal lateinit var currentSyncType : SyncType

    /**
     * Item types used both as database keys and as the type sent to and expected from the server;
     * each also prefixes its stored "<type>_timestamp" property.
     */
    private const val kBookmark = "bookmark"
    private const val kPlaylistType = "playlist"
    private const val kHighlight = "highlight"
    private const val kNote = "note"
    private const val kSettings = "setting"

    /**
     * Names of the setting-type sync items that carry player state; processServerSettings
     * dispatches on these same names.
     */
    private const val kPlayerPosition = "playerposition"
    private const val kPlayerMode = "playermode"
    private const val kCurrentPlaylistPosition = "currentplaylistposition"
    private const val kCurrentPlaylist = "currentplaylist"

    /**
     * Actions and extras of the local broadcasts; the finished broadcast carries two booleans
     * telling listeners whether any content, and whether any playlists, came from the server.
     */
    const val CONTENT_SYNC_STARTED = "ContentSyncStartedNotification"
    const val CONTENT_SYNC_FINISHED = "ContentSyncFinishedNotification"
    const val CONTENT_SYNC_UPDATED_FIELD = "ContentSyncUpdatedField"
    const val CONTENT_SYNC_UPDATED_PLAYLISTS_FIELD = "ContentSyncPlaylistsUpdatedField"

    /**
     * Sync is off on TV devices whatever the user setting says.
     */
    private fun isEnabled() =
        UserSettings.getBoolean("contentSyncEnabled") && !DeviceUtils.isTv()

    override val isInitialized : Boolean
        get() = bInitialized

    /**
     * Nothing runs per update tick; syncing is driven only by broadcasts and explicit calls.
     */
    override fun doUpdate() { }

    /**
     * Unregistering once covers all five actions, because one receiver object was registered for
     * each of them.
     */
    override fun shutdown() {
        if (isInitialized) {
            LocalBroadcastManager.getInstance(BibleApplication.getContext())
                .unregisterReceiver(LocalBroadcastReceiver)
            bInitialized = false
        }
    }

    override fun postInitialize() {

        // Must be set before synchronize, since getRequiredManagersReady checks it; this is the
        // first sync after startup.
        systemInitialized = true

        if (isInitialized) {
            synchronize(SyncType.Normal)
        }
    }

    override fun initialize() {

        // Reset on every initialize, so a re-initialized manager waits for postInitialize again
        // before syncing.
        systemInitialized = false

        if (!isInitialized) {
            bInitialized = true
            // The database is opened before the receiver is registered, so an incoming broadcast
            // never finds it unset.
            database = SyncItemDatabase.getSyncItemDatabase(BibleApplication.getContext())

            // LocalBroadcastManager delivers these in-process broadcasts on the main thread, which
            // is where the receiver and the isSyncing check run.
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).apply {
                registerReceiver(LocalBroadcastReceiver, IntentFilter("playerPositionUpdated"))
                registerReceiver(LocalBroadcastReceiver, IntentFilter("enteredBackground"))
                registerReceiver(LocalBroadcastReceiver, IntentFilter("enteredForeground"))
                registerReceiver(LocalBroadcastReceiver, IntentFilter("UserloggedInNotification"))
                registerReceiver(LocalBroadcastReceiver, IntentFilter("UserloggedOutNotification"))
            }
        }
    }

    /**
     * Backing field, so that every change of the flag is logged through the setter below.
     */
    private var isSyncing_ = false

    var isSyncing : Boolean
    get() = isSyncing_
    set(newValue) {
        log?.info("isSyncing = $newValue")
        isSyncing_ = newValue
    }

    /**
     * Every action is ignored while sync is disabled or the device is a TV.
     */
    object LocalBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isEnabled()) {
                // Foreground, background and login each start a Normal sync; logout only logs and
                // leaves the database untouched.
                when(intent.action) {
                    "enteredForeground",
                    "enteredBackground" -> {
                        log?.info(intent.action)
                        synchronize(SyncType.Normal)
                    }
                    "UserloggedInNotification" -> {
                        log?.info("User logon.")
                        synchronize(SyncType.Normal)
                    }

                    "UserloggedOutNotification" -> {
                        log?.info("User logout.")
                    }
                    "playerPositionUpdated" -> {
                        // Reading-position sync must be on for player moves to be recorded;
                        // updatePlayerSettings checks the same option again.
                        if (isSyncEnabledFor("contentSyncReadingPosition")) {
                            updatePlayerSettings()
                        }
                    }
                }
            }
        }
    }

    /**
     * A sync touches the library, login, storage and user content managers, so all four must
     * report initialized, besides this manager and the system-wide flag.
     */
    private fun getRequiredManagersReady() =
        isInitialized &&
        systemInitialized &&
        Managers.isInitialized(Library::class.java) &&
        Managers.isInitialized(LoginManager::class.java) &&
        Managers.isInitialized(StorageManager::class.java) &&
        Managers.isInitialized(UserContentManager::class.java)

    private fun isSyncEnabledFor(option : String) : Boolean =
        UserSettings.getBoolean(option)

    /**
     * Each access builds a fresh Job on the IO dispatcher, so coroutines launched here have no
     * common parent.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    private fun notifyContentSyncStarted() {

        val intent = Intent(CONTENT_SYNC_STARTED)
        LocalBroadcastManager
            .getInstance(BibleApplication.getContext())
            .sendBroadcast(intent)
    }

    /**
     * Called on the main thread at the end of a sync, both on success and from the failure handler
     * with false, false.
     */
    internal fun notifyContentSyncFinished(bContentUpdated : Boolean, bPlaylistsUpdated : Boolean) {

        val intent = Intent(CONTENT_SYNC_FINISHED)
        intent.putExtra(CONTENT_SYNC_UPDATED_FIELD, bContentUpdated)
        intent.putExtra(CONTENT_SYNC_UPDATED_PLAYLISTS_FIELD, bPlaylistsUpdated)
        LocalBroadcastManager
            .getInstance(BibleApplication.getContext())
            .sendBroadcast(intent)
    }

    /**
     * The log lines report each condition separately so a skipped request can be explained; the
     * result requires all of them together.
     */
    private fun getReadyToSync() : Boolean {
        log?.info("Sync requested: sync manager is " + (if (isInitialized) "enabled" else "not enabled"))
        log?.info("Sync is " + (if (isEnabled()) "enabled" else "not enabled"))
        log?.info("Sync is currently " + (if (isSyncing) "running" else "not running"))
        log?.info("User is " + (if (LoginManager.manager().isLoggedIn) "logged into server" else "is not logged in"))
        log?.info("Required managers are " + (if (getRequiredManagersReady()) "ready" else "not ready"))

        return isInitialized &&
            isEnabled() &&
            !isSyncing &&
            getRequiredManagersReady() &&
            LoginManager.manager().isLoggedIn
    }

    /**
     * Clearing makes the next updateByType send the same timestamp it sends when none was ever
     * stored, so each type is fetched as on a first sync.
     */
    fun resetLastSyncTimestamps() {

        launch {
            // Clear the stored server timestamp of every content type.
            for (type in listOf(kPlaylistType, kBookmark, kHighlight, kNote, kSettings)) {
                database?.syncPropertyDao()?.setProperty("${type}_timestamp", "")
            }
        }
    }

    /**
     * Pulls all enabled content types from the server before pushing local changes. Pulling first
     * matters: when the server has a newer version of a record that is flagged locally,
     * processServerContent overwrites it and clears requiresSync, so the local change is not
     * pushed over it.
     */
    fun synchronize(syncType: SyncType) {

        if (getReadyToSync()) {

            // Set on the caller's thread before launching, so a second request arriving while this
            // sync runs is turned away by getReadyToSync.
            isSyncing = true
            notifyContentSyncStarted()

            // A failure anywhere in the sync ends it as finished without updates, so later
            // requests are not skipped.
            launch(CoroutineExceptionHandler { _, ex ->
                log?.error("Sync failed", ex)
                // The handler switches to the main thread to clear the flag and send the finished
                // broadcast, the same thread used on success.
                launch(Dispatchers.Main) {
                    isSyncing = false
                    notifyContentSyncFinished(false, false)
                }
            }) {

                currentSyncType = syncType

                val started = System.currentTimeMillis()

                log?.info("Starting sync:  Database version = ${database?.getVersion()}")

                // With no stored lastSyncTime, or in either of the two non-Normal modes, the else
                // branch catalogs existing local content first.
                val lastSyncDatetimeItem = database?.syncPropertyDao()?.getProperty("lastSyncTime")
                if ((lastSyncDatetimeItem != null) && (syncType != SyncType.LookForExistingChanges) && (syncType != SyncType.ForceExistingToUpdate)) {
                    log?.info("Last sync time ${lastSyncDatetimeItem}")
                    lastSyncTime = lastSyncDatetimeItem.value
                }
                else {
                    if (lastSyncDatetimeItem == null)
                        log?.info("This is the first sync.")

                    // We want to look for and catalog existing local changes.
                    val filesDir = BibleApplication.getContext().filesDir?.parent + "/shared_prefs/userContentTracker.xml"
                    // The tracker preferences file is deleted before local items are cataloged; a
                    // failed delete is ignored.
                    File(filesDir).delete()

                    // Only adds records for items that have none yet, so repeated catalog runs do
                    // not duplicate records.
                    updateSyncDBWithLocalItems()
                }
                
                // Playlists are pulled first and counted on their own, so the finished broadcast
                // can report playlist changes separately.
                val cntPlaylists : Int = updateByType(kPlaylistType, "contentSyncPlaylists")
                val bPlaylistsUpdated = cntPlaylists > 0

                var totalServerRetrieved = cntPlaylists
                totalServerRetrieved += updateByType(kBookmark, "contentSyncBookmarks")
                totalServerRetrieved += updateByType(kHighlight, "contentSyncHighlights")
                totalServerRetrieved += updateByType(kNote, "contentSyncNotes")
                // Player state travels as the setting type and follows the reading-position option
                // rather than an option of its own.
                totalServerRetrieved += updateByType(kSettings, "contentSyncReadingPosition")

                // For example, 3 playlists and 0 other items give totalServerRetrieved 3, so both
                // flags are true; 0 playlists and 2 notes give true and false.
                val bContentUpdated = totalServerRetrieved > 0

                log?.info("${totalServerRetrieved} items retrieved during sync with server.")

                var totalChangesToServer = 0

                // These literals equal the k constants above, so pushes use the same type keys as
                // pulls.
                totalChangesToServer += pushChangesByType("bookmark", "contentSyncBookmarks")
                totalChangesToServer += pushChangesByType("playlist", "contentSyncPlaylists")
                totalChangesToServer += pushChangesByType("highlight", "contentSyncHighlights")
                totalChangesToServer += pushChangesByType("note", "contentSyncNotes")
                totalChangesToServer += pushChangesByType("setting", "contentSyncReadingPosition")

                log?.info("${totalChangesToServer} item changes sent to the server during sync.")

                // The stored time is local device time, written only after every pull and push has
                // finished without throwing.
                val lastSyncDateTime = TimeUtils.millisToDateString(System.currentTimeMillis())
                database?.syncPropertyDao()?.setProperty("lastSyncTime", lastSyncDateTime)
                lastSyncTime = lastSyncDateTime

                log?.info("Sync finished ${lastSyncDateTime} local device time.")
                log?.info("Time to process sync = ${TimeUtils.millisToDurationString(System.currentTimeMillis()-started, false)}")

                // Listeners receive the finished broadcast on the main thread, just after
                // isSyncing is cleared, so a sync they start in response is not skipped.
                withContext(Dispatchers.Main) {
                    isSyncing = false
                    notifyContentSyncFinished(bContentUpdated, bPlaylistsUpdated)
                }
            }
        }
        else {
            log?.info("Skipping sync request.")
        }
    }

    /**
     * Sends every record of one type that is flagged requiresSync and returns how many the server
     * accepted. A failure on one item is logged and the loop moves on, so that item stays flagged
     * and is retried on the next sync.
     */
    internal fun pushChangesByType(type : String, option : String) : Int {

        var cntPushed = 0

        if (isSyncEnabledFor(option)) {

            // A missing database yields an empty list, which is reported as no outgoing changes.
            val syncItems = database?.syncItemDao()?.fetchRequiredSyncItemListForType(type) ?: emptyList()

            if (syncItems.isNotEmpty()) {
                log?.info("Pushing ${syncItems.size} $type changes")

                for (item in syncItems) {

                    try {

                        // Copies the local record into the form the login manager sends; deletions
                        // are pushed as items with isDeleted set rather than dropped.
                        val userContentItem = UserContentItem()

                        userContentItem.itemID = item.itemID
                        userContentItem.itemType = item.itemType
                        userContentItem.name = item.name
                        userContentItem.isDeleted = item.isGone ?: false
                        userContentItem.data = item.data
                        userContentItem.isFile = item.file ?: false
                        // The local filename is sent as a full path under the playlists folder.
                        userContentItem.localFilename = UserContentManager.manager().getPlaylistsPath() + "/" + item.localFilename
                        // Tags are stored joined with ";", so splitting here rebuilds the list;
                        // for example "a:b;c" becomes ["a:b", "c"].
                        userContentItem.tags = item.tags?.split(";") ?: emptyList()

                        val responseItem = LoginManager.manager().updateUserContent(userContentItem)

                        // A null response leaves the record flagged for a later retry and is not
                        // counted.
                        if (responseItem != null) {
                            // The server's timestamp and item ID are stored so that
                            // processServerContent can later tell whether the server copy changed
                            // since this push.
                            item.timestamp = responseItem.timestamp
                            item.requiresSync = false
                            item.itemID = responseItem.itemID

                            cntPushed++

                            database?.syncItemDao()?.saveSyncItem(item)
                        }
                    } catch (ex: Exception) {
                        log?.error("Error pushing sync content to server: ${ex.message}")
                    }

                }
            }
            else {
                log?.info("No outgoing $type changes.")
            }
        }
        else {
            log?.info("$type content syncing not enabled.  Not pushing changes to server for this type.")
        }

        return cntPushed
    }

    /**
     * Builds sync records for content that existed before tracking began. Each counter counts only
     * newly added records, since updateLocalContentRecord leaves existing ones untouched.
     */
    internal fun updateSyncDBWithLocalItems() {

        log?.info("Updating sync db with local items")

        var bookmarks = UserContentManager.manager().getBookmarks()
        var cnt = 0
        bookmarks?.let {
            for (bk in it) {
                // Bookmarks, highlights and notes are keyed by their position's dot string, the
                // same key updateContentRecord uses, so later edits find these records.
                if (updateLocalContentRecord(kBookmark, bk.position.toDotString(), bk.text))
                    cnt++
            }
        }

        log?.info("Added ${cnt} local bookmarks to the sync database.")

        var highlights = UserContentManager.manager().getHighlights()
        cnt = 0
        highlights?.let {
            for (hl in it) {
                if (updateLocalContentRecord(kHighlight, hl.position.toDotString(), hl.color.toString()))
                    cnt++
            }
        }

        log?.info("Added ${cnt} local highlights to the sync database.")

        var notes = UserContentManager.manager().getUserNotes()
        cnt = 0
        notes?.let {
            for (nt in it) {
                if (updateLocalContentRecord(kNote, nt.position.toDotString(), nt.text))
                    cnt++
            }
        }

        log?.info("Added ${cnt} local notes to the sync database.")

        var playlists = UserContentManager.manager().getAllPlaylists()
        cnt = 0
        playlists?.let {
            for (pl in it) {
                // Playlists are keyed by uuid, and their filename marks the record as a file item.
                if (updateLocalContentRecord(kPlaylistType, pl.uuid, pl.name, pl.filename)) {
                    cnt++
                }
            }
        }
        log?.info("Added ${cnt} local playlists to the sync database.")
    }

    /**
     * Returns true only when a record for this type and name had to be added; an existing record
     * is left exactly as stored, even if its data differs from the local item.
     */
    private fun updateLocalContentRecord(type : String, name : String, text : String, localFilename : String = "") : Boolean {

        var syncDbUpdated = false

        val dbItem = database?.syncItemDao()?.fetchSyncItem(type, name) // look for an existing record.
            ?: createSyncItem(type, name) // create a new sync item.

        // A record not yet saved (ID not positive) is added flagged for push and marked not
        // deleted.
        if (dbItem.ID <= 0) { // not in db yet, let's add it.
            dbItem.requiresSync = true
            dbItem.data = text
            dbItem.isGone = false
            dbItem.localFilename = localFilename
            syncDbUpdated = true
            // An empty filename, the default for positional content, leaves the record's file flag
            // as it is.
            if (localFilename.isNotEmpty())
                dbItem.file = true
        }

        if (syncDbUpdated) {
            database?.syncItemDao()?.saveSyncItem(dbItem)
        }

        return syncDbUpdated
    }

    /**
     * Pulls one content type in pages and returns how many server records arrived. The stored
     * "<type>_timestamp" is both the starting point of the request and updated after each
     * non-empty page, so an interrupted sync resumes after the last page it applied.
     */
    internal fun updateByType(type : String, option : String) : Int {

        var cntPlaylists = 0

        if (isSyncEnabledFor(option)) {

            val timestampKey = "${type}_timestamp"

            // Without a stored timestamp the request starts from an empty string.
            val serverUpdateTimestamp = database?.syncPropertyDao()?.getProperty(timestampKey)?.value ?: ""

            log?.info("Processing sync content: $type with last server timestamp $serverUpdateTimestamp")

            var mostRecentUpdate = serverUpdateTimestamp;
            var bHasMore = false

            do {

                // Each page returns its items, the latest change time among them and whether more
                // pages follow.
                val (types, latestChangeTimestamp, hasMoreContent) =
                    LoginManager.manager().getUserContentByType(type, mostRecentUpdate)
                bHasMore = hasMoreContent

                if (types.isNotEmpty()) {
                    cntPlaylists += types.count();
                    processServerContent(type, types)
                    // The next page is requested from the latest change time of this one; an empty
                    // page leaves the timestamp unchanged.
                    mostRecentUpdate = latestChangeTimestamp
                    database?.syncPropertyDao()?.setProperty("${type}_timestamp", mostRecentUpdate)
                }
                else {
                    log?.info("No new $type items.");
                }

            } while (bHasMore)

            log?.info("Retrieved ${cntPlaylists} $type records from the server.")
        }
        else
            log?.info("Not syncing $type, option disabled.")

        return cntPlaylists;
    }

    /**
     * Applies each server record of the given type to the sync database and to local content.
     * Records whose type does not match or whose name is empty are logged and skipped, leaving the
     * rest of the page unaffected.
     */
    private fun processServerContent(type : String, types: List<UserContentItem>) {

        log?.info("Processing ${types.size} $type records from the server.")

        for (responseItem in types) {

            if (responseItem.itemType == type) {

                if (responseItem.name.isNotEmpty()) {
                    // A record is looked up by type and name, and a new one is created when none
                    // exists.
                    var localItem = database?.syncItemDao()?.fetchSyncItem(type, responseItem.name) ?: createSyncItem(type, responseItem.name)

                    // Captured before the record is overwritten, so the process methods can tell a
                    // fresh deletion from one already applied.
                    val prevDeleteStatus = localItem.isGone ?: false

                    // The server copy wins when the record is new, has never been linked to a
                    // server ID, carries a different timestamp, or the sync runs in
                    // ForceExistingToUpdate mode; otherwise the record is skipped as already
                    // current.
                    if ((localItem.ID == 0L) ||
                        (localItem.itemID.isNullOrEmpty()) ||
                        (localItem.timestamp != responseItem.timestamp || currentSyncType == SyncType.ForceExistingToUpdate)) { // server updated item

                        // Clearing requiresSync means any unpushed local change to this record is
                        // replaced by the server version.
                        localItem.requiresSync = false
                        localItem.itemID = responseItem.itemID
                        localItem.timestamp = responseItem.timestamp
                        localItem.data = responseItem.data
                        localItem.isGone = responseItem.isDeleted
                        localItem.file = responseItem.isFile
                        // Semicolons inside a tag become colons before joining, so the stored
                        // string splits back into the same count; for example ["a;b", "c"] is
                        // stored as "a:b;c".
                        localItem.tags = responseItem.tags.joinToString(";") { it.replace(';', ':') }

                        // Local content is changed before the record is saved, so an exception
                        // here leaves the old record in place to be retried.
                        processServerItem(localItem, prevDeleteStatus, responseItem.tags, responseItem)
                        database?.syncItemDao()?.saveSyncItem(localItem)
                    }
                } else {
                    log?.error("Error processing server content: type =$type : missing name.")
                }
            }
            else {
                log?.error("Error processing server content: type mismatch - $type != ${responseItem.itemType}")
            }
        }
    }

    /**
     * Dispatches on the record's type; setting records need neither tags nor deletion state, and
     * playlists also need the server item to download their file.
     */
    private fun processServerItem(item : SyncItem, prevDeleteStatus: Boolean, tags: List<String>, srItem : UserContentItem) {

        when(item.itemType) {
            kBookmark -> processServerBookmark(item, prevDeleteStatus, tags)
            kPlaylistType -> processServerPlaylist(item, prevDeleteStatus, tags, srItem)
            kHighlight -> processServerHighlight(item, prevDeleteStatus, tags)
            kNote -> processServerNote(item, prevDeleteStatus, tags)
            kSettings -> processServerSettings(item)
            else -> {
                log?.error("Error processing server content: id = ${item.itemID} : type = ${item.itemType} : timestamp = ${item.timestamp}")
            }
        }
    }

    /**
     * Maps tag names to Tag objects, creating and storing any name that is not yet known, then
     * assigns the full list to the content item. Semicolons are replaced with colons first,
     * matching how tags are stored in sync records.
     */
    internal fun setUserContentTags(tags : List<String>, contentItem : UserContent) {

        UserContentManager.manager().apply {

            val userContentTags : MutableList<Tag> = mutableListOf()

            tags.map { it.replace( ';', ':') }.forEach {
                // getTag is tried first, so a tag name is created only once even if many items use
                // it.
                val tag = this.getTag(it) ?: run {
                    val newTag = Tag()
                    newTag.name = it
                    this.setTag(newTag)
                    newTag
                }
                userContentTags.add(tag)
            }

            this.setUserContentTags(userContentTags, contentItem, true)
        }
    }

    /**
     * Positional content is applied only when the record name parses to a non-empty BiblePosition;
     * otherwise the record is saved without touching local content.
     */
    private fun processServerBookmark(item : SyncItem, prevDeleteStatus: Boolean, tags: List<String>) {

        val bp = BiblePosition.fromDotString(item.name)

        if (!bp.isEmpty) {
            // Removal runs only on the transition to deleted, so an item already deleted before
            // this update is not removed a second time.
            if (item.isGone == true) {
                if (!prevDeleteStatus)
                    UserContentManager.manager().removeBookmark(bp, true)
            }
            else {
                // A live record always replaces local content with a new bookmark built from the
                // server data, then its tags are set.
                val bookmark = Bookmark()
                bookmark.position = bp
                bookmark.text = item.data

                UserContentManager.manager().setBookmark(bookmark, true)

                setUserContentTags(tags, bookmark)
            }
        }
    }

    /**
     * Follows the same rules as processServerBookmark; the record's data holds the highlight
     * colour as a decimal integer.
     */
    private fun processServerHighlight(item : SyncItem, prevDeleteStatus: Boolean, tags: List<String>) {

        val bp = BiblePosition.fromDotString(item.name)

        if (!bp.isEmpty) {
            if (item.isGone == true) {
                if (!prevDeleteStatus)
                    UserContentManager.manager().removeHighlight(bp, true)
            }
            else {
                val highlight = Highlight()
                highlight.position = bp
                // A null colour becomes 0, while a non-numeric value throws and ends the sync
                // through the failure handler in synchronize.
                highlight.color = item.data?.toInt() ?:0

                UserContentManager.manager().setHighlight(highlight, true)

                setUserContentTags(tags, highlight)
            }
        }
    }

    /**
     * Follows the same rules as processServerBookmark, with the note text carried in the record's
     * data.
     */
    private fun processServerNote(item : SyncItem, prevDeleteStatus: Boolean, tags: List<String>) {

        val bp = BiblePosition.fromDotString(item.name)

        if (!bp.isEmpty) {
            if (item.isGone == true) {
                if (!prevDeleteStatus)
                    UserContentManager.manager().removeUserNote(bp, true)
            }
            else {
                val note = UserNote()
                note.position = bp
                note.text = item.data

                UserContentManager.manager().setUserNote(note, true)

                setUserContentTags(tags, note)
            }
        }
    }

    /**
     * Writes one player setting from its server record; unknown names are only logged.
     */
    private fun processServerSettings(item : SyncItem) {

        when(item.name) {
            // A missing value is passed as an empty string, which setPlayerPosition rejects as
            // invalid.
            kPlayerPosition -> setPlayerPosition(item.data ?: "")
            kCurrentPlaylistPosition -> setCurrentPlaylistPosition(item.data ?: "")
            kCurrentPlaylist -> UserSettings.setString("currentPlaylist", item.data)
            // The mode value uses the same numbering as updatePlayerSettings: 0 position, 1
            // playlist, 2 range.
            kPlayerMode -> UserSettings.setInt("currentPlaybackState", item.data?.toInt() ?: 0)
            else -> log?.warn("Unknown server setting: ${item.name} for id ${item.itemID}")
        }
    }

    /**
     * Expects "uuid;section;item", the form updatePlaylistPosition writes; for example "abc;2;5"
     * sets currentPlaylist to abc, abc_section to 2 and abc_item to 5.
     */
    private fun setCurrentPlaylistPosition(data: String) {
        val parts = data.split(";")
        // Any other part count is logged and ignored; non-numeric indexes throw instead.
        if (parts.size == 3) {
            val uuid = parts[0]
            val sectionIndex = parts[1].toInt()
            val itemIndex = parts[2].toInt()
            UserSettings.setString("currentPlaylist", uuid)
            UserSettings.setInt("${uuid}_section", sectionIndex)
            UserSettings.setInt("${uuid}_item", itemIndex)
        }
        else
            log?.error("Invalid playlist position received during sync: $data")
    }

    /**
     * Accepts either a single dot-string position or "from;to;index" for a range, the two forms
     * written by updatePlayerPosition and updatePlayerRange.
     */
    private fun setPlayerPosition(data: String) {
        val parts = data.split(";")

        // A single position is stored only if it parses to a non-empty position.
        if (parts.size == 1) {
            val bp = BiblePosition.fromDotString(parts[0])
            if (!bp.isEmpty) {
                UserSettings.setObject("currentBiblePosition", bp)
            }
        }
        else if (parts.size == 3) {
            // Range ends are stored without an emptiness check.
            val from = BiblePosition.fromDotString(parts[0])
            val to = BiblePosition.fromDotString(parts[1])
            val index = parts[2].toInt()

            UserSettings.setObject("currentRange", arrayOf(from, to))
            UserSettings.setInt("currentRangeIndex", index)
        }
        else
            log?.error("Invalid player position received during sync: $data")
    }

    /**
     * Removes a deleted playlist, or downloads the server file and installs the playlist it
     * contains. The record name is the playlist uuid, as written by updateLocalContentRecord and
     * updateContentRecordPlaylist. Any exception on the download branch is caught and dropped, so
     * one bad playlist does not end the sync.
     */
    private fun processServerPlaylist(item: SyncItem, prevDeleteStatus: Boolean, tags: List<String>, srItem : UserContentItem) {

        if (item.isGone == true) {
            if (!prevDeleteStatus) {
                UserContentManager.manager().getPlaylist(item.name)?.let {
                    UserContentManager.manager().removePlaylist(it, true)
                }
            }
        }
        else {
            try {
                UserContentManager.manager()?.apply {
                    // A null download path is logged; a path to a file that does not exist is
                    // skipped without a log line.
                    LoginManager.manager().getUserFile(srItem)?.let {
                        val tmpFile = File(it)
                        if (tmpFile.exists()) {
                            var targetFilename : String? = null
                            // An existing playlist keeps its current file name, so the update
                            // overwrites that file.
                            getPlaylist(item.name)?.let { playlist ->
                                log?.info("Updating existing playlist: ${playlist.name}")
                                targetFilename = FileUtils.combine(this.getPlaylistsPath(), playlist.filename)
                            }
                            if (targetFilename == null) {
                                log?.info("Adding new playlist")
                                // A new playlist gets a generated file name from the record's
                                // data, which holds the playlist name.
                                var fname = this.generatePlaylistFilename(item.data)
                                targetFilename = FileUtils.combine(this.getPlaylistsPath(), fname)
                            }

                            try {
                                val unzipFileName = targetFilename + ".tmp"

                                try {
                                    // The download is a zip; its first entry is extracted to a
                                    // temporary file next to the target.
                                    FileUtils.extractFile(0, it, unzipFileName)
                                }
                                catch (ioEx : ZipException) {
                                    log?.warn("Zip exception with downloaded playlist: ${ioEx.message} : ${item.name} : ${item.data} : ${it} : ${unzipFileName}")
                                }

                                // A failed extraction leaves no temporary file, and the playlist
                                // is then reported as invalid.
                                if (File(unzipFileName).exists()) {
                                    val jsonContent = FileUtils.read(unzipFileName)

                                    var newPlaylist : Playlist? = Playlist(jsonContent)

                                    newPlaylist?.let { nPlaylist ->

                                        this.getPlaylist(nPlaylist.uuid)?.let { oldPlaylist ->
                                            // We already have this playlist.
                                            // If our copy is read only and newer than the downloaded one,
                                            // keep it and only take over the progress of the download.
                                            if (oldPlaylist.isReadOnly &&
                                                    oldPlaylist.dateCreated.after(nPlaylist.dateCreated))
                                                // The result of copyPlaylistProgressFrom replaces
                                                // the downloaded playlist and is what gets added.
                                                newPlaylist = this.copyPlaylistProgressFrom(newPlaylist!!, oldPlaylist)
                                        }

                                        // The playlist is given the target file name before it is
                                        // added.
                                        newPlaylist?.let { nnPlaylist ->
                                            nnPlaylist.filename = targetFilename!!

                                            // The playlist is added and tagged on the main thread
                                            // in a separate coroutine, so this method returns
                                            // before that happens.
                                            SyncManager.launch {
                                                withContext(Dispatchers.Main) {
                                                    this@apply.addPlaylist(nnPlaylist, true, false, true)
                                                    SyncManager.setUserContentTags(tags, nnPlaylist)
                                                }
                                            }
                                        }
                                    }
                                }
                                else {
                                    log?.warn("Invalid playlist downloaded during sync: ${item.name} : ${item.data}")
                                }

                                // The temporary file is deleted on every path that reaches here,
                                // whether parsing succeeded or not.
                                try {
                                    File(unzipFileName).delete()
                                }
                                catch(ex : Exception) {
                                    log?.error("Sync Error: Error deleting tmp playlist file: ${ex.message}")
                                }
                            }
                            catch (ex: Exception) {
                                log?.error("Sync Error: Playlist error: ${ex.message}")
                            }

                            // The downloaded file is removed after processing, even when
                            // installing the playlist failed.
                            tmpFile.delete()
                        }
                    } ?: run {
                        log?.error("Unable to download playlist file from server: ${item.name}")
                    }
                }
            }
            catch(ignored : Exception) {

            }
        }
    }

    /**
     * Records the player state for the next push, on the IO dispatcher.
     */
    private fun updatePlayerSettings() {
        if (isSyncEnabledFor("contentSyncReadingPosition")) {

            launch {
                // Record the position that belongs to the current playback mode.
                when (UserSettings.getInt("currentPlaybackState")) {
                    // Any other playback state records nothing.
                    0 -> updatePlayerPosition()
                    1 -> updatePlaylistPosition()
                    2 -> updatePlayerRange()
                }
            }
        }
    }

    /**
     * Stores the range as "from;to;index" under the player position record and sets the mode
     * record to 2. A negative index or a range not of exactly two ends records nothing.
     */
    internal fun updatePlayerRange() {

        val range = UserSettings.getObject("currentRange", Array<BiblePosition>::class.java)
        if (range != null) {
            val rangeIndex = UserSettings.getInt("currentRangeIndex")

            if (rangeIndex > -1 && range.size == 2) {
                database?.syncItemDao()?.apply {
                    var item = database?.syncItemDao()?.fetchSyncItem(kSettings, kPlayerPosition)
                    if (item == null)
                        item = createSyncItem(kSettings, kPlayerPosition)
                    // The range ends are written through string templates, so the text depends on
                    // BiblePosition's string form.
                    item!!.data = "${range[0]};${range[1]};$rangeIndex"
                    item.requiresSync = true
                    this.saveSyncItem(item)
                }

                // The mode record is written after the position, so both are flagged together for
                // the next push.
                setPlayerMode(2)
            }
        }
    }

    /**
     * Stores the current playlist uuid and its "uuid;section;item" position as two setting records
     * and sets the mode record to 1. A missing uuid or a negative index records nothing.
     */
    internal fun updatePlaylistPosition() {
        val uuid = UserSettings.getString("currentPlaylist")
        if (uuid != null) {
            val sectionIndex = UserSettings.getInt("${uuid}_section")
            val itemIndex = UserSettings.getInt("${uuid}_item")

            if (sectionIndex > -1 && itemIndex > -1) {
                database?.syncItemDao()?.apply {
                    // The current playlist goes into its own record as well, so
                    // processServerSettings can restore it from either record.
                    var item = database?.syncItemDao()?.fetchSyncItem(kSettings, kCurrentPlaylist)
                    if (item == null)
                        item = createSyncItem(kSettings, kCurrentPlaylist)
                    item!!.data = uuid
                    item.requiresSync = true
                    this.saveSyncItem(item)
                }

                database?.syncItemDao()?.apply {
                    var item = database?.syncItemDao()?.fetchSyncItem(kSettings, kCurrentPlaylistPosition)
                    if (item == null)
                        item = createSyncItem(kSettings, kCurrentPlaylistPosition)

                    item!!.data = "${uuid};$sectionIndex;$itemIndex"
                    item.requiresSync = true
                    this.saveSyncItem(item)
                }

                setPlayerMode(1)
            }
        }
    }

    /**
     * Stores the current position as a dot string in the player position record and sets the mode
     * record to 0; nothing is written when no position is stored.
     */
    internal fun updatePlayerPosition() {
        val bp = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)
        if (bp != null) {
            database?.syncItemDao()?.apply {
                var item = database?.syncItemDao()?.fetchSyncItem(kSettings, kPlayerPosition)
                if (item == null)
                    item = createSyncItem(kSettings, kPlayerPosition)
                // The position and range modes share this record, which is why setPlayerPosition
                // accepts both one part and three.
                item!!.data = bp.toDotString()
                item.requiresSync = true

                this.saveSyncItem(item)
            }

            setPlayerMode(0)
        }
    }

    /**
     * Upserts the player mode record with the given number and flags it for push.
     */
    private fun setPlayerMode(mode : Int) {
        database?.syncItemDao()?.apply {
            var item = database?.syncItemDao()?.fetchSyncItem(kSettings, kPlayerMode)
            if (item == null)
                item = createSyncItem(kSettings, kPlayerMode)
            item!!.data = mode.toString()
            item.requiresSync = true

            this.saveSyncItem(item)
        }
    }

    /**
     * Upserts a playlist record keyed by uuid and flags it for push. A removal keeps the record
     * with isGone set, so the deletion is sent to the server rather than forgotten.
     */
    private fun updateContentRecordPlaylist(localFile : String, uuid : String, name : String, isDeleted: Boolean, tags: String) {
        launch {
            database?.syncItemDao()?.apply {
                var item = database?.syncItemDao()?.fetchSyncItem(kPlaylistType, uuid)
                if (item == null)
                    item = createSyncItem(kPlaylistType, uuid)

                // Every field is overwritten, so the latest add or remove for a uuid wins.
                item!!.isGone = isDeleted
                item.requiresSync = true
                item.data = name
                item.localFilename = localFile
                item.file = true
                item.tags = tags

                this.saveSyncItem(item)
            }
        }
    }

    /**
     * Tags are expected as one string joined with ";", the form pushChangesByType splits.
     */
    fun addPlaylist(playlist: Playlist, tags: String) {
        updateContentRecordPlaylist(playlist.filename, playlist.uuid, playlist.name, false, tags)
    }

    /**
     * Removal clears the tags.
     */
    fun removePlaylist(playlist: Playlist) {
        updateContentRecordPlaylist(playlist.filename, playlist.uuid, playlist.name, true, "")
    }

    /**
     * Upserts a positional record keyed by type and dot string, flagged for push; the write
     * happens in a coroutine, so it may land after the caller returns.
     */
    private fun updateContentRecord(type: String, bp: BiblePosition, text : String, isDeleted: Boolean, tags: String) {

        launch {

            database?.syncItemDao()?.apply {
                // Using the dot string as the name matches processServerContent's lookup, so a
                // server update and a local edit of one position share a record.
                var item = database?.syncItemDao()?.fetchSyncItem(type, bp.toDotString())
                if (item == null)
                    item = createSyncItem(type, bp.toDotString())

                // The file flag and local filename are left unchanged here, unlike the playlist
                // variant.
                item!!.isGone = isDeleted;
                item.requiresSync = true
                item.data = text
                item.tags = tags

                this.saveSyncItem(item)
            }
        }
    }

    /**
     * Tags are expected as one ";"-joined string, matching how pushChangesByType splits them.
     */
    fun addBookmark(content: Bookmark, tags : String) {
        updateContentRecord(kBookmark, content.position, content.text, false, tags)
    }

    /**
     * Removal sends the last known text and clears the tags.
     */
    fun removeBookmark(content: Bookmark) {
        updateContentRecord(kBookmark, content.position, content.text, true, "")
    }

    /**
     * Highlights store their colour as decimal text, the form processServerHighlight parses back.
     */
    fun addHighlight(content: Highlight, tags: String) {
        updateContentRecord(kHighlight, content.position, content.color.toString(), false, tags)
    }

    /**
     * The colour is kept in the deleted record as well.
     */
    fun removeHighlight(content: Highlight) {
        updateContentRecord(kHighlight, content.position, content.color.toString(), true, "")
    }

    /**
     * The note text becomes the record's data.
     */
    fun addNote(content: UserNote, tags: String) {
        updateContentRecord(kNote, content.position, content.text, false, tags)
    }

    /**
     * Removal clears the tags but keeps the last text.
     */
    fun removeNote(content: UserNote) {
        updateContentRecord(kNote, content.position, content.text, true, "")
    }
}
