/*
 * Adds a media type and three URLs to FeedItem and carries them through a Parcel as one Bundle
 * written after the FeedItem fields. The Parcel constructor reads them back in that same order,
 * and NewsItem builds on this constructor, so its parcels use the same layout. Type and URLs are
 * read and set through plain getters and setters.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A playable feed entry. Its bundle follows the FeedItem bundle in the parcel, so reads must keep
 * that order.
 */
public class MediaItem extends FeedItem implements Parcelable {
    public enum MediaType {
        UNKNOWN,
        AUDIO,
        VIDEO
    }

    private MediaType _type = MediaType.UNKNOWN;
    private String _prerollURL;
    private String _subtitleFileUrl;
    private String _videoPlaceholderImageURL;

    public MediaItem() {

    }

    protected MediaItem(Parcel in) {
        super(in);

        // The FeedItem fields have already been read by super, so the next value in the parcel is
        // this bundle.
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        if (bundle != null) {
            String type = bundle.getString("type");
            // The type travels as its enum name, so valueOf restores it; a missing key, or no
            // bundle at all, leaves UNKNOWN.
            _type = type != null ? MediaType.valueOf(type) : MediaType.UNKNOWN;
            _prerollURL = bundle.getString("prerollURL");
            _subtitleFileUrl = bundle.getString("subtitleFileUrl");
            _videoPlaceholderImageURL = bundle.getString("videoPlaceholderImageURL");
        }
    }

    public MediaType getType() {
        return _type;
    }

    public void setType(MediaType type) {
        _type = type;
    }

    public String getPrerollURL() {
        return _prerollURL;
    }

    public void setPrerollURL(String prerollURL) {
        _prerollURL = prerollURL;
    }

    public String getSubtitleFileUrl() {
        return _subtitleFileUrl;
    }

    public void setSubtitleFileUrl(String subtitleFileUrl) {
        _subtitleFileUrl = subtitleFileUrl;
    }

    public String getVideoPlaceholderImageURL() {
        return _videoPlaceholderImageURL;
    }

    public void setVideoPlaceholderImageURL(String url) {
        _videoPlaceholderImageURL = url;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        Bundle bundle = new Bundle();
        // A null type is not written, so it comes back as UNKNOWN.
        if (_type != null)
            bundle.putString("type", _type.name());

        // Empty URLs are not written, so an empty string comes back as null.
        if (!TextUtils.isEmpty(_prerollURL))
            bundle.putString("prerollURL", _prerollURL);

        if (!TextUtils.isEmpty(_subtitleFileUrl))
            bundle.putString("subtitleFileUrl", _subtitleFileUrl);

        if (!TextUtils.isEmpty(_videoPlaceholderImageURL))
            bundle.putString("videoPlaceholderImageURL", _videoPlaceholderImageURL);

        // Written after super's fields, matching the order the Parcel constructor reads them.
        out.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
