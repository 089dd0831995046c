/*
 * Keeps sync settings as named string values. Each write tries an update first and falls back to
 * an insert, all in one transaction, so a name keeps a single row.
 */
package com.jalrafen.audiobible.data.sync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

/**
 * Name and value pairs; one row per name.
 */
@Dao
abstract class SyncPropertyDao {

    @Query("SELECT * FROM sync_properties WHERE name = :name LIMIT 1")
    abstract fun getProperty(name: String): SyncProperty?

    @Query("UPDATE sync_properties SET value = :value WHERE name = :name")
    protected abstract fun updateProperty(name: String, value: String): Int

    @Insert
    protected abstract fun insertProperty(property: SyncProperty)

    @Transaction
    open fun setProperty(name: String, value: String) {
        // Zero updated rows means the name has no row yet.
        if (updateProperty(name, value) == 0)
            insertProperty(SyncProperty(0, name, value))
    }
}
