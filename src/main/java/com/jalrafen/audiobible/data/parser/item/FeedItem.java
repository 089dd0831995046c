/*
 * Base for parsed feed entries: it holds a name, link, date, summary, image links and a TV tag,
 * and implements the shared part of Parcelable. writeToParcel packs the name, URL, image URL,
 * summary and date into one bundle, and the Parcel constructor unpacks the same keys. Subclasses
 * write their own bundle after this one and read it after calling super(in).
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

public abstract class FeedItem implements Parcelable {
    private String  _name;
    private String  _url;
    private Date    _pubDate;
    private String  _summary;
    private String  _imageURL;
    /**
     * The light and dark image URLs and the TV tag are filled only through setters and are not
     * part of the bundle, so after a parcel round trip they are null.
     */
    private String  _lightImageURL;
    private String  _darkImageURL;
    private String  _tvTag;

    protected FeedItem() {

    }

    protected FeedItem(Parcel in) {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        if(bundle != null) {
            _name = bundle.getString("name");
            _url = bundle.getString("url");
            _imageURL = bundle.getString("imageURL");
            _summary = bundle.getString("summary");
            _pubDate = (Date)bundle.getSerializable("pubDate");
        }
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getURL() {
        return _url;
    }

    public void setURL(String url) {
        this._url = url;
    }

    public void setPubDate(Date date) {
        _pubDate = date;
    }

    public Date getPubDate() {
        return _pubDate;
    }

    public void setSummary(String summary) {
        _summary = summary;
    }

    public String getSummary() {
        return _summary;
    }

    public void setImageURL(String imageURL) {
        _imageURL = imageURL;
    }

    public String getImageURL() { return _imageURL; }

    public void setLightImageURL(String imageURL) {
        _lightImageURL = imageURL;
    }

    public String getLightImageURL() { return _lightImageURL; }

    public void setDarkImageURL(String imageURL) {
        _darkImageURL = imageURL;
    }

    public String getDarkImageURL() { return _darkImageURL; }

    public void setTvTag(String tvTag) {
        _tvTag = tvTag;
    }

    public String getTvTag() {
        return _tvTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        // Strings are written only when non-empty, so an empty string reads back as null: a name
        // of "" makes getName() return null on the rebuilt item.
        if(!TextUtils.isEmpty(_name))
            bundle.putString("name", _name);

        if(!TextUtils.isEmpty(_url))
            bundle.putString("url", _url);

        if(!TextUtils.isEmpty(_imageURL))
            bundle.putString("imageURL", _imageURL);

        if(!TextUtils.isEmpty(_summary))
            bundle.putString("summary", _summary);

		// The date is stored as a Serializable and cast back to Date on read.
		if(_pubDate != null)
			bundle.putSerializable("pubDate", _pubDate);

        out.writeBundle(bundle);
    }
}
