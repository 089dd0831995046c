package com.jalrafen.audiobible.data.tracker

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One tracker row. isGone marks a tracker deleted here that the server still has to learn about.
 */
@Entity(tableName = "trackers")
data class TrackerInfo(
    @PrimaryKey(autoGenerate = true)
    var ID: Long,
    var name: String?,
    var translation: String?,
    var bookCount: Int?,
    var autoCreated: Boolean?,
    var isActive: Boolean?,
    var completed: Boolean?,
    var template: String?,
    var requiresSync: Boolean?,
    var serverID: String?,
    var timestamp: String?,
    var isGone: Boolean?,
    var position: Int?,
)
