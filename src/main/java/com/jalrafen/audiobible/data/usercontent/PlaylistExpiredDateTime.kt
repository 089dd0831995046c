/*
 * Treats a playlist date as an expiry moment, copying fields from a parsed PlaylistDateTime.
 */
package com.jalrafen.audiobible.data.usercontent

import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone

class PlaylistExpiredDateTime : PlaylistDateTime
{
    constructor()

    fun isExpired(): Boolean
    {
        var isExpired = false

        if (hasDateTime())
        {
            val now = ZonedDateTime.now(ZoneId.of(TimeZone.getDefault().id)).toInstant()
            // Reaching the instant exactly already counts as expired; with no date, isExpired
            // stays false.
            isExpired = now.isAfter(dateTime) || now == dateTime
        }
        return isExpired
    }

    constructor(dateTime: PlaylistDateTime) : this()
    {
        isRelativeDateTime = dateTime.isRelativeDateTime
        this.dateTime = dateTime.dateTime
        rawDateTimeString = dateTime.rawDateTimeString
    }
}
