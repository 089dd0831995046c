/*
 * Converts tracker data between the Tracker model and a flat string-keyed map for the server.
 * toServerFormat and fromServerFormat use the same keys. isActive and isDeleted are stored as
 * "active" and "deleted", and serverID is stored as "id".
 */
package com.jalrafen.audiobible.data.tracker

data class TrackerDTO(
    var name: String,
    var translation: String,
    var bookCount: Int,
    var autoCreated: Boolean,
    var completed: Boolean,
    var template: String,
    var isActive: Boolean,
    var isDeleted: Boolean,
    var serverID: String,
    var serverTimestamp: String
) {
    /**
     * The returned map always has all ten keys with non-null values, so fromServerFormat can read
     * it back.
     */
    fun toServerFormat(): Map<String, Any> {
        return mapOf(
            "id" to serverID,
            "name" to name,
            "translation" to translation,
            "bookCount" to bookCount,
            "autoCreated" to autoCreated,
            "active" to isActive,
            "deleted" to isDeleted,
            "completed" to completed,
            "timestamp" to serverTimestamp,
            "template" to template
        )
    }
    companion object {
        fun fromServerFormat(data: Map<String, Any>?): TrackerDTO? {
            if (data == null || data.isEmpty()) {
                return null
            }
            return TrackerDTO(
                data["name"] as? String ?: return null,
                data["translation"] as? String ?: return null,
                data["bookCount"] as? Int ?: return null,
                data["autoCreated"] as? Boolean ?: return null,
                data["completed"] as? Boolean ?: return null,
                data["template"] as? String ?: return null,
                data["active"] as? Boolean ?: return null,
                data["deleted"] as? Boolean ?: return null,
                data["id"] as? String ?: return null,
                data["timestamp"] as? String ?: return null
            )
        }

        fun fromTracker(tracker: Tracker): TrackerDTO {
            // Null fields on the Tracker default to false or an empty string, so the DTO never
            // needs nullable fields.
            return TrackerDTO(
                tracker.name,
                tracker.translation,
                tracker.bookCount,
                tracker.autoCreated ?: false,
                tracker.completed ?: false,
                tracker.template ?: "",
                tracker.isActive ?: false,
                tracker.isDeleted ?: false,
                tracker.serverID ?: "",
                tracker.serverTimestamp ?: ""
            )
        }
    }
}
