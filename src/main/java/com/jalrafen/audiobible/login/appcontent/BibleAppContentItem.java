/*
 * Describes a Bible content item that is parsed from JSON by the AppContentItem base and passed
 * between Android components as a Parcelable. initFromJSON adds to the base parsing by taking the
 * translation from a lone category and turning the base version string into an int. The parcel
 * constructor and writeToParcel must read and write the same fields in the same order, and CREATOR
 * rebuilds items through that constructor.
 */
package com.jalrafen.audiobible.login.appcontent;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

public class BibleAppContentItem extends AppContentItem implements Parcelable
{
    public static final String BIBLE_CONTENT_TYPE = "application/fs.bible";

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; the license flag travels as an
     * int, nonzero meaning true.
     */
    protected BibleAppContentItem( Parcel in ) {
        _id = in.readString();
        _name = in.readString();
        _translation = in.readString();
        _language = in.readString();
        _versionNumber = in.readInt();
        _description = in.readString();
        _copyright = in.readString();
        _large_image_url = in.readString();
        _banner_url = in.readString();
        _requiresLicense = in.readInt() != 0;
        // readStringList fills the list passed in rather than returning one, so _licenseIds must
        // already be a non-null list at this point.
        in.readStringList(_licenseIds);
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        dest.writeString(_id);
        dest.writeString(_name);
        dest.writeString(_translation);
        dest.writeString(_language);
        dest.writeInt(_versionNumber);
        dest.writeString(_description.isEmpty() ? "" : _description);
        dest.writeString(_copyright.isEmpty() ? "" : _copyright);
        dest.writeString(_large_image_url);
        dest.writeString(_banner_url);
        dest.writeInt(_requiresLicense ? 1 : 0);
        dest.writeStringList(_licenseIds);
    }

    public static final Creator<BibleAppContentItem> CREATOR = new Creator<BibleAppContentItem>() {
        @Override
        public BibleAppContentItem createFromParcel( Parcel in) {
            return new BibleAppContentItem(in);
        }

        @Override
        public BibleAppContentItem[] newArray( int size) {
            return new BibleAppContentItem[size];
        }
    };

    public BibleAppContentItem ( JSONObject item) throws InvalidAppContentItemException {
        super(item);
    }

    private String _translation;
    public String getTranslation() { return _translation; }

    private int _versionNumber;
    public int getVersionNumber() { return _versionNumber; }

    @Override
    protected void initFromJSON ( JSONObject item ) throws InvalidAppContentItemException
    {
        super.initFromJSON(item);

        // The translation is set only when there is exactly one category; with zero or several it
        // is left unset.
        if ( getCategories().size() == 1 )
            _translation = getCategories().get(0);

        try {
            // A version such as "3" gives 3, while a non-integer like "1.2" or a null version
            // falls back to 0.
            _versionNumber = Integer.parseInt(_version);
        } catch (Exception e) {
            _versionNumber = 0;
        }
    }

    @Override
    public String getType() {
        return BIBLE_CONTENT_TYPE;
    }
}
