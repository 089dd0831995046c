/*
 * Treats a playlist date as the moment from which the playlist is shown, copying fields from a
 * parsed PlaylistDateTime.
 */
package com.jalrafen.audiobible.data.usercontent

import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone

class PlaylistVisibleFromDateTime : PlaylistDateTime
{
    constructor()

    fun isVisibleToUser(): Boolean
    {
        // With no parsed date the playlist stays visible; otherwise it is visible once now equals
        // or passes the instant.
        var isVisible = true

        if (hasDateTime())
        {
            val now = ZonedDateTime.now(ZoneId.of(TimeZone.getDefault().id)).toInstant()
            isVisible = now.isAfter(dateTime) || now == dateTime
        }
        return isVisible
    }

    constructor(dateTime: PlaylistDateTime) : this()
    {
        isRelativeDateTime = dateTime.isRelativeDateTime
        this.dateTime = dateTime.dateTime
        rawDateTimeString = dateTime.rawDateTimeString
    }
}
