/*
 * Turns a playlist date-time string into an Instant, keeping the adjusted string and whether it
 * was read as device-local time. A missing or unparseable string leaves dateTime null, so
 * hasDateTime reports false. Subclasses copy these three fields and compare dateTime with the
 * current instant.
 */
package com.jalrafen.audiobible.data.usercontent

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeParseException
import java.util.TimeZone

open class PlaylistDateTime
{
    var dateTime: Instant? = null
    var isRelativeDateTime: Boolean = false
    var rawDateTimeString: String? = null

    internal constructor()
    {
    }

    fun hasDateTime(): Boolean
    {
        return dateTime != null
    }

    // Relative strings are cut to 19 characters, the length of a local ISO date-time with seconds,
    // and read in the default zone. Absolute strings of exactly 19 characters get "+00:00"
    // appended, making 25 characters that parse as UTC.
    fun initialize(isRelative: Boolean, dateTimeString: String?)
    {
        var timeString = dateTimeString

        // Cleared first so that a null or failed parse never leaves an earlier instant behind;
        // isRelativeDateTime and rawDateTimeString keep old values when the string is null.
        dateTime = null
        if (timeString != null)
        {
            isRelativeDateTime = isRelative
            if (isRelative && timeString.length > 19)
            {
                timeString = timeString.substring(0, 19)
            }
            else if (!isRelative && timeString.length == 19)
            {
                timeString = java.lang.String.format("%s+00:00", timeString)
            }
            rawDateTimeString = timeString
            try
            {
                dateTime =
                    if (isRelative)
                    {
                        // A local date-time has no zone, so the device default zone is attached
                        // before converting to an instant.
                        ZonedDateTime.of(
                            LocalDateTime.parse(timeString),
                            ZoneId.of(TimeZone.getDefault().id)
                        ).toInstant()
                    }
                    else ZonedDateTime.parse(timeString).toInstant()
            }
            catch (e: DateTimeParseException)
            {
                // Ignore parsing error and just keep dateTime null.
            }
        }
    }

    // Copies all three fields, so the copy reports the same hasDateTime result.
    internal constructor(playlistDateTime: PlaylistDateTime) : this()
    {
        dateTime = playlistDateTime.dateTime
        isRelativeDateTime = playlistDateTime.isRelativeDateTime
        rawDateTimeString = playlistDateTime.rawDateTimeString
    }
}
