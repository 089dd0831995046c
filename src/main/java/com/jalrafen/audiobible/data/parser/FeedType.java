package com.jalrafen.audiobible.data.parser;

/**
 * The kind of a feed: which parser reads it and which screen shows it. A category feed lists
 * CategoryItems whose own feeds are of its item type, for example a NEWS_CATEGORY lists NEWS feeds.
 * Passed between screens as a Serializable extra.
 */
public enum FeedType {
    UNKNOWN,
    DAILY_READINGS,
    NEWS,
    MEDIA_AUDIO,
    MEDIA_VIDEO,
    SCHEDULE,
    STORE,
    NEWS_CATEGORY,
    MEDIA_AUDIO_CATEGORY,
    MEDIA_VIDEO_CATEGORY,
    MEDIA_STREAM_CATEGORY,
    SCHEDULE_CATEGORY,
    SUB_CATEGORIES;

    public boolean isCategoryType() {
        switch (this) {
            case NEWS_CATEGORY:
            case MEDIA_AUDIO_CATEGORY:
            case MEDIA_VIDEO_CATEGORY:
            case MEDIA_STREAM_CATEGORY:
            case SCHEDULE_CATEGORY:
            case SUB_CATEGORIES:
                return true;
            default:
                return false;
        }
    }

    public boolean isMediaType() {
        return this == MEDIA_AUDIO || this == MEDIA_VIDEO;
    }

    public boolean isScheduleType() {
        return this == SCHEDULE;
    }

    /**
     * The type of the feeds a category of this type lists. A list of sub-categories lists more
     * categories; any type that is not a category gives UNKNOWN.
     */
    public FeedType getCategoryItemType() {
        switch (this) {
            case NEWS_CATEGORY:
                return NEWS;
            case MEDIA_AUDIO_CATEGORY:
                return MEDIA_AUDIO;
            case MEDIA_VIDEO_CATEGORY:
            case MEDIA_STREAM_CATEGORY:
                return MEDIA_VIDEO;
            case SCHEDULE_CATEGORY:
                return SCHEDULE;
            case SUB_CATEGORIES:
                return SUB_CATEGORIES;
            default:
                return UNKNOWN;
        }
    }
}
