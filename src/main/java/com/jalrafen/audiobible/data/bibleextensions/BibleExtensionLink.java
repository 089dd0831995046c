/*
 * Links one extension row to a place in the Bible, either a whole testament through its flags or a
 * book, chapter and verse, and builds SQL that finds the links for a reading position. In the
 * queries, a chapter and verse of -1 mark a link to a whole book, and a verse of -1 with a real
 * chapter marks a whole chapter. getContentValues and getTableCreateSQL use the dbColumns names,
 * while getSQLQueryForPosition spells the same names out as literals.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.provider.BaseColumns;

public class BibleExtensionLink {
	/**
	 * Id of the extensions row this link belongs to, set by the constructor.
	 */
	private long _extensionID;
	private boolean _oldTestament;
	private boolean _newTestament;
	/**
	 * Defaults to an empty string rather than null, so getContentValues writes text unless
	 * set_book is given null.
	 */
	private String _book = "";
	private int _chapter;
	private int _verse;
	
	public abstract static class dbColumns implements BaseColumns{
		public static final String TABLE_EXTENSION_LINKS = "extensionLinks";
		public static final String KEY_EXTENSION_ID = "extensionID";
		public static final String KEY_OLD_TESTAMENT = "oldTestament"; 
		public static final String KEY_NEW_TESTAMENT = "newTestament";
		public static final String KEY_BIBLE_BOOK = "book";
		public static final String KEY_BIBLE_CHAPTER = "chapter";
		public static final String KEY_BIBLE_VERSE = "verse";
	}
	
	public BibleExtensionLink(long extensionID){
		set_extensionID(extensionID);
	}
	
	// Doubles single quotes so the book name can't break out of the SQL string literal
	private static String escapeBook(String book) {
		return book == null ? null : book.replace("'", "''");
	}
	
	/**
	 * Builds a full select against extensionLinks for one position. Without higher levels it
	 * matches only the exact verse. With them it also matches links on the whole testament chosen
	 * by bOldTestament, on the whole book, and, when chapter is not -1, on the whole chapter. For
	 * the new testament and John 3:16 it yields (book ='John' and chapter=3 and verse=16) or
	 * (newTestament=1) or (book ='John' and chapter=-1 and verse=-1) or (book ='John' and chapter
	 * =3 and verse=-1).
	 */
	public static String getSQLQueryForPosition(boolean bOldTestament, String book, int chapter, int verse, boolean bIncludeHigherLevels) {
		book = escapeBook(book);
		StringBuilder builder = new StringBuilder("select * from extensionLinks where (book ='");
		builder.append(book);
		builder.append("' and chapter=");
		builder.append(chapter);
		builder.append(" and verse=");
		builder.append(verse);
		builder.append(")");
		
		if (bIncludeHigherLevels) {
			builder.append(" or (");
			builder.append(bOldTestament ? "oldTestament" : "newTestament");
			builder.append("=1) or (book ='");
			builder.append(book);
			builder.append("' and chapter=-1 and verse=-1)");
			
			// With chapter -1 this clause would repeat the book-level one, so it is added only for
			// a real chapter.
			if (chapter > -1) {
				builder.append(" or (book ='");
				builder.append(book);
				builder.append("' and chapter =");
				builder.append(chapter);
				builder.append(" and verse=-1)");
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Gives the same conditions as getSQLQueryForPosition as a where fragment rather than a full
	 * query. Each column is prefixed with extensionLinks so the name stays unambiguous in a query
	 * that joins other tables. The result starts with a space so it can be appended after other
	 * text.
	 */
	public static String getSQLWhereForPosition(boolean bOldTestament, String book, int chapter, int verse, boolean bIncludeHigherLevels) {
		book = escapeBook(book);
		StringBuilder builder = new StringBuilder(" ((");
		builder.append(BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS);
		builder.append(".");
		builder.append(BibleExtensionLink.dbColumns.KEY_BIBLE_BOOK);
		builder.append(" ='");
		builder.append(book);
		builder.append("' and ");
		builder.append(BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS);
		builder.append(".");
		builder.append(BibleExtensionLink.dbColumns.KEY_BIBLE_CHAPTER);
		builder.append("=");
		builder.append(chapter);
		
		builder.append(" and ");
		builder.append(BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS);
		builder.append(".");
		builder.append(BibleExtensionLink.dbColumns.KEY_BIBLE_VERSE);
		builder.append("=");
		builder.append(verse);
		
		builder.append(")");
		
		if (bIncludeHigherLevels) {
			builder.append(" or (");
			builder.append(BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS);
			builder.append(".");
			builder.append(bOldTestament ? BibleExtensionLink.dbColumns.KEY_OLD_TESTAMENT : BibleExtensionLink.dbColumns.KEY_NEW_TESTAMENT);
			builder.append("=1) or (");
			
			builder.append(BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS);
			builder.append(".");
			builder.append(BibleExtensionLink.dbColumns.KEY_BIBLE_BOOK);
			builder.append(" ='");
			builder.append(book);
			builder.append("' and ");
			builder.append(BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS);
			builder.append(".");
			builder.append(BibleExtensionLink.dbColumns.KEY_BIBLE_CHAPTER);
			builder.append("=-1 and ");
			builder.append(BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS);
			builder.append(".");
			builder.append(BibleExtensionLink.dbColumns.KEY_BIBLE_VERSE);
			builder.append("=-1)");
			
			if (chapter > -1) {
				builder.append(" or (");
				builder.append(BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS);
				builder.append(".");
				builder.append(BibleExtensionLink.dbColumns.KEY_BIBLE_BOOK);
				builder.append(" ='");
				builder.append(book);
				builder.append("' and ");
				builder.append(BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS);
				builder.append(".");
				builder.append(BibleExtensionLink.dbColumns.KEY_BIBLE_CHAPTER);
				builder.append(" =");
				builder.append(chapter);
				builder.append(" and ");
				builder.append(BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS);
				builder.append(".");
				builder.append(BibleExtensionLink.dbColumns.KEY_BIBLE_VERSE);
				builder.append("=-1)");
			}
		}
		
		// Closes the outer parenthesis opened at the start, so the or-joined clauses act as one
		// condition when a caller joins them with and to other terms.
		builder.append(")");
		return builder.toString();
	}

	public long get_extensionID() {
		return _extensionID;
	}


	public void set_extensionID(long _extensionID) {
		this._extensionID = _extensionID;
	}


	public boolean get_oldTestament() {
		return _oldTestament;
	}


	public void set_oldTestament(boolean _oldTestament) {
		this._oldTestament = _oldTestament;
	}


	public boolean get_newTestament() {
		return _newTestament;
	}


	public void set_newTestament(boolean _newTestament) {
		this._newTestament = _newTestament;
	}


	public String get_book() {
		return _book;
	}


	public void set_book(String _book) {
		this._book = _book;
	}


	public int get_chapter() {
		return _chapter;
	}


	public void set_chapter(int _chapter) {
		this._chapter = _chapter;
	}


	public int get_verse() {
		return _verse;
	}


	public void set_verse(int _verse) {
		this._verse = _verse;
	}


	/**
	 * The testament flags go in as Boolean values that SQLite stores as 1 or 0, which the =1
	 * testament tests in the query builders match. _id is left out, so an insert gets a new
	 * autoincrement id.
	 */
	public ContentValues getContentValues() {
		ContentValues vals = new ContentValues();

		vals.put(dbColumns.KEY_EXTENSION_ID, get_extensionID());
		vals.put(dbColumns.KEY_OLD_TESTAMENT, get_oldTestament());
		vals.put(dbColumns.KEY_NEW_TESTAMENT, get_newTestament());
		vals.put(dbColumns.KEY_BIBLE_BOOK, get_book());
		vals.put(dbColumns.KEY_BIBLE_CHAPTER, get_chapter());
		vals.put(dbColumns.KEY_BIBLE_VERSE, get_verse());		

		return vals;
	}
	
	/**
	 * extensionID is an INTEGER holding an extensions _id; the statement declares no foreign key
	 * on it.
	 */
	public static String getTableCreateSQL() {
		return "CREATE TABLE " + BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS + "("
				+ BibleExtensionLink.dbColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ BibleExtensionLink.dbColumns.KEY_EXTENSION_ID + " INTEGER,"
				+ BibleExtensionLink.dbColumns.KEY_OLD_TESTAMENT + " INTEGER,"
				+ BibleExtensionLink.dbColumns.KEY_NEW_TESTAMENT + " INTEGER,"
				+ BibleExtensionLink.dbColumns.KEY_BIBLE_BOOK + " TEXT,"
				+ BibleExtensionLink.dbColumns.KEY_BIBLE_CHAPTER + " INTEGER,"
				+ BibleExtensionLink.dbColumns.KEY_BIBLE_VERSE + " INTEGER)";
	}
}
