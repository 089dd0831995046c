/*
 * Room entity for one book's progress row in tracker_books, linked to its tracker through
 * localTrackerID.
 */
package com.jalrafen.audiobible.data.tracker

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tracker_books")
data class TrackerBookInfo(
    @PrimaryKey(autoGenerate = true)
    var ID: Long,
    var localTrackerID:Long,
    var completed: Boolean?,
    var book: Int?,
    var chapterCount: Int?,
    var chapterFlags: String?,
    var serverID: String?,
    var requiresSync: Boolean?,
    var timestamp: String?,
)
