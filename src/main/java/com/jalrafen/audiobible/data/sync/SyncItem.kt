/*
 * Room entity for one row of the sync_items table; every column except the key is nullable. An ID
 * of 0 lets Room assign a new key on insert, which createSyncItem relies on.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only the tags column is indexed, so lookups by tags can use the index.
 */
@Entity(tableName = "sync_items")
data class SyncItem (
    @PrimaryKey(autoGenerate = true)
    var ID: Long,
    @ColumnInfo(name = "data")
    var data: String?,
    @ColumnInfo(name = "has_file")
    var file: Boolean?,
    @ColumnInfo(name = "is_gone")
    var isGone: Boolean?,
    @ColumnInfo(name = "item_id")
    var itemID: String?,
    @ColumnInfo(name = "item_type")
    var itemType: String?,
    @ColumnInfo(name = "local_file_name")
    var localFilename: String?,
    @ColumnInfo(name = "name")
    var name: String?,
    @ColumnInfo(name = "requires_sync")
    var requiresSync: Boolean?,
    @ColumnInfo(name = "tags", index = true)
    var tags: String?,
    @ColumnInfo(name = "timestamp")
    var timestamp: String?
)

/**
 * A new, unsaved record (ID 0) that needs no sync yet.
 */
fun createSyncItem(type: String, name: String): SyncItem =
    SyncItem(0, null, false, false, null, type, null, name, false, null, null)
