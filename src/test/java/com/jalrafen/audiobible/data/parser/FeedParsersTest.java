/*
 * Drives each feed parser that ParserFactory builds against feeds fetched over the app's network,
 * and checks the typed items it delivers. Before each test, startApp starts the app. parse then
 * attaches a Deliveries listener and pumps the app with AppStart.runUntil until enough deliveries
 * or an error have arrived, failing after 15 seconds. Deliveries records every completion in
 * order, so a test can tell a cached delivery from a network one by its index. The second audio
 * parse expects a cached copy first only because the same URL was parsed earlier in that test.
 */
package com.jalrafen.audiobible.data.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.DailyReadingsItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The feed parsers against the feeds of the server replacement, through the app's network. */
@RunWith(AppTestRunner.class)
public class FeedParsersTest
{
    /**
     * Both the requested feed addresses and the expected item URLs are built from this base, so
     * changing it changes both sides of every URL comparison.
     */
    private static final String FEEDS = "https://feeds.example";

    /** Each delivery of one parse: the items (null for an error) and whether they came from the cache. */
    private static class Deliveries implements Parser.ParserListener
    {
        /**
         * These two lists grow together, one entry each per onCompletion call, so the same index
         * in both describes the same delivery.
         */
        final List<ArrayList<FeedItem>> items = new ArrayList<>();
        final List<Boolean> fromCache = new ArrayList<>();
        /**
         * Only the latest error message is kept, and an error adds nothing to items; this is how
         * the missing-feed check sees an empty list.
         */
        String error;

        @Override
        public void onCompletion(Parser parser, ArrayList<FeedItem> feedItems, boolean cached)
        {
            items.add(feedItems);
            fromCache.add(cached);
        }

        @Override
        public void onError(Parser parser, String message)
        {
            error = message;
        }

        /**
         * Throws IndexOutOfBoundsException when nothing was delivered, for example when the wait
         * in parse ended because of an error.
         */
        ArrayList<FeedItem> last()
        {
            return items.get(items.size() - 1);
        }
    }

    /**
     * Runs before every test, so each parse goes through a started app.
     */
    @Before
    public void startApp()
    {
        AppStart.start(60000);
    }

    /**
     * The deliveries argument is a minimum count. The wait ends as soon as items.size() reaches it
     * or any error is set, so with 1 a feed that delivers a cached copy and then a network copy
     * returns after the cached one.
     */
    private static Deliveries parse(FeedType type, String url, int deliveries)
    {
        Deliveries result = new Deliveries();
        ParserFactory.create(type).parse(url, result);
        // assertTrue fails the test if neither condition holds within 15000 ms.
        assertTrue(AppStart.runUntil(() -> result.items.size() >= deliveries || result.error != null, 15000));
        return result;
    }

    /**
     * Names are kept in delivery order, which is what the order assertions compare.
     */
    private static List<String> names(List<FeedItem> items)
    {
        List<String> names = new ArrayList<>();
        for (FeedItem item : items)
            names.add(item.getName());
        return names;
    }

    @Test
    public void mediaFeedsGiveTypedItemsNewestFirstAndComeFromTheCacheNextTime()
    {
        // This is the first parse of this URL in the test, and exactly one delivery, not from the
        // cache, is expected.
        Deliveries audio = parse(FeedType.MEDIA_AUDIO, FEEDS + "/feeds/audio.xml", 1);
        assertEquals(List.of(false), audio.fromCache);
        // The expected list order is the one the test name calls newest first.
        assertEquals(List.of("Psalm 23: The Lord Is My Shepherd", "Psalm 121: Help From the Hills", "Psalm 1: Two Ways"), names(audio.last()));
        MediaItem first = (MediaItem) audio.last().get(0);
        assertEquals(MediaItem.MediaType.AUDIO, first.getType());
        assertEquals(FEEDS + "/mediaserver/audio/feeds/psalm-23.mp3", first.getURL());
        assertEquals(FEEDS + "/images/psalm-23.png", first.getImageURL());
        assertEquals("A short talk on Psalm 23.", first.getSummary());

        // the second time the stored copy comes first, then the network
        Deliveries again = parse(FeedType.MEDIA_AUDIO, FEEDS + "/feeds/audio.xml", 2);
        assertEquals(List.of(true, false), again.fromCache);
        // The cached copy must list the same names as the earlier network parse.
        assertEquals(names(audio.last()), names(again.items.get(0)));

        // The cast throws ClassCastException if the video parser yields anything other than
        // MediaItem.
        MediaItem video = (MediaItem) parse(FeedType.MEDIA_VIDEO, FEEDS + "/feeds/video.xml", 1).last().get(0);
        assertEquals("In the Beginning", video.getName());
        assertEquals(MediaItem.MediaType.VIDEO, video.getType());
        assertEquals(FEEDS + "/feeds/video/creation.m3u8", video.getURL());
        assertEquals(FEEDS + "/feeds/video/creation.vtt", video.getSubtitleFileUrl());
    }

    @Test
    public void categoryAndNewsFeeds()
    {
        // Category items are expected in exactly this order.
        List<FeedItem> categories = parse(FeedType.SUB_CATEGORIES, FEEDS + "/feeds/category.xml", 1).last();
        assertEquals(List.of("Psalms", "Bible Videos", "News", "Gospel of John in 21 Days"), names(categories));
        CategoryItem psalms = (CategoryItem) categories.get(0);
        assertTrue(psalms.getAlwaysShowTitle());
        assertEquals(FeedType.MEDIA_AUDIO_CATEGORY, psalms.getSubCategoryItemsType());
        assertEquals(FEEDS + "/feeds/audio-categories.xml", psalms.getURL());
        // The third entry, News, opens a NEWS_CATEGORY sub-feed instead of a media one.
        assertEquals(FeedType.NEWS_CATEGORY, ((CategoryItem) categories.get(2)).getSubCategoryItemsType());
        // The fourth entry is a playlist category: it carries a playlist UUID and has UNKNOWN as
        // its sub-category type. ContentSyncTest uses the same UUID as JOHN_PLAN.
        CategoryItem plan = (CategoryItem) categories.get(3);
        assertTrue(plan.getIsPlaylist());
        assertEquals("7E0C6A52-5B0B-4F4A-9F53-2C4C3E5B1A11", plan.getPlaylistUUID());
        assertEquals(FeedType.UNKNOWN, plan.getSubCategoryItemsType());

        // a JSON news feed
        List<FeedItem> news = parse(FeedType.NEWS, FEEDS + "/feeds/news.json", 1).last();
        assertEquals(List.of("New Bible translation available", "Reading plans for summer"), names(news));
        NewsItem item = (NewsItem) news.get(0);
        assertEquals(FEEDS + "/pages/news-translation.html", item.getURL());
        assertEquals(FEEDS + "/images/news-translation.png", item.getImageURL());
        // Only the presence of a publication date is checked, not its value.
        assertNotNull(item.getPubDate());

        // an RSS feed read as news falls back from JSON to XML
        List<FeedItem> rss = parse(FeedType.NEWS, FEEDS + "/feeds/audio.xml", 1).last();
        assertEquals("Psalm 23: The Lord Is My Shepherd", rss.get(0).getName());
        // The items come out as NewsItem even though the document is the audio RSS feed.
        assertTrue(rss.get(0) instanceof NewsItem);

        // a feed that is not there reaches the listener as an error
        Deliveries missing = parse(FeedType.MEDIA_AUDIO, FEEDS + "/feeds/missing.xml", 1);
        // The message is compared literally, so any change to the parser's error text breaks this
        // check.
        assertEquals("Failed read data.", missing.error);
        // No completion is delivered alongside the error.
        assertTrue(missing.items.isEmpty());
    }

    @Test
    public void aJsonNewsFeedWithMarkupInItsDescriptionsIsParsed()
    {
        // Descriptions in this feed carry markup. Only the item count, name and URL are checked,
        // so the test mainly shows that the parse succeeds.
        List<FeedItem> news = parse(FeedType.NEWS, FEEDS + "/feeds/news-markup.json", 1).last();
        assertEquals(List.of("Summer reading club"), names(news));
        assertEquals(FEEDS + "/pages/news-plans.html", ((NewsItem) news.get(0)).getURL());
    }

    @Test
    public void dailyReadingsBecomeAHiddenPlaylistOfFourteenDays()
    {
        // No feed address is given for daily readings; the test relies only on the parser
        // producing a DailyReadingsItem first.
        List<FeedItem> items = parse(FeedType.DAILY_READINGS, "", 1).last();
        Playlist readings = ((DailyReadingsItem) items.get(0)).getPlaylist();
        assertEquals(14, readings.getSectionCount());
        assertTrue(readings.isHidden());

        // The readings playlist is also stored in UserContentManager under a fixed id, so it can
        // be fetched later without the parser.
        Playlist stored = UserContentManager.manager().getPlaylist("F6C707DF-8E05-4C7E-A391-05D3702C896E");
        assertNotNull(stored);
        assertEquals(14, stored.getSectionCount());

        // each day: its date and feast, and one entry per reading
        String title = readings.getSection(0).getName();
        // The section title must contain a four-digit year followed by a newline and then either
        // Weekday or Sunday. Any text may come before the year.
        assertTrue(title, title.matches(".+ \\d{4}\\n(Weekday|Sunday)"));
        List<String> texts = new ArrayList<>();
        for (PlaylistSectionEntry entry : readings.getSection(0).getEntries())
            texts.add(entry.getText());
        assertFalse(texts.isEmpty());
        // Each reading must be a book name made of the digits 1 to 3, letters and spaces, then a
        // chapter number, then optionally a colon with verse numbers, commas, spaces and hyphens.
        // "1 John 2:3-5" and "Genesis 1" both match.
        assertTrue(texts.toString(), texts.stream().allMatch(t -> t.matches("[1-3A-Za-z ]+ \\d+(:[\\d, -]+)?")));
    }

    @Test
    public void scheduleItemsAreLocalDaysWithStartAndEndTimes()
    {
        List<FeedItem> items = parse(FeedType.SCHEDULE, FEEDS + "/live/channels/main/schedule.json", 1).last();
        // Exactly 28 items are expected, but only the first two are inspected.
        assertEquals(28, items.size());
        ScheduleItem morning = (ScheduleItem) items.get(0);
        assertEquals("Morning Psalms", morning.getName());
        assertEquals("Songs of Trust", morning.getEpisodeName());
        assertTrue(morning.getHasCaptions());
        assertFalse(morning.getIsFirstRun());
        // Length is in milliseconds: 30 × 60 × 1000 = 1,800,000.
        assertEquals(30 * 60 * 1000L, morning.getLength());

        // Builds midnight today in the default time zone, so the first item's broadcast date must
        // be the local start of today.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        assertEquals(midnight.getTimeInMillis(), morning.getBroadcastDate());
        // Start time is an offset from that midnight: 6 × 60 × 60 × 1000 = 21,600,000 ms, which is
        // 06:00 local time.
        assertEquals(6 * 60 * 60 * 1000L, morning.getStartTime());

        ScheduleItem hour = (ScheduleItem) items.get(1);
        assertTrue(hour.getIsFirstRun());
        // The second item runs for one hour, 3,600,000 ms, and is a first run, unlike the first
        // item.
        assertEquals(60 * 60 * 1000L, hour.getLength());
    }
}
