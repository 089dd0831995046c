package com.jalrafen.audiobible.data.tracker

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A string name/value pair with an ID.
 */
@Entity(tableName = "tracker_properties")
data class TrackerProperty(
    @PrimaryKey(autoGenerate = true)
    var ID: Long,
    var name: String,
    var value: String)
