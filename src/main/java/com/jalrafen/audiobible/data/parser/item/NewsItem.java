package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;

/**
 * A news entry: an article opened as a web page, or a video news item played like any MediaItem.
 */
public class NewsItem extends MediaItem {

    public NewsItem() {

    }

    protected NewsItem(Parcel in) {
        super(in);
    }

    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };
}
