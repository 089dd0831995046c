package com.jalrafen.audiobible.data.parser.item;

import android.os.Parcel;

import com.jalrafen.audiobible.data.usercontent.Playlist;

/**
 * Wraps the generated daily readings playlist. The playlist is kept in memory only; a parcelled
 * copy carries just the FeedItem fields.
 */
public class DailyReadingsItem extends FeedItem {
    private Playlist _playlist;

    public DailyReadingsItem() {

    }

    protected DailyReadingsItem(Parcel in) {
        super(in);
    }

    public Playlist getPlaylist() {
        return _playlist;
    }

    public void setPlaylist(Playlist playlist) {
        _playlist = playlist;
    }

    public static final Creator<DailyReadingsItem> CREATOR = new Creator<DailyReadingsItem>() {
        public DailyReadingsItem createFromParcel(Parcel in) {
            return new DailyReadingsItem(in);
        }

        public DailyReadingsItem[] newArray(int size) {
            return new DailyReadingsItem[size];
        }
    };
}
