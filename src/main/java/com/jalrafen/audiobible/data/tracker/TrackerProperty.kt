package com.jalrafen.audiobible.data.tracker

/**
 * A string name/value pair with an ID.
 */
data class TrackerProperty(
    var ID: Long,
    var name: String,
    var value: String)
