package com.jalrafen.audiobible.data.sync

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Name and value pairs kept in the same database as sync items.
 */
@Entity(tableName = "sync_properties")
data class SyncProperty (
    @PrimaryKey(autoGenerate = true)
    var ID: Long,
    @ColumnInfo(name = "name")
    var name: String,
    @ColumnInfo(name = "value")
    var value: String
)
