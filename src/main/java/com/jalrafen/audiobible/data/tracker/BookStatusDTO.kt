/*
 * Converts a book's tracker status between the local TrackerBookStatus, this flat DTO and the map
 * exchanged with the server. Outgoing data goes through fromTrackerBookStatus, then
 * toServerFormat. Incoming maps go through fromServerFormat, which reads the same keys
 * toServerFormat writes.
 */
package com.jalrafen.audiobible.data.tracker

/**
 * Tracker Book Status structure for synchronization.
 */
data class BookStatusDTO(
    var bookNumber: Int,
    var chapterCount: Int,
    var chapterFlags: String,
    var completed: Boolean,
    var trackerId: String,
    var timestamp: String
) {
    companion object {
        /**
         * Each value is cast with as?, so a missing key or a value of another boxed type (such as
         * a Long where an Int is expected) becomes null. Any null makes the whole result null.
         */
        fun fromServerFormat(data: Map<String, Any>): BookStatusDTO? {
            val trackerID = data["trackerID"] as? String
            val chapterFlags = data["chapterFlags"] as? String
            val bookNumber = data["bookNumber"] as? Int
            val chapterCount = data["chapterCount"] as? Int
            val completed = data["completed"] as? Boolean
            val timestamp = data["timestamp"] as? String
            
            return if (trackerID != null && chapterFlags != null && 
                      bookNumber != null && chapterCount != null && 
                      completed != null && timestamp != null) {
                BookStatusDTO(
                    bookNumber = bookNumber,
                    chapterCount = chapterCount,
                    chapterFlags = chapterFlags,
                    completed = completed,
                    trackerId = trackerID,
                    timestamp = timestamp
                )
            } else null
        }
        
        fun fromTrackerBookStatus(book: TrackerBookStatus): BookStatusDTO? {
            // Yields null when the book has no chapter flags or no non-empty server ID.
            if (book.chapterFlags.isEmpty()) return null
            val trackerServerID = book.trackerServerID
            if (trackerServerID == null || trackerServerID.isEmpty()) return null
            
            // The flags are concatenated with no separator, and a null trackerTimestamp becomes an
            // empty string.
            return BookStatusDTO(
                bookNumber = book.bookNumber,
                chapterCount = book.chapterCount,
                chapterFlags = book.chapterFlags.joinToString(""),
                completed = book.completed,
                trackerId = book.trackerServerID ?: "",
                timestamp = book.trackerTimestamp ?: ""
            )
        }
    }

    fun toServerFormat(): Map<String, Any> {
        return mapOf(
            "trackerID" to trackerId,
            "bookNumber" to bookNumber,
            "chapterCount" to chapterCount,
            "chapterFlags" to chapterFlags,
            "completed" to completed,
            "timestamp" to timestamp
        )
    }
}
