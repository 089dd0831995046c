/*
 * Two-way tracker sync with the user-content service. synchronize checks settings, login and that
 * no sync is running, then works on the IO dispatcher. It pulls tracker items, then book items,
 * then pushes changed trackers and books, so book items can find trackers pulled in the same run.
 * Each pull pages forward from a cursor stored per item type. Each push uploads rows flagged
 * requiresSync and then clears the flag. Start and finish are announced by local broadcasts.
 */
package com.jalrafen.audiobible.data.tracker

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.UserContentItem
import com.jalrafen.audiobible.util.DeviceUtils

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * Synchronizes trackers with the user-content service, the same service SyncManager uses: a
 * tracker is an item of type "tracker" and a book status an item of type "trackerbook", each
 * holding its DTO's server map as JSON. Changes are pulled first, then local changes are pushed.
 */
object TrackerSyncer : CoroutineScope
{
    private val log = LoggerFactory.getLogger(this::class.java)

    // ForceExistingToUpdate makes pulls overwrite local rows even when their stored timestamp
    // matches the server item's.
    enum class SyncType {
        Normal,
        ForceExistingToUpdate
    }

    const val TRACKER_SYNC_STARTED = "TrackerSyncStartedNotification"
    const val TRACKER_SYNC_FINISHED = "TrackerSyncFinishedNotification"

    private const val kTracker = "tracker"
    private const val kTrackerBook = "trackerbook"

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    private var initialized = false

    // Set on the caller's thread before launching and cleared on the main thread, so a second
    // request during a run is skipped.
    @Volatile
    var isSyncing = false
        private set

    fun initialize()
    {
        initialized = true
    }

    fun shutdown()
    {
        initialized = false
    }

    private fun isEnabled() =
        UserSettings.getBoolean("contentSyncEnabled") && UserSettings.getBoolean("contentSyncTrackers") && !DeviceUtils.isTv()

    fun synchronize(syncType: SyncType)
    {
        val loginManager = LoginManager.manager()
        if (!initialized || isSyncing || !isEnabled() || loginManager == null || !loginManager.isLoggedIn) {
            log.info("Skipping tracker sync request.")
            return
        }
        // Without an open tracker database nothing starts, and isSyncing stays false.
        val db = TrackerDatabaseHelper.database ?: return

        isSyncing = true
        notify(TRACKER_SYNC_STARTED)

        launch {
            try {
                pullTrackers(db, loginManager, syncType)
                pullBooks(db, loginManager, syncType)
                pushTrackers(db, loginManager)
                pushBooks(db, loginManager)
            }
            catch (ex: Exception) {
                log.error("Tracker sync failed: ${ex.message}")
            }

            // Runs after success or any caught exception, so the flag is cleared and the finish
            // broadcast sent in both cases.
            withContext(Dispatchers.Main) {
                isSyncing = false
                notify(TRACKER_SYNC_FINISHED)
            }
        }
    }

    private fun pull(db: TrackerDatabase, loginManager: LoginManager, type: String, process: (UserContentItem, Map<String, Any>) -> Unit)
    {
        // The cursor is stored under "<type>_timestamp", for example "tracker_timestamp". When
        // none is stored, an empty string is sent.
        val timestampKey = "${type}_timestamp"
        var timestamp = db.trackerPropertiesDao().getProperty(timestampKey) ?: ""
        do {
            val (items, latest, hasMore) = loginManager.getUserContentByType(type, timestamp)
            for (item in items) {
                // Items of other types in the response are ignored.
                if (item.itemType == type)
                    process(item, toMap(item.data))
            }
            // The cursor advances and is saved after each non-empty page, so an interrupted sync
            // resumes after the last processed page.
            if (items.isNotEmpty()) {
                timestamp = latest
                db.trackerPropertiesDao().setProperty(timestampKey, timestamp)
            }
        } while (hasMore)
    }

    private fun pullTrackers(db: TrackerDatabase, loginManager: LoginManager, syncType: SyncType)
    {
        pull(db, loginManager, kTracker) { item, data ->
            val local = db.trackerInfoDao().getTrackerByServerID(item.itemID)
            // A server deletion removes the local tracker and its books; an unknown ID is ignored.
            if (item.isDeleted) {
                local?.let { TrackerDatabaseHelper.deleteTracker(TrackerDatabaseHelper.toTracker(it, emptyList())) }
                return@pull
            }
            // An unchanged timestamp means this version is already stored, unless a forced update
            // is requested.
            if (local != null && local.timestamp == item.timestamp && syncType != SyncType.ForceExistingToUpdate)
                return@pull
            val dto = TrackerDTO.fromServerFormat(data) ?: return@pull

            // An existing tracker takes only name, active and completed from the server; its other
            // fields and its books stay local.
            val tracker = if (local != null) {
                TrackerDatabaseHelper.toTracker(local, db.trackerBookInfoDao().getBooks(local.ID)).also {
                    it.name = dto.name
                    it.isActive = dto.isActive
                    it.completed = dto.completed
                }
            }
            else {
                Tracker.fromTrackerDTO(dto)
            }
            tracker.serverID = item.itemID
            tracker.serverTimestamp = item.timestamp
            // Pulled state matches the server, so it is not queued for upload, and any pending
            // local deletion flag is cleared.
            tracker.requiresSync = false
            tracker.isDeleted = false
            TrackerDatabaseHelper.saveTracker(tracker)
        }
    }

    private fun pullBooks(db: TrackerDatabase, loginManager: LoginManager, syncType: SyncType)
    {
        pull(db, loginManager, kTrackerBook) { item, data ->
            val dto = BookStatusDTO.fromServerFormat(data) ?: return@pull
            // A book whose tracker is not stored locally is skipped, and the cursor still moves
            // past it.
            val local = db.trackerInfoDao().getTrackerByServerID(dto.trackerId) ?: return@pull
            val book = db.trackerBookInfoDao().getBooks(local.ID).firstOrNull { it.book == dto.bookNumber }
            if (book != null && book.timestamp == item.timestamp && syncType != SyncType.ForceExistingToUpdate)
                return@pull
            // The server book overwrites the local row, or adds one, and is marked as not needing
            // sync.
            db.trackerBookInfoDao().saveBook(TrackerBookInfo(
                book?.ID ?: 0, local.ID, dto.completed, dto.bookNumber, dto.chapterCount,
                dto.chapterFlags, dto.trackerId, false, item.timestamp))
        }
    }

    private fun pushTrackers(db: TrackerDatabase, loginManager: LoginManager)
    {
        for (info in db.trackerInfoDao().getTrackers()) {
            // Only an explicit false skips a tracker; a null flag is pushed too.
            if (info.requiresSync == false)
                continue
            val tracker = TrackerDatabaseHelper.toTracker(info, emptyList())
            val item = UserContentItem()
            item.itemID = info.serverID ?: ""
            item.itemType = kTracker
            // A tracker without a server ID is named by its local ID, for example "tracker_12".
            item.name = info.serverID ?: "tracker_${info.ID}"
            item.isDeleted = info.isGone == true
            item.data = JSONObject(TrackerDTO.fromTracker(tracker).toServerFormat()).toString()

            // A null response skips the tracker and leaves it flagged for the next sync.
            val response = loginManager.updateUserContent(item) ?: continue
            // Once the server has accepted the deletion, the local row and its books are removed.
            if (info.isGone == true) {
                TrackerDatabaseHelper.deleteTracker(tracker)
            }
            else {
                // The row is read again, so a change made during the upload is kept and still
                // requires a sync.
                val current = db.trackerInfoDao().getTrackers().firstOrNull { it.ID == info.ID } ?: continue
                // Data class equality compares every column, so a rename during the upload makes
                // current differ from info and keeps requiresSync true.
                current.requiresSync = current != info
                current.serverID = response.itemID
                current.timestamp = response.timestamp
                db.trackerInfoDao().saveTracker(current)
            }
        }
    }

    private fun pushBooks(db: TrackerDatabase, loginManager: LoginManager)
    {
        for (book in db.trackerBookInfoDao().getBooksRequiringSync()) {
            // Books are pushed only for trackers with a server ID that are not gone. Because
            // pushTrackers runs first, a new tracker's books can go up in the same sync.
            val info = db.trackerInfoDao().getTrackers().firstOrNull { it.ID == book.localTrackerID } ?: continue
            val serverID = info.serverID
            if (serverID.isNullOrEmpty() || info.isGone == true)
                continue
            val dto = BookStatusDTO(book.book ?: 0, book.chapterCount ?: 0, book.chapterFlags ?: "",
                book.completed ?: false, serverID, book.timestamp ?: "")
            val item = UserContentItem()
            item.itemType = kTrackerBook
            // The item name joins the tracker's server ID and the book number, for example
            // "<serverID>_40".
            item.name = "${serverID}_${book.book}"
            item.data = JSONObject(dto.toServerFormat()).toString()

            val response = loginManager.updateUserContent(item) ?: continue
            // Read again, as for trackers, so a chapter marked during the upload is kept.
            val current = db.trackerBookInfoDao().getBooks(book.localTrackerID).firstOrNull { it.ID == book.ID } ?: continue
            current.requiresSync = current != book
            current.serverID = serverID
            current.timestamp = response.timestamp
            db.trackerBookInfoDao().saveBook(current)
        }
    }

    /**
     * Integers stay Int and booleans Boolean, as the DTOs' server maps expect.
     */
    private fun toMap(json: String?): Map<String, Any>
    {
        val map = mutableMapOf<String, Any>()
        try {
            // Null or malformed JSON is logged and gives an empty map.
            val obj = JSONObject(json ?: "")
            for (key in obj.keys()) {
                map[key] = obj.get(key)
            }
        }
        catch (ex: Exception) {
            log.warn("Invalid tracker sync data: ${ex.message}")
        }
        return map
    }

    private fun notify(action: String)
    {
        // The local broadcast stays in-process; receivers listen for the two action strings.
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(Intent(action))
    }
}
