package com.jalrafen.audiobible.data.tracker

/**
 * Only ID and localTrackerID are non-null; every other field may be absent.
 */
data class TrackerBookInfo(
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
