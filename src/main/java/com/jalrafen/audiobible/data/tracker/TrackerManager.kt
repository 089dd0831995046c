/*
 * Coordinates trackers as an app-wide singleton. initialize starts the database helper and syncer,
 * except on TV, and collects the database's tracker flow on the main dispatcher, caching each
 * emitted list in trackers. postInitialize then broadcasts TRACKER_READY and starts a normal sync,
 * so it should follow initialize. shutdown cancels the collection and stops both helpers. Add,
 * update, delete and reorder calls go straight to TrackerDatabaseHelper, and the cached list
 * changes only through what the flow emits.
 */
package com.jalrafen.audiobible.data.tracker

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.util.DeviceUtils

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.slf4j.LoggerFactory

object TrackerManager : IManager, CoroutineScope
{
    private val log = LoggerFactory.getLogger(this::class.java)

    // Each read builds a new Job, so coroutines launched in this scope have no shared parent job
    // to cancel together.
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    override var isInitialized = false
        private set

    internal var trackers: List<Tracker>? = null

    override fun initialize()
    {
        systemInitialized = false

        if (!isInitialized)
        {
            log.info("Tracker initialized.")
            isInitialized = true

            // On TV, isInitialized is still set, so postInitialize still broadcasts and requests a
            // sync.
            if (!DeviceUtils.isTv())
            {
                TrackerDatabaseHelper.initialize()

                TrackerSyncer.initialize()

                // The collection runs on the main dispatcher, so trackers is written on the main
                // thread; the job is kept for shutdown to cancel.
                job = getTrackersFlow()
                    .cancellable()
                    .onEach {
                        trackers = it
                    }
                    .launchIn(CoroutineScope(Dispatchers.Main + Job()))
            }
        }
    }

    // Returns null until the flow first emits, and always on TV.
    fun getTrackers() = trackers

    private var systemInitialized = false

    override fun postInitialize()
    {
        systemInitialized = true

        // Does nothing unless initialize has run and shutdown has not.
        if (isInitialized)
        {
            log.info("Tracker post-initialize.")

            notifyTrackerReady()

            TrackerSyncer.synchronize(TrackerSyncer.SyncType.Normal)
        }
    }

    override fun shutdown()
    {
        if (isInitialized)
        {
            log.info("Tracker shutting down.")

            // The collection is stopped before the database helper shuts down.
            job?.cancel()
            job = null

            TrackerDatabaseHelper.shutdown()

            TrackerSyncer.shutdown()

            // Clearing the flag lets initialize run again.
            isInitialized = false
        }
    }

    override fun doUpdate()
    {

    }

    const val TRACKER_READY = "TrackerReadyNotification"

    private fun notifyTrackerReady()
    {
        val intent = Intent(TRACKER_READY)
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)
    }

    fun addTracker(tracker: Tracker)
    {
        // Adding and updating store the tracker the same way, with the same flag.
        TrackerDatabaseHelper.storeTracker(tracker, true)
    }

    fun updateTracker(tracker: Tracker)
    {
        TrackerDatabaseHelper.storeTracker(tracker, true)
    }

    fun deleteTracker(tracker: Tracker)
    {
        TrackerDatabaseHelper.markOrDeleteTracker(tracker)
    }

    // Get a flow of trackers from the database
    // By default, trackers marked 'deleted' are skipped
    fun getTrackersFlow(skipDeleted: Boolean = true): Flow<List<Tracker>>
    {
        return TrackerDatabaseHelper.getTrackers(skipDeleted)
    }

    fun getTrackerFlow(id: Long): Flow<Tracker>
    {
        return TrackerDatabaseHelper.getTracker(id)
    }

    fun reorderTrackers(trackerList: List<Tracker>)
    {
        TrackerDatabaseHelper.reorderTrackers(trackerList)
    }

    fun markChapterReadWithBible(bible: Bible?, book: Int, chapter: Int)
    {
        bible?.let {
            TrackerDatabaseHelper.markChapterReadWithBible(it, book, chapter)
        }
    }

    // Returns early when bible is null or no list is cached yet. It adds an auto-created tracker
    // only when none exists for the Bible's translation, so repeated calls for the same
    // translation add it once.
    @JvmStatic
    fun installDefaultTracker(bible: Bible?)
    {
        bible ?: return
        val trackers = trackers ?: return
        trackers.find { it.autoCreated == true && it.translation == bible.translation }
            ?: Tracker.fromBible(bible.name, true, true, bible).also {
                addTracker(it)
            }
    }

    // Position indexes are zero-based and are shifted to one-based: book 0, chapter 2 marks book
    // 1, chapter 3. The chapter is marked only when markAudioPlayed returns true.
    fun markVersePlayedWithBible(bible: Bible?, position: BiblePosition)
    {
        bible ?: return
        bible.getChapter(position)?.let {
            if (it.markAudioPlayed(position.verse, true))
            {
                val book = position.book + 1
                val chapter = position.chapter + 1
                markChapterReadWithBible(bible, book, chapter)
            }
        }
    }

    private var job: Job? = null
}
