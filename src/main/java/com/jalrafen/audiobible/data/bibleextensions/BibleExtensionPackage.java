/*
 * Maps one row of the extension packages SQLite table to a plain object and back. fromCursor
 * builds an instance from a cursor row, getContentValues turns an instance into values for an
 * insert or update, and getTableCreateSQL produces the CREATE TABLE statement. All three use the
 * names in dbColumns, so a column renamed there changes everywhere at once. The row id and local
 * timestamp have no setters and only arrive from the database.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

/**
 * 
 * Represents a Bible Extension Package
 *
 */
public class BibleExtensionPackage {
	
	/**
	 * Row key in the table; only fromCursor assigns it, so a freshly constructed package keeps 0
	 * until it is read back from the database.
	 */
	private int _id;
	private String _packageID;
	private String _version;
	private String _name;
	private String _description;
	private String _sku;
	private String _type;
	/**
	 * Kept as an INTEGER column in the table and turned back into a boolean by fromCursor.
	 */
	private boolean _bShowOnBuyPage;
	private String _imageUrl;
	private String _copyright;
	private boolean _bFavorite;
	private String _date;
	/**
	 * Milliseconds since the epoch, recorded when getContentValues built the values for the stored
	 * row; the field's own value is never written out.
	 */
	private long _localTimestamp;
	
	public int get_id() {
		return _id;
	}
	
	public String get_packageID() {
		return _packageID;
	}

	public void set_packageID(String _packageID) {
		this._packageID = _packageID;
	}

	public String get_version() {
		return _version;
	}

	public void set_version(String _version) {
		this._version = _version;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public String get_description() {
		return _description;
	}

	public void set_description(String _description) {
		this._description = _description;
	}

	public String get_sku() {
		return _sku;
	}

	public void set_sku(String _sku) {
		this._sku = _sku;
	}

	public String get_type() {
		return _type;
	}

	public void set_type(String _type) {
		this._type = _type;
	}

	public boolean is_ShowOnBuyPage() {
		return _bShowOnBuyPage;
	}

	public void set_showOnBuyPage(boolean bShowOnBuyPage) {
		this._bShowOnBuyPage = bShowOnBuyPage;
	}

	public String get_imageUrl() {
		return _imageUrl;
	}

	public void set_imageUrl(String _imageUrl) {
		this._imageUrl = _imageUrl;
	}

	public String get_copyright() {
		return _copyright;
	}

	public void set_copyright(String copyright) {
		this._copyright = copyright;
	}

	public boolean is_favorite() {
		return _bFavorite;
	}

	public void set_favorite(boolean favorite) {
		this._bFavorite = favorite;
	}

	public String get_date() {
		return _date;
	}

	public void set_date(String _date) {
		this._date = _date;
	}

	public long get_localTimestamp() {
		return _localTimestamp;
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must first move it to a valid
	 * row. The id is read by position, so the query's first column must be _id. Every other column
	 * is looked up by name, and getColumnIndexOrThrow throws IllegalArgumentException if the
	 * projection lacks it. Integer flags treat any nonzero value as true: a stored 2 in favorite
	 * gives is_favorite() true.
	 */
	public static BibleExtensionPackage fromCursor(Cursor cur){
		BibleExtensionPackage bep = new BibleExtensionPackage();
		bep._id = cur.getInt(0);
		bep.set_packageID(cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_PACKAGE_ID)));
		bep.set_version(cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_VERSION)));
		bep.set_name(cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_PACKAGE_NAME)));
		bep.set_description(cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_DESCRIPTION)));
		bep.set_sku(cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_SKU)));
		bep.set_type(cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_PACKAGE_TYPE)));
		bep.set_showOnBuyPage(cur.getInt(cur.getColumnIndexOrThrow(dbColumns.KEY_SHOW_ON_BUY_PAGE)) == 0 ? false : true);
		bep.set_imageUrl(cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_IMAGE_URL)));
		bep.set_copyright(cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_COPYRIGHT)));
		bep.set_favorite(cur.getInt(cur.getColumnIndexOrThrow(dbColumns.KEY_FAVORITE)) == 0 ? false : true);
		bep.set_date(cur.getString(cur.getColumnIndexOrThrow(dbColumns.KEY_DATE)));
		bep._localTimestamp = cur.getLong(cur.getColumnIndexOrThrow(dbColumns.KEY_LOCAL_TIMESTAMP));
		return bep;
	}

	/**
	 * Leaves out _id so that an insert lets AUTOINCREMENT assign the key. localTimestamp comes
	 * from the clock rather than the field, so writing back a package that was read earlier
	 * refreshes its timestamp. The two flags go in as Boolean values, and fromCursor reads them
	 * back with getInt.
	 */
	public ContentValues getContentValues(){
		ContentValues initialValues = new ContentValues();		
		initialValues.put(dbColumns.KEY_PACKAGE_ID, this.get_packageID());
		initialValues.put(dbColumns.KEY_VERSION, this.get_version());
		initialValues.put(dbColumns.KEY_PACKAGE_NAME, this.get_name());
		initialValues.put(dbColumns.KEY_DESCRIPTION, this.get_description());
		initialValues.put(dbColumns.KEY_SKU, this.get_sku());
		initialValues.put(dbColumns.KEY_PACKAGE_TYPE, this.get_type());
		initialValues.put(dbColumns.KEY_SHOW_ON_BUY_PAGE, this.is_ShowOnBuyPage());
		initialValues.put(dbColumns.KEY_IMAGE_URL, this.get_imageUrl());
		initialValues.put(dbColumns.KEY_COPYRIGHT, this.get_copyright());
		initialValues.put(dbColumns.KEY_FAVORITE, this.is_favorite());
		initialValues.put(dbColumns.KEY_DATE, this.get_date());
		initialValues.put(dbColumns.KEY_LOCAL_TIMESTAMP, System.currentTimeMillis());
		return initialValues;
	}	

	/**
	 * Names shared by the cursor reader, the ContentValues writer and the table definition.
	 * Implementing BaseColumns supplies the _ID constant used for the key column.
	 */
	public static abstract class dbColumns implements BaseColumns{
		public static final String TABLE_EXTENSION_PACKAGES = "extensionPackages";
		
		public static final String KEY_PACKAGE_ID = "packageID";
		public static final String KEY_VERSION = "version";
		public static final String KEY_PACKAGE_NAME = "name";
		public static final String KEY_DESCRIPTION = "description";
		public static final String KEY_SKU = "sku";
		public static final String KEY_PACKAGE_TYPE = "type";
		public static final String KEY_SHOW_ON_BUY_PAGE = "showOnBuyPage";
		public static final String KEY_IMAGE_URL = "imageURL";
		public static final String KEY_COPYRIGHT = "copyright";
		public static final String KEY_FAVORITE = "favorite";
		public static final String KEY_DATE = "date";
		public static final String KEY_LOCAL_TIMESTAMP = "localTimestamp";
		
	}
	
	/**
	 * _ID is declared first, so a SELECT * query returns it at index 0, which is where fromCursor
	 * reads it. packageID has no UNIQUE constraint, so the table itself accepts several rows with
	 * the same package ID.
	 */
	public static String getTableCreateSQL(){
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(dbColumns.TABLE_EXTENSION_PACKAGES).append("(");
		sb.append(dbColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append(dbColumns.KEY_PACKAGE_ID).append(" TEXT,");
		sb.append(dbColumns.KEY_VERSION).append(" TEXT,");
		sb.append(dbColumns.KEY_PACKAGE_NAME).append(" TEXT,");
		sb.append(dbColumns.KEY_DESCRIPTION).append(" TEXT,");
		sb.append(dbColumns.KEY_SKU).append(" TEXT,");
		sb.append(dbColumns.KEY_PACKAGE_TYPE).append(" TEXT,");
		sb.append(dbColumns.KEY_SHOW_ON_BUY_PAGE).append(" INTEGER,");
		sb.append(dbColumns.KEY_IMAGE_URL).append(" TEXT,");
		sb.append(dbColumns.KEY_COPYRIGHT).append(" TEXT,");
		sb.append(dbColumns.KEY_FAVORITE).append(" INTEGER,");
		sb.append(dbColumns.KEY_DATE).append(" TEXT,");
		sb.append(dbColumns.KEY_LOCAL_TIMESTAMP).append(" INTEGER)");
		return sb.toString();
	}

}
