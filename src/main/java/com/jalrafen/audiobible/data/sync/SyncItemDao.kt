package com.jalrafen.audiobible.data.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Sync records are found by item type and name. Calls block, so they run off the main thread.
 */
@Dao
interface SyncItemDao {

    @Query("SELECT * FROM sync_items WHERE item_type = :type AND name = :name LIMIT 1")
    fun fetchSyncItem(type: String, name: String): SyncItem?

    /**
     * Replaces the row with the item's ID; an ID of 0 inserts a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveSyncItem(item: SyncItem)

    @Query("SELECT * FROM sync_items WHERE item_type = :type AND requires_sync = 1")
    fun fetchRequiredSyncItemListForType(type: String): List<SyncItem>
}
