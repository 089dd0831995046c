/*
 * Room queries for trackers, their per-book statuses and named tracker properties. The Flow
 * queries emit again whenever their table changes. The plain list queries block and must run off
 * the main thread. TrackerDatabaseHelper combines the two list flows into Tracker objects, and
 * TrackerSyncer uses the blocking calls.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import kotlinx.coroutines.flow.Flow

@Dao
interface TrackerInfoDao {

    /**
     * Ties on position fall back to ID, so trackers with equal positions keep a stable order.
     */
    @Query("SELECT * FROM trackers ORDER BY position, ID")
    fun getTrackersFlow(): Flow<List<TrackerInfo>>

    @Query("SELECT * FROM trackers WHERE ID = :id")
    fun getTrackerFlow(id: Long): Flow<TrackerInfo?>

    @Query("SELECT * FROM trackers ORDER BY position, ID")
    fun getTrackers(): List<TrackerInfo>

    /**
     * Finds the local copy of a tracker by the item ID the sync service gave it; returns null when
     * no row carries that server ID.
     */
    @Query("SELECT * FROM trackers WHERE serverID = :serverID LIMIT 1")
    fun getTrackerByServerID(serverID: String): TrackerInfo?

    /**
     * Returns the row ID; an ID of 0 inserts a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveTracker(tracker: TrackerInfo): Long

    @Query("UPDATE trackers SET position = :position WHERE ID = :id")
    fun setPosition(id: Long, position: Int)

    @Delete
    fun deleteTracker(tracker: TrackerInfo)
}

@Dao
interface TrackerBookInfoDao {

    @Query("SELECT * FROM tracker_books ORDER BY localTrackerID, book")
    fun getBooksFlow(): Flow<List<TrackerBookInfo>>

    @Query("SELECT * FROM tracker_books WHERE localTrackerID = :trackerID ORDER BY book")
    fun getBooksFlow(trackerID: Long): Flow<List<TrackerBookInfo>>

    @Query("SELECT * FROM tracker_books WHERE localTrackerID = :trackerID ORDER BY book")
    fun getBooks(trackerID: Long): List<TrackerBookInfo>

    /**
     * Returns the rows flagged for upload across all trackers; pushBooks walks this list.
     */
    @Query("SELECT * FROM tracker_books WHERE requiresSync = 1")
    fun getBooksRequiringSync(): List<TrackerBookInfo>

    /**
     * REPLACE with an existing ID overwrites that row. An ID of 0 lets Room generate a new one,
     * which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveBook(book: TrackerBookInfo): Long

    @Query("DELETE FROM tracker_books WHERE localTrackerID = :trackerID")
    fun deleteBooks(trackerID: Long)
}

/**
 * Name and value pairs; one row per name.
 */
@Dao
abstract class TrackerPropertyDao {

    @Query("SELECT value FROM tracker_properties WHERE name = :name LIMIT 1")
    abstract fun getProperty(name: String): String?

    @Query("UPDATE tracker_properties SET value = :value WHERE name = :name")
    protected abstract fun updateProperty(name: String, value: String): Int

    @Insert
    protected abstract fun insertProperty(property: TrackerProperty)

    @Transaction
    open fun setProperty(name: String, value: String) {
        // If no row had the name, the update touched nothing and a new row is inserted; the
        // transaction keeps the check and the insert together.
        if (updateProperty(name, value) == 0)
            insertProperty(TrackerProperty(0, name, value))
    }
}
