/*
 * Reads a JSON array of broadcast entries into ScheduleItem objects. parse rewrites the feed URL
 * through convertToApiURL before the base class fetches it, and loadItems(URL, boolean) maps each
 * array element through loadItem. Each item stores its broadcast day as local midnight in
 * milliseconds, plus start and end times as millisecond offsets from that midnight. These come
 * from timestamps that getCalendar shifts into the default time zone. isBeforeToday and
 * isAfterLastDay compare those values with the current day and MAX_DAYS_AHEAD.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

public class ScheduleFeedParser extends Parser {

    /**
     * Number of days after today that isAfterLastDay still accepts. With today as day D,
     * broadcasts through D+6 pass and D+7 onward count as after the last day.
     */
    private final static int MAX_DAYS_AHEAD = 6;

    private final Logger _logger = LoggerFactory.getLogger(ScheduleFeedParser.class);

    public ScheduleFeedParser() {
    }

    @Override
    public synchronized void parse(String feedURL, ParserListener listener) {
        // The base class also keys the cache file on this converted URL, since it caches under the
        // URL it is given.
        super.parse(convertToApiURL(feedURL), listener);
    }

    @Override
    protected ArrayList<FeedItem> loadItems(URL url, boolean cache) throws IOException, JSONException {
        if (!isCanceled()) {
            //Load the JSON data.
            String data = getData(url);

            //Parse the JSON.
            JSONArray json = new JSONArray(data);

            //Load the schedule items.
            ArrayList<FeedItem> items = new ArrayList<>();
            for (int i = 0; i < json.length(); i++)
                items.add(loadItem(json.getJSONObject(i)));

            // Cached only when every element has parsed and the parse has not been canceled.
            if (cache && !isCanceled())
                cacheFeed(data, url.toString());

            return items;
        }

        return null;
    }

    @Override
    protected ArrayList<FeedItem> loadItems(XmlPullParser parser) {
        return null;
    }

    private ScheduleItem loadItem(JSONObject json) {
        ScheduleItem item = new ScheduleItem();

        // optString and optBoolean give "" and false for absent keys.
        item.setName(json.optString("program_name"));
        item.setEpisodeName(json.optString("episode_name"));
        item.setShowSummary(json.optString("program_synopsis"));
        item.setEpisodeSummary(json.optString("episode_synopsis"));
        item.setIsFirstRun(json.optBoolean("is_premiere"));
        item.setHasCaptions(json.optBoolean("caption"));

        String start = json.optString("start_date");
        String end = json.optString("end_date");
        // Without both timestamps, the item keeps only its text and flags, and its broadcast date
        // and times are left unset.
        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end))
            return item;

        try {
            Calendar first = getCalendar(start);
            Calendar second = getCalendar(end);

            //Determine the broadcast date.
            Calendar broadcastDate = (Calendar)first.clone();
            resetToMidnight(broadcastDate);
            item.setBroadcastDate(broadcastDate.getTimeInMillis());

            //Determine the start and end time.
            long startTime = 0;
            // Seconds are dropped; only the hour and minute go into the millisecond offsets.
            startTime += (long)first.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
            startTime += (long)first.get(Calendar.MINUTE) * 60 * 1000;
            long endTime = 0;
            endTime += (long)second.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
            endTime += (long)second.get(Calendar.MINUTE) * 60 * 1000;
            // A show that crosses midnight ends past 24 hours. For example, a start of 23:30 gives
            // 84,600,000 and an end of 00:30 gives 1,800,000, which becomes 88,200,000.
            if (endTime < startTime)
                endTime += 24 * 60 * 60 * 1000;
            item.setStartTime(startTime);
            item.setEndTime(endTime);
        }
        catch (Exception e) {
            _logger.error("Failed to parse broadcastDate ('" + item.getBroadcastDate() + "')", e);
        }

        return item;
    }

    private Calendar getCalender() {
        return Calendar.getInstance();
    }

    private Calendar getCalendar(String date) throws ParseException {
        //Parse the date string from the API into a Date.
        Date parsedDate = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'", Locale.US).parse(date);

        //Set the calendar date.
        Calendar calendar = getCalender();
        if (parsedDate != null)
            calendar.setTime(parsedDate);
        else
            _logger.warn("Could not parse date: " + date);

        //Add the offset from GMT to its hour.
        TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getRawOffset();
        // Daylight time is judged at the parsed instant, so entries on either side of a switch get
        // different offsets.
        if (timeZone.useDaylightTime() && timeZone.inDaylightTime(parsedDate))
            offset += timeZone.getDSTSavings();
        // Shifting by the zone offset gives the calendar the local wall time of the UTC instant.
        // In a zone five hours behind with no daylight time, 18:00Z becomes 13:00.
        calendar.add(Calendar.HOUR_OF_DAY, offset / (60 * 60 * 1000));

        return calendar;
    }

    private boolean isBeforeToday(ScheduleItem item) {
        //Determine if the item ended before today.
        Calendar today = getCalender();
        resetToMidnight(today);
        Calendar after = getCalender();
        // Adds the end offset to the broadcast midnight, so a show ending after midnight reaches
        // into the next day.
        after.setTimeInMillis(item.getBroadcastDate() + item.getEndTime());
        // True only when the show ended before today's local midnight.
        return !after.equals(today) && after.before(today);
    }

    private boolean isAfterLastDay(ScheduleItem item) {
        Calendar lastDay = getCalender();
        lastDay.add(Calendar.DAY_OF_YEAR, MAX_DAYS_AHEAD);
        // Both sides are set to midnight, so only the day decides and the time of day does not.
        resetToMidnight(lastDay);

        Calendar day = getCalender();
        day.setTimeInMillis(item.getBroadcastDate());
        resetToMidnight(day);

        return day.after(lastDay);
    }

    private void resetToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private String convertToApiURL(String feedURL) {
        //If the schedule URL is to the legacy service, convert it to its replacement.
        String schedURL = feedURL.replace("http://", "https://");
        // The prefix checks are case-insensitive and run on the https form. For the first prefix,
        // the text after the first 50 characters is appended to the replacement API base; URLs
        // with the second prefix pass through unchanged. For either, ".xml" becomes ".json", and
        // any other URL comes back with only its scheme rewritten.
        String apiURL = schedURL.toLowerCase().startsWith("https://www.ewtn.com/se/ts/datservice.svc/schedule") ?
                "https://www.ewtn.com/api/tv-schedule" + schedURL.substring(50) :
                schedURL.toLowerCase().startsWith("https://www.ewtn.com/live/ewtnplayer/scheds") ? schedURL : null;
        return ((apiURL != null) ? apiURL.replace(".xml", ".json") : schedURL);
    }
}
