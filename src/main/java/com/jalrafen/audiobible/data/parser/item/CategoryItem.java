/*
 * Holds one feed category (poster link, nested sub-categories, playlist flag and id, display flags
 * and the type of its children) and carries it across Android parcels. Parceling writes the base
 * item's bundle first and then a second bundle with this class's fields. The Parcel constructor
 * reads them back in the same order by calling super(in) before its own readBundle, so the two
 * sequences must stay aligned.
 */
package com.jalrafen.audiobible.data.parser.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.FeedType;

import java.util.ArrayList;

public class CategoryItem extends FeedItem {
    private String _posterURL;
    private ArrayList<CategoryItem>	_sub;
    private boolean	_alwaysShowTitle;
    private boolean _isPlaylist;
    private String _playlistUUID;
    private boolean _enabled;
    /**
     * Starts as UNKNOWN. This value is not put in the parcel bundle, so a copy rebuilt from a
     * parcel holds UNKNOWN again.
     */
    private FeedType _subCategoryItemsType = FeedType.UNKNOWN;

    /**
     * New items start enabled. The Parcel constructor does not run this one, so there _enabled
     * comes only from the bundle and stays false if the bundle is null.
     */
    public CategoryItem() {
        _enabled = true;
    }

    protected CategoryItem(Parcel in) {
        super(in);

        // The class's own loader is passed so the nested CategoryItem list inside the bundle can
        // be rebuilt.
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        if(bundle != null) {
            _posterURL = bundle.getString("posterURL");
            _sub = bundle.getParcelableArrayList("subs");
            _alwaysShowTitle = bundle.getBoolean("alwaysShowTitle");
            _isPlaylist = bundle.getBoolean("isPlaylist");
            _playlistUUID = bundle.getString("playlistUUID");
            _enabled = bundle.getBoolean("enabled");
        }
    }

    public String getPosterURL() {
        return _posterURL;
    }

    public void setPosterURL(String posterURL) {
        this._posterURL = posterURL;
    }

    public ArrayList<CategoryItem> getSubCategories() {
        return _sub;
    }

    public void setSubCategories(ArrayList<CategoryItem> subCategories) {
        this._sub = subCategories;
    }

    public boolean getAlwaysShowTitle() {
        return _alwaysShowTitle;
    }

    public boolean getIsPlaylist() {
        return _isPlaylist;
    }

    public void setIsPlaylist(boolean isPlaylist) {
        _isPlaylist = isPlaylist;
    }

    public String getPlaylistUUID() {
        return _playlistUUID;
    }

    public void setPlaylistUUID(String playlistUUID) {
        _playlistUUID = playlistUUID;
    }

    public void setAlwaysShowTitle(boolean alwaysShowTitle) {
        _alwaysShowTitle = alwaysShowTitle;
    }

    public boolean getEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public FeedType getSubCategoryItemsType() {
        return _subCategoryItemsType;
    }

    public void setSubCategoryItemsType(FeedType subCategoryItemsType) {
        _subCategoryItemsType = subCategoryItemsType;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        Bundle bundle = new Bundle();

        if(_posterURL != null)
            bundle.putString("posterURL", _posterURL);

        // A null or empty list is not written, so either one reads back as null rather than an
        // empty list; check getSubCategories() for null before iterating.
        if(_sub != null && _sub.size() > 0)
            bundle.putParcelableArrayList("subs", _sub);

        bundle.putBoolean("alwaysShowTitle", _alwaysShowTitle);

        bundle.putBoolean("isPlaylist", _isPlaylist);
        // A null or empty id is skipped and reads back as null.
        if (!TextUtils.isEmpty(_playlistUUID))
            bundle.putString("playlistUUID", _playlistUUID);

        bundle.putBoolean("isPlaylist", _isPlaylist);
        bundle.putBoolean("enabled", _enabled);

        out.writeBundle(bundle);
    }

    /**
     * static CREATOR object must be included to implement the Parcelable interface
     */
    public static final Parcelable.Creator<CategoryItem> CREATOR = new Parcelable.Creator<CategoryItem>() {
        public CategoryItem createFromParcel(Parcel in) {
            return new CategoryItem(in);
        }

        public CategoryItem[] newArray(int size) {
            return new CategoryItem[size];
        }
    };
}
