/*
 * Converts Tracker objects to and from their Room rows and runs tracker writes in background
 * coroutines. Writers such as storeTracker, markOrDeleteTracker and markChapterReadWithBible
 * launch on the IO dispatcher and end in saveTracker. saveTracker writes the tracker row, then
 * upserts one book row per status inside a transaction. Readers combine the tracker and book flows
 * and rebuild Trackers through toTracker. Call initialize before anything else: without a
 * database, writes return silently and reads give empty flows.
 */
package com.jalrafen.audiobible.data.tracker

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.Bible

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

/**
 * Maps trackers to their Room rows: one TrackerInfo per tracker and one TrackerBookInfo per book
 * status. Writes run on the IO dispatcher; reads are flows that follow every change.
 */
object TrackerDatabaseHelper : CoroutineScope
{
    private val log = LoggerFactory.getLogger(this::class.java)

    // Each access builds a fresh Job, so launched coroutines share no parent and one failing does
    // not cancel the others.
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    internal var database: TrackerDatabase? = null
        private set

    fun initialize()
    {
        database = TrackerDatabase.getTrackerDatabase(BibleApplication.getContext())
    }

    fun shutdown()
    {
        database = null
    }

    /**
     * Saves the tracker and every book status. With requiresSync, the tracker is marked for the
     * next sync.
     */
    fun storeTracker(tracker: Tracker, requiresSync: Boolean)
    {
        launch {
            // Serializes saves launched by storeTracker, so two stores do not interleave their row
            // and book writes.
            synchronized(TrackerDatabaseHelper) {
                if (requiresSync)
                    tracker.requiresSync = true
                saveTracker(tracker)
            }
        }
    }

    /**
     * A tracker the server knows is kept, marked gone until the next sync tells the server; any
     * other tracker is deleted at once.
     */
    fun markOrDeleteTracker(tracker: Tracker)
    {
        launch {
            // A tracker without a server ID has no server copy to tell about, so it is removed
            // locally at once.
            if (tracker.serverID.isNullOrEmpty()) {
                deleteTracker(tracker)
            }
            else {
                tracker.isDeleted = true
                tracker.requiresSync = true
                saveTracker(tracker)
            }
        }
    }

    fun getTrackers(skipDeleted: Boolean): Flow<List<Tracker>>
    {
        val db = database ?: return emptyFlow()
        return combine(db.trackerInfoDao().getTrackersFlow(), db.trackerBookInfoDao().getBooksFlow()) { infos, books ->
            val booksByTracker = books.groupBy { it.localTrackerID }
            // isGone is nullable, so only an explicit true hides a row when skipDeleted is set.
            infos.filter { !skipDeleted || it.isGone != true }
                .map { toTracker(it, booksByTracker[it.ID] ?: emptyList()) }
        }
    }

    fun getTracker(id: Long): Flow<Tracker>
    {
        val db = database ?: return emptyFlow()
        // filterNotNull drops emissions while the tracker row is missing, for example after
        // deletion, instead of emitting null.
        return combine(db.trackerInfoDao().getTrackerFlow(id), db.trackerBookInfoDao().getBooksFlow(id)) { info, books ->
            info?.let { toTracker(it, books) }
        }.filterNotNull()
    }

    fun reorderTrackers(trackers: List<Tracker>)
    {
        launch {
            val dao = database?.trackerInfoDao() ?: return@launch
            trackers.forEachIndexed { index, tracker ->
                tracker.position = index
                // A tracker with a null id gets the new position in memory only.
                tracker.id?.let { dao.setPosition(it, index) }
            }
        }
    }

    /**
     * Marks the chapter (both one-based) read in every active tracker of the Bible's translation.
     */
    fun markChapterReadWithBible(bible: Bible, book: Int, chapter: Int)
    {
        launch {
            val db = database ?: return@launch
            for (info in db.trackerInfoDao().getTrackers()) {
                // Skips trackers that are marked gone, not explicitly active, or for another
                // translation.
                if (info.isGone == true || info.isActive != true || info.translation != bible.translation)
                    continue
                val tracker = toTracker(info, db.trackerBookInfoDao().getBooks(info.ID))
                // A tracker with no status for this book is skipped.
                val status = tracker.getBook(book)?.first ?: continue
                // Only a chapter not yet complete causes a save, so marking an already read
                // chapter writes nothing and queues no sync.
                if (!status.isChapterComplete(chapter)) {
                    status.markChapter(chapter, true)
                    tracker.requiresSync = true
                    saveTracker(tracker)
                }
            }
        }
    }

    //region Rows
    internal fun toTracker(info: TrackerInfo, books: List<TrackerBookInfo>): Tracker
    {
        val tracker = Tracker.fromTrackerInfo(info)
        for (book in books) {
            // Null columns fall back to book 0, 0 chapters and not completed.
            val status = TrackerBookStatus(book.book ?: 0, book.chapterCount ?: 0, book.completed ?: false)
            // The flags string that saveTracker joined is handed back to the status.
            book.chapterFlags?.let { status.setChapterFlags(it) }
            status.trackerId = info.ID
            status.requiresSync = book.requiresSync
            status.trackerServerID = book.serverID
            status.trackerTimestamp = book.timestamp
            tracker.bookStatus?.add(status)
        }
        return tracker
    }

    /**
     * Blocking; call from the IO dispatcher. Sets the tracker's id when it is new.
     */
    internal fun saveTracker(tracker: Tracker)
    {
        val db = database ?: return
        // A null tracker id maps to 0, so the first save inserts. The generated id is written back
        // below, so later saves of the same object replace the row.
        val info = TrackerInfo(
            tracker.id ?: 0,
            tracker.name,
            tracker.translation,
            tracker.bookCount,
            tracker.autoCreated,
            tracker.isActive,
            tracker.completed,
            tracker.template,
            tracker.requiresSync,
            tracker.serverID,
            tracker.serverTimestamp,
            tracker.isDeleted,
            tracker.position)

        db.runInTransaction {
            val id = db.trackerInfoDao().saveTracker(info)
            tracker.id = id

            // Existing book rows are keyed by book number so each status reuses its row ID. For
            // example, a status for book 40 whose row has ID 17 replaces row 17 instead of adding
            // a duplicate.
            val existing = db.trackerBookInfoDao().getBooks(id).associateBy { it.book }
            tracker.bookStatus?.forEach { status ->
                status.trackerId = id
                // chapterFlags is joined with no separator, and a book without its own server ID
                // takes the tracker's.
                db.trackerBookInfoDao().saveBook(TrackerBookInfo(
                    existing[status.bookNumber]?.ID ?: 0,
                    id,
                    status.completed,
                    status.bookNumber,
                    status.chapterCount,
                    status.chapterFlags.joinToString(""),
                    status.trackerServerID ?: tracker.serverID,
                    status.requiresSync,
                    status.trackerTimestamp))
            }
        }
        log.info("Stored tracker '${tracker.name}' (${tracker.id}).")
    }

    internal fun deleteTracker(tracker: Tracker)
    {
        val db = database ?: return
        val id = tracker.id ?: return
        db.runInTransaction {
            db.trackerBookInfoDao().deleteBooks(id)
            // @Delete matches by primary key, so the stored row is looked up first and passed as
            // the entity.
            db.trackerInfoDao().getTrackers().firstOrNull { it.ID == id }?.let {
                db.trackerInfoDao().deleteTracker(it)
            }
        }
    }
    //endregion
}
