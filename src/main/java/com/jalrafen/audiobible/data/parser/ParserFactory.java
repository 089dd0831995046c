package com.jalrafen.audiobible.data.parser;

import com.jalrafen.audiobible.data.parser.item.MediaItem;

/**
 * Creates the parser that reads a feed of the given type. UNKNOWN and STORE have no feed to parse
 * and give null.
 */
public class ParserFactory {

    private ParserFactory() {
    }

    public static Parser create(FeedType type) {
        if (type == null)
            return null;

        if (type.isCategoryType())
            return new CategoryFeedParser();

        switch (type) {
            case DAILY_READINGS:
                return new DailyReadingsFeedParser();
            case NEWS:
                return new NewsFeedParser();
            case SCHEDULE:
                return new ScheduleFeedParser();
            case MEDIA_AUDIO: {
                MediaFeedParser parser = new MediaFeedParser();
                parser.setDefaultType(MediaItem.MediaType.AUDIO);
                return parser;
            }
            case MEDIA_VIDEO: {
                MediaFeedParser parser = new MediaFeedParser();
                parser.setDefaultType(MediaItem.MediaType.VIDEO);
                return parser;
            }
            default:
                return null;
        }
    }
}
