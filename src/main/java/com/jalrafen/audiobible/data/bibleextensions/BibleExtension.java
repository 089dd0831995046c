/*
 * Models one downloadable extension item and moves it between four forms: an ExternalResource from
 * the resource library, a row of the extensions table, a ContentValues for writing that row, and
 * an Android Parcel. fromExternalResource builds a new unsaved item, getContentValues produces the
 * insert or update values, and fromCursor rebuilds an item from a queried row. writeToParcel and
 * fromParcel pass an item between components. The nested dbColumns class holds the column names,
 * and getTableCreateSQL builds the table from those same names, so the cursor reader, the values
 * writer and the schema stay in step while all three use those constants. Items sort by title
 * through compareTo.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;

public class BibleExtension implements Parcelable, Comparable<BibleExtension> {	
	/**
	 * Row id from the table's autoincrement _id column. It stays 0 for items built by
	 * fromExternalResource and is never put into ContentValues, so the database assigns it on
	 * insert.
	 */
	private int _id;
	private String _type;
	private String _subType;
	private String _mediaType;
	private String _bibleTranslation;
	private String _language;
	private String _title;
	private String _description;
	private String _author;
	private String _copyright;
	private String _sourceDate;
	private String _imageUrl;
	private String _contentLink;
	private String _bibleLocations;
	private String _extensionSource;
	private String _sku;
	private String _itemId;
	private String _extensionSourceID;
	private String _extensionContext1;
	private String _extensionContext2;
	private String _extensionContext3;
	private String _orgID;
	/**
	 * Favorite flag, stored in the INTEGER column and in a parcel as 0 or 1; any non-zero value
	 * reads back as true.
	 */
	private boolean _bFavorite;
	/**
	 * Category names from an ExternalResource, each followed by a semicolon, e.g. Audio;Kids; for
	 * two categories.
	 */
	private String _tags;
	/**
	 * Milliseconds since the epoch, as stamped by getContentValues at write time. It has no setter
	 * and is filled only by fromCursor or fromParcel.
	 */
	private long _localTimestamp;
	
	public int get_id() {
		return _id;
	}

	public String get_type() {
		return _type;
	}

	public void set_type(String _type) {
		this._type = _type;
	}

	public String get_subType() {
		return _subType;
	}

	public void set_subType(String _subType) {
		this._subType = _subType;
	}
	
	//Mime type of the content that the user will be downloading for the extension
	public String get_mediaType() {
		return _mediaType;
	}

	public void set_mediaType(String _mediaType) {
		this._mediaType = _mediaType;
	}

	public String get_bibleTranslation() {
		return _bibleTranslation;
	}

	public void set_bibleTranslation(String _bibleTranslation) {
		this._bibleTranslation = _bibleTranslation;
	}

	public String get_language() {
		return _language;
	}

	public void set_language(String _language) {
		this._language = _language;
	}

	public String get_title() {
		return _title;
	}

	public void set_title(String _title) {
		this._title = _title;
	}

	public String get_description() {
		return _description;
	}

	public void set_description(String _description) {
		this._description = _description;
	}

	public String get_author() {
		return _author;
	}

	public void set_author(String _author) {
		this._author = _author;
	}

	public String get_copyright() {
		return _copyright;
	}

	public void set_copyright(String _copyright) {
		this._copyright = _copyright;
	}

	public String get_sourceDate() {
		return _sourceDate;
	}

	public void set_sourceDate(String _sourceDate) {
		this._sourceDate = _sourceDate;
	}

	public String get_imageUrl() {
		return _imageUrl;
	}

	public void set_imageUrl(String _imageUrl) {
		this._imageUrl = _imageUrl;
	}

	public String get_contentLink() {
		return _contentLink;
	}

	public void set_contentLink(String _contentLink) {
		this._contentLink = _contentLink;
	}

	public String get_bibleLocations() {
		return _bibleLocations;
	}

	public void set_bibleLocations(String _bibleLocations) {
		this._bibleLocations = _bibleLocations;
	}

	public String get_extensionSource() {
		return _extensionSource;
	}

	public void set_extensionSource(String _extensionSource) {
		this._extensionSource = _extensionSource;
	}
	
	public String get_sku() {
		return _sku;
	}

	public void set_sku(String _sku) {
		this._sku = _sku;
	}
	
	public String get_itemID() {
		return _itemId;
	}

	public void set_itemId(String _itemId) {
		this._itemId = _itemId;
	}
	
	public String get_extensionSourceID() {
		return _extensionSourceID;
	}

	public void set_extensionSourceID(String _extensionSourceID) {
		this._extensionSourceID = _extensionSourceID;
	}

	public String get_extensionContext1() {
		return _extensionContext1;
	}

	public void set_extensionContext1(String _extensionContext1) {
		this._extensionContext1 = _extensionContext1;
	}

	public String get_extensionContext2() {
		return _extensionContext2;
	}

	public void set_extensionContext2(String _extensionContext2) {
		this._extensionContext2 = _extensionContext2;
	}
	
	public String get_extensionContext3() {
		return _extensionContext3;
	}

	public void set_extensionContext3(String _extensionContext3) {
		this._extensionContext3 = _extensionContext3;
	}
	
	public String get_orgID() {
		return _orgID;
	}

	public void set_orgID(String orgID) {
		this._orgID = orgID;
	}

	public boolean isFavorite() {
		return _bFavorite;
	}

	public void set_favorite(boolean bFavorite) {
		this._bFavorite = bFavorite;
	}
	
	public String get_Tags() {
		return _tags;
	}

	public void set_tags(String tags) {
		this._tags = tags;
	}
	
	public long get_localTimestamp() {
		return _localTimestamp;
	}
	
	/**
	 * Copies an ExternalResource into a new, unsaved item with subtype ExternalResource. The
	 * content part is read without a null check, so the resource must have one. Artwork and
	 * preview are optional: when absent, the image URL and the first two context fields stay null.
	 * The preview's link and mime type go into context fields 1 and 2, while the Bible
	 * translation, context 3, the favorite flag and the timestamp keep their defaults.
	 */
	public static BibleExtension fromExternalResource(ExternalResource in) {
		BibleExtension result = new BibleExtension();
		result._type = in.getResourceType();
		result._subType = "ExternalResource";
		result._mediaType = in.getContent().getMimeType();
		result._language = in.getLanguage();
		result._title = in.getName();
		result._description = in.getDescription();
		result._author = in.getAuthor();
		result._copyright = in.getCopyright();
		result._sourceDate = in.getReleaseDate();
		if (in.getArtwork() != null)
			result._imageUrl = in.getArtwork().getDownloadLink();
		result._contentLink = in.getContent().getDownloadLink();
		result._bibleLocations = in.getBibleLocations();
		result._extensionSource = in.getSource();
		result._sku = in.getPurchaseSku();
		result._itemId = in.getId();
		result._extensionSourceID = in.getSourceId();
		if (in.getPreview() != null) {
			result._extensionContext1 = in.getPreview().getDownloadLink();
			result._extensionContext2 = in.getPreview().getMimeType();
		}
		
		// The category list is iterated directly, so it must not be null. An empty list gives an
		// empty tags string, and categories Audio and Kids give Audio;Kids; with a trailing
		// separator.
		ArrayList<String> categories = in.getCategories();
		StringBuilder builder = new StringBuilder();
		for (String category: categories) {
			builder.append(category);
			builder.append(";");
		}
		
		result._tags = builder.toString();
		return result;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must have moved the cursor onto a row first.
	 * Each column is looked up by name, and getColumnIndexOrThrow throws IllegalArgumentException
	 * if the query left one out. Only the id is read by position, from column 0, which holds _id
	 * when all columns are selected from the table that getTableCreateSQL creates.
	 */
	public static BibleExtension fromCursor(Cursor cur) {
		BibleExtension newItem = new BibleExtension();
			
		newItem._id = cur.getInt(0);
		newItem._type = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_TYPE));
		newItem._subType = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_SUBTYPE));
		newItem._mediaType = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_MEDIA_TYPE));
		newItem._bibleTranslation = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_BIBLE_TRANSLATION));
		newItem._language = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_LANGUAGE));
		newItem._title = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_TITLE));
		newItem._description = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_DESCRIPTION));
		newItem._author = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_AUTHOR));
		newItem._copyright = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_COPYRIGHT));
		newItem._sourceDate = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_SOURCE_DATE));
		newItem._imageUrl = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_IMAGE_URL));
		newItem._contentLink = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_CONTENT_LINK));
		newItem._bibleLocations = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_BIBLE_LOCATIONS));
		newItem._extensionSource = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_EXTENSION_SOURCE));
		newItem._sku = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_SKU));
		newItem._itemId = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_ITEM_ID));
		newItem._extensionSourceID = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_EXTENSION_SOURCE_ID));
		newItem._extensionContext1 = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_EXTENSION_CONTEXT_1));
		newItem._extensionContext2 = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_EXTENSION_CONTEXT_2));
		newItem._extensionContext3 = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_EXTENSION_CONTEXT_3));
		newItem._orgID = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_EXTENSION_ORG_ID));
		newItem._bFavorite = cur.getInt(cur.getColumnIndexOrThrow(dbColumns.KEY_FAVORITE)) == 0 ? false:true;
		newItem._tags = cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_TAGS));
		newItem._localTimestamp = cur.getLong(cur.getColumnIndexOrThrow(dbColumns.KEY_LOCAL_TIMESTAMP));
		return newItem;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. Parcel values carry no names,
	 * so adding, removing or reordering a field in one method but not the other shifts every later
	 * value into the wrong field.
	 */
	public static BibleExtension fromParcel(Parcel in) {
		BibleExtension newItem = new BibleExtension();
		
		newItem._id = in.readInt();
		newItem._type = in.readString();
		newItem._subType = in.readString();
		newItem._mediaType = in.readString();
		newItem._bibleTranslation = in.readString();
		newItem._language = in.readString();
		newItem._title = in.readString();
		newItem._description = in.readString();
		newItem._author = in.readString();
		newItem._copyright = in.readString();
		newItem._sourceDate = in.readString();
		newItem._imageUrl = in.readString();
		newItem._contentLink = in.readString();
		newItem._bibleLocations = in.readString();
		newItem._extensionSource = in.readString();
		newItem._sku = in.readString();
		newItem._itemId = in.readString();
		newItem._extensionSourceID = in.readString();
		newItem._extensionContext1 = in.readString();
		newItem._extensionContext2 = in.readString();
		newItem._extensionContext3 = in.readString();
		newItem._orgID = in.readString();
		newItem._bFavorite = in.readInt() == 0 ? false:true;
		newItem._tags = in.readString();
		newItem._localTimestamp = in.readLong();
		
		return newItem;
	}

	/**
	 * Builds the values for an insert or update of the extensions table. _id is left out, so an
	 * insert gets a new autoincrement id and an update keeps the row's id.
	 */
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();

		vals.put(dbColumns.KEY_TYPE, get_type());
		vals.put(dbColumns.KEY_SUBTYPE, get_subType());
		vals.put(dbColumns.KEY_MEDIA_TYPE, get_mediaType());
		vals.put(dbColumns.KEY_BIBLE_TRANSLATION, get_bibleTranslation());
		vals.put(dbColumns.KEY_LANGUAGE, get_language());
		vals.put(dbColumns.KEY_TITLE, get_title());
		vals.put(dbColumns.KEY_DESCRIPTION, get_description());
		vals.put(dbColumns.KEY_AUTHOR, get_author());
		vals.put(dbColumns.KEY_COPYRIGHT, get_copyright());
		vals.put(dbColumns.KEY_SOURCE_DATE, get_sourceDate());
		vals.put(dbColumns.KEY_IMAGE_URL, get_imageUrl());
		vals.put(dbColumns.KEY_CONTENT_LINK, get_contentLink());
		vals.put(dbColumns.KEY_BIBLE_LOCATIONS, get_bibleLocations());
		vals.put(dbColumns.KEY_EXTENSION_SOURCE, get_extensionSource());
		vals.put(dbColumns.KEY_SKU, get_sku());
		vals.put(dbColumns.KEY_ITEM_ID, get_itemID());
		vals.put(dbColumns.KEY_EXTENSION_SOURCE_ID, get_extensionSourceID());
		vals.put(dbColumns.KEY_EXTENSION_CONTEXT_1, get_extensionContext1());
		vals.put(dbColumns.KEY_EXTENSION_CONTEXT_2, get_extensionContext2());
		vals.put(dbColumns.KEY_EXTENSION_CONTEXT_3, get_extensionContext3());
		vals.put(dbColumns.KEY_EXTENSION_ORG_ID, get_orgID());
		// ContentValues keeps this as a Boolean, which SQLite stores in the INTEGER column as 1 or
		// 0 for fromCursor to read back.
		vals.put(dbColumns.KEY_FAVORITE, isFavorite());
		vals.put(dbColumns.KEY_TAGS, get_Tags());
		// Uses the current time rather than the item's stored timestamp, so every write stamps the
		// row with the moment it was saved.
		vals.put(dbColumns.KEY_LOCAL_TIMESTAMP, System.currentTimeMillis());
		
		return vals;
	}

	/**
	 * Orders by title, ignoring case and surrounding spaces. For Psalms and proverbs the compared
	 * strings are psalms and proverbs, which first differ at s against r, so Psalms sorts after
	 * Proverbs. Both titles must be non-null.
	 */
	@Override
	public int compareTo(BibleExtension obj) {
		return this.get_title().toLowerCase().trim().compareTo(obj.get_title().toLowerCase().trim());
	}
	
	/**
	 * Column names for the extensions table; BaseColumns supplies the _ID name used for the
	 * primary key. Being abstract, the class cannot be instantiated and serves only to hold
	 * constants.
	 */
	public abstract static class dbColumns implements BaseColumns{
		public static final String TABLE_EXTENSIONS = "extensions";
		
		public static final String KEY_TYPE = "type";
		public static final String KEY_SUBTYPE = "subType";
		public static final String KEY_MEDIA_TYPE = "mediaType";
		public static final String KEY_BIBLE_TRANSLATION = "bibleTranslation";
		public static final String KEY_LANGUAGE = "language";
		public static final String KEY_TITLE = "title";
		public static final String KEY_DESCRIPTION = "description";
		public static final String KEY_AUTHOR = "author";
		public static final String KEY_COPYRIGHT = "copyright";
		/**
		 * The source date column is named date, not sourceDate.
		 */
		public static final String KEY_SOURCE_DATE = "date";
		public static final String KEY_IMAGE_URL = "imageUrl";
		public static final String KEY_CONTENT_LINK = "contentLink";
		public static final String KEY_BIBLE_LOCATIONS = "bibleLocations";
		public static final String KEY_EXTENSION_SOURCE = "extensionSource";
		public static final String KEY_SKU = "sku";
		public static final String KEY_ITEM_ID = "itemId";
		public static final String KEY_EXTENSION_SOURCE_ID = "extensionSourceID";
		public static final String KEY_EXTENSION_CONTEXT_1 = "context1";
		public static final String KEY_EXTENSION_CONTEXT_2 = "context2";
		public static final String KEY_EXTENSION_CONTEXT_3 = "context3";
		public static final String KEY_EXTENSION_ORG_ID = "orgID";
		public static final String KEY_FAVORITE = "favorite";
		public static final String KEY_TAGS = "tags";
		public static final String KEY_LOCAL_TIMESTAMP = "localTimestamp";
	}

	/**
	 * Returns 0 because the parcel holds only primitive values and strings, with no file
	 * descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Required by Parcelable so Android can recreate items from a parcel. createFromParcel hands
	 * off to fromParcel, which keeps the read order in one place.
	 */
	public static final Parcelable.Creator<BibleExtension> CREATOR = new Parcelable.Creator<BibleExtension>()
	{
		@Override
		public BibleExtension createFromParcel(Parcel in)
		{         
			return fromParcel(in);
		}                  

		@Override
		public BibleExtension[] newArray(int size)
		{             
			return new BibleExtension[size];
		}            
	};

	/**
	 * Writes every field, including _id and the local timestamp, so an item passed through a
	 * parcel keeps its database identity. The favorite flag becomes 1 or 0, and the flags argument
	 * is not used.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(get_id());
		dest.writeString(get_type());
		dest.writeString(get_subType());
		dest.writeString(get_mediaType());
		dest.writeString(get_bibleTranslation());
		dest.writeString(get_language());
		dest.writeString(get_title());
		dest.writeString(get_description());
		dest.writeString(get_author());
		dest.writeString(get_copyright());
		dest.writeString(get_sourceDate());
		dest.writeString(get_imageUrl());
		dest.writeString(get_contentLink());
		dest.writeString(get_bibleLocations());
		dest.writeString(get_extensionSource());
		dest.writeString(get_sku());
		dest.writeString(get_itemID());
		dest.writeString(get_extensionSourceID());
		dest.writeString(get_extensionContext1());
		dest.writeString(get_extensionContext2());
		dest.writeString(get_extensionContext3());
		dest.writeString(get_orgID());
		dest.writeInt(isFavorite() == false ? 0:1);
		dest.writeString(get_Tags());
		dest.writeLong(get_localTimestamp());
	}
	
	/**
	 * Builds the CREATE TABLE statement from the dbColumns names, with _id first as an
	 * autoincrement primary key; fromCursor reads that column by position 0 when all columns are
	 * selected. The favorite flag and the timestamp are INTEGER, and every other field is TEXT.
	 */
	public static String getTableCreateSQL() {
		return "CREATE TABLE " + dbColumns.TABLE_EXTENSIONS + "("
				+ dbColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ dbColumns.KEY_TYPE + " TEXT,"
				+ dbColumns.KEY_SUBTYPE + " TEXT,"
				+ dbColumns.KEY_MEDIA_TYPE + " TEXT,"
				+ dbColumns.KEY_BIBLE_TRANSLATION + " TEXT,"
				+ dbColumns.KEY_LANGUAGE + " TEXT,"
				+ dbColumns.KEY_TITLE + " TEXT,"
				+ dbColumns.KEY_DESCRIPTION + " TEXT,"
				+ dbColumns.KEY_AUTHOR + " TEXT,"
				+ dbColumns.KEY_COPYRIGHT + " TEXT,"
				+ dbColumns.KEY_SOURCE_DATE + " TEXT,"
				+ dbColumns.KEY_IMAGE_URL + " TEXT,"
				+ dbColumns.KEY_CONTENT_LINK + " TEXT,"
				+ dbColumns.KEY_BIBLE_LOCATIONS + " TEXT,"
				+ dbColumns.KEY_EXTENSION_SOURCE + " TEXT,"
				+ dbColumns.KEY_SKU + " TEXT,"
				+ dbColumns.KEY_ITEM_ID + " TEXT,"
				+ dbColumns.KEY_EXTENSION_SOURCE_ID + " TEXT,"
				+ dbColumns.KEY_EXTENSION_CONTEXT_1 + " TEXT,"
				+ dbColumns.KEY_EXTENSION_CONTEXT_2 + " TEXT,"
				+ dbColumns.KEY_EXTENSION_CONTEXT_3 + " TEXT,"
				+ dbColumns.KEY_EXTENSION_ORG_ID + " TEXT,"
				+ dbColumns.KEY_FAVORITE + " INTEGER,"
				+ dbColumns.KEY_TAGS + " TEXT,"
				+ dbColumns.KEY_LOCAL_TIMESTAMP + " INTEGER)";
	}
}
