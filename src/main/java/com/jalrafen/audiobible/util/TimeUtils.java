package com.jalrafen.audiobible.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date, time of day and duration texts. Durations below zero (for example an unknown player
 * duration) are shown as zero.
 */
public class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Local date and time, e.g. "2024-03-05 14:07:09".
     */
    public static String millisToDateString(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /**
     * Local time of day in the device's short style, e.g. "2:07 PM".
     */
    public static String millisToTimeString(long millis) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(millis));
    }

    /**
     * "h:mm:ss"; with hideZeroHours, "m:ss" while the hours are 0. 3723000 gives "1:02:03";
     * 63000 gives "1:03" or "0:01:03".
     */
    public static String millisToDurationString(long millis, boolean hideZeroHours) {
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hideZeroHours && hours == 0)
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
        return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Hours and minutes, e.g. "1 h 30 min" or "45 min".
     */
    public static String millisToLongDurationString(long millis) {
        long minutes = Math.max(millis, 0) / 60000;
        long hours = minutes / 60;
        minutes %= 60;
        if (hours == 0)
            return String.format(Locale.US, "%d min", minutes);
        if (minutes == 0)
            return String.format(Locale.US, "%d h", hours);
        return String.format(Locale.US, "%d h %d min", hours, minutes);
    }
}
