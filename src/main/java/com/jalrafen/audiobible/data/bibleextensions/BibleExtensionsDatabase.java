/*
 * Keeps Bible extension items in SQLite, with one link row for each testament, book, chapter or
 * verse an item names, and answers which items belong to a Bible position. updateBibleExtension
 * turns an item's BibleLinks text into link rows through parseLinks, replacing earlier rows for
 * the same item id and source inside one transaction. The position queries join items to their
 * links and get their WHERE text from BibleExtensionLink, for the position's book in the Library
 * manager's current Bible. Package rows hold the stored version of each extension package, and
 * deleting a source removes its links, its items and optionally its package row together. The
 * query and update methods are synchronized on the instance, so calls from different threads run
 * one at a time.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SQLite store of Bible extension packages, their items and the items' Bible links. An item's
 * "BibleLinks" are ';'-separated references: "OT" or "NT" for a whole testament, "John" for a
 * book, "John 3" for a chapter, "John 3:16" for a verse and "John 3:16-18" for a run of verses.
 * Books are stored under their standard name in the current Bible and positions zero-based, so
 * "John 3:16" gives book "John", chapter 2, verse 15.
 */
public class BibleExtensionsDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "extensions.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_EXTENSIONS = BibleExtension.dbColumns.TABLE_EXTENSIONS;
    private static final String TABLE_LINKS = BibleExtensionLink.dbColumns.TABLE_EXTENSION_LINKS;
    private static final String TABLE_PACKAGES = BibleExtensionPackage.dbColumns.TABLE_EXTENSION_PACKAGES;

    /**
     * The join gives one row per item and link pair, so the queries built on it use DISTINCT to
     * list or count each item once, even when several of its links match.
     */
    private static final String FROM_EXTENSIONS_WITH_LINKS = " FROM " + TABLE_EXTENSIONS + " INNER JOIN " + TABLE_LINKS
            + " ON " + TABLE_EXTENSIONS + "." + BibleExtension.dbColumns._ID + " = " + TABLE_LINKS + "." + BibleExtensionLink.dbColumns.KEY_EXTENSION_ID;

    /**
     * Group 1 is the book name, matched lazily so trailing numbers are not swallowed; groups 2, 3
     * and 4 are chapter, first verse and last verse, each allowed only when the one before it is
     * present. For "1 John 3:16-18" the groups are "1 John", "3", "16" and "18"; for "1 John"
     * alone the whole text is group 1.
     */
    private static final Pattern REFERENCE = Pattern.compile("^(.+?)(?:\\s+(\\d+)(?::(\\d+)(?:-(\\d+))?)?)?$");
    /**
     * getExtensionsFieldForPosition pastes its column name into the SQL instead of binding it, so
     * only names made of letters, digits and underscores get through.
     */
    private static final Pattern COLUMN = Pattern.compile("^[A-Za-z0-9_]+$");

    private final Logger _logger = LoggerFactory.getLogger(BibleExtensionsDatabase.class);

    public BibleExtensionsDatabase() {
        // Uses the application context, so callers need no Context of their own.
        super(BibleApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL(BibleExtension.getTableCreateSQL());
        db.execSQL(BibleExtensionLink.getTableCreateSQL());
        db.execSQL(BibleExtensionPackage.getTableCreateSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void load() {
        // Opening the writable database creates the file and its tables now instead of on the
        // first query.
        getWritableDatabase();
    }

    //region Packages
    /**
     * Null when the package was never stored.
     */
    public synchronized String getPackageVersion(String packageID) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_PACKAGES, new String[]{BibleExtensionPackage.dbColumns.KEY_VERSION},
                BibleExtensionPackage.dbColumns.KEY_PACKAGE_ID + " = ?", new String[]{packageID}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public synchronized void updateBiblePackage(BibleExtensionPackage bep) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = bep.getContentValues();
        // Updates first and inserts only when no row had that package id, so one call both adds a
        // new package and refreshes a stored one.
        int rows = db.update(TABLE_PACKAGES, values, BibleExtensionPackage.dbColumns.KEY_PACKAGE_ID + " = ?", new String[]{bep.get_packageID()});
        if (rows == 0)
            db.insert(TABLE_PACKAGES, null, values);
    }

    public synchronized BibleExtensionPackage[] getPackages() {
        List<BibleExtensionPackage> packages = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_PACKAGES, null, null, null, null, null, null)) {
            while (cursor.moveToNext())
                packages.add(BibleExtensionPackage.fromCursor(cursor));
        }
        return packages.toArray(new BibleExtensionPackage[0]);
    }
    //endregion

    //region Extensions
    /**
     * Replaces the item with the same item id and source, and its links.
     */
    public synchronized void updateBibleExtension(BibleExtension ext) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = ext.getContentValues();
            // -1 means no stored row yet; insert also returns -1 on failure, and the second check
            // below then skips the links.
            long id = -1;
            // IFNULL on the columns and nonNull on the arguments let a null item id or source
            // match a stored null or empty value, so such an item is found and replaced instead of
            // stored twice.
            try (Cursor cursor = db.query(TABLE_EXTENSIONS, new String[]{BibleExtension.dbColumns._ID},
                    "IFNULL(" + BibleExtension.dbColumns.KEY_ITEM_ID + ", '') = ? AND IFNULL(" + BibleExtension.dbColumns.KEY_EXTENSION_SOURCE_ID + ", '') = ?",
                    new String[]{nonNull(ext.get_itemID()), nonNull(ext.get_extensionSourceID())}, null, null, null)) {
                if (cursor.moveToFirst())
                    id = cursor.getLong(0);
            }

            if (id >= 0) {
                db.update(TABLE_EXTENSIONS, values, BibleExtension.dbColumns._ID + " = ?", new String[]{Long.toString(id)});
                // The old links go because the new BibleLinks text may name other places; all
                // links are rebuilt below.
                db.delete(TABLE_LINKS, BibleExtensionLink.dbColumns.KEY_EXTENSION_ID + " = ?", new String[]{Long.toString(id)});
            } else {
                id = db.insert(TABLE_EXTENSIONS, null, values);
            }

            if (id >= 0) {
                for (BibleExtensionLink link : parseLinks(id, ext.get_bibleLocations()))
                    db.insert(TABLE_LINKS, null, link.getContentValues());
            }
            // Without this call endTransaction rolls back, so an exception partway through leaves
            // the previous item and links as they were.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized BibleExtension getExtensionForID(int id) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_EXTENSIONS, null, BibleExtension.dbColumns._ID + " = ?",
                new String[]{Integer.toString(id)}, null, null, null)) {
            return cursor.moveToFirst() ? BibleExtension.fromCursor(cursor) : null;
        }
    }

    public synchronized BibleExtension[] getAllExtensions() {
        // readExtensions closes the cursor.
        return readExtensions(getReadableDatabase().query(TABLE_EXTENSIONS, null, null, null, null, null, null));
    }

    public synchronized boolean isContentAvailable() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_EXTENSIONS) > 0;
    }

    public synchronized void deleteRecordsForSourceID(String sourceID, boolean bDeletePackageRecord) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Links are deleted first, through the ids of the source's items; once those items are
            // gone the subquery would find nothing and their links would stay.
            db.delete(TABLE_LINKS, BibleExtensionLink.dbColumns.KEY_EXTENSION_ID + " IN (SELECT " + BibleExtension.dbColumns._ID
                    + " FROM " + TABLE_EXTENSIONS + " WHERE " + BibleExtension.dbColumns.KEY_EXTENSION_SOURCE_ID + " = ?)", new String[]{sourceID});
            db.delete(TABLE_EXTENSIONS, BibleExtension.dbColumns.KEY_EXTENSION_SOURCE_ID + " = ?", new String[]{sourceID});
            if (bDeletePackageRecord)
                db.delete(TABLE_PACKAGES, BibleExtensionPackage.dbColumns.KEY_PACKAGE_ID + " = ?", new String[]{sourceID});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void dump() {
        for (BibleExtensionPackage bep : getPackages())
            _logger.info("Package " + bep.get_packageID() + " v" + bep.get_version() + ": " + bep.get_name() + " (" + bep.get_sku() + ")");
        for (BibleExtension ext : getAllExtensions())
            _logger.info("Extension " + ext.get_id() + ": " + ext.get_title() + " [" + ext.get_type() + "] " + ext.get_bibleLocations());
    }
    //endregion

    //region Positions
    public synchronized BibleExtension[] getExtensionsForBiblePosition(BiblePosition bp, boolean bIncludeHigherLevels) {
        // Null means the current Bible has no book for the position, or there is no current Bible,
        // so no query is run.
        String where = getWhereForPosition(bp, bIncludeHigherLevels);
        if (where == null)
            return new BibleExtension[0];
        // The position's WHERE text is appended directly after "WHERE", with no space added here.
        return readExtensions(getReadableDatabase().rawQuery("SELECT DISTINCT " + TABLE_EXTENSIONS + ".*" + FROM_EXTENSIONS_WITH_LINKS
                + " WHERE" + where, null));
    }

    /**
     * The distinct values of one column of the items of that source and sub-type linked to the
     * position.
     */
    public synchronized String[] getExtensionsFieldForPosition(String source, String subType, String field, BiblePosition bp, boolean bIncludeHigherLevels) {
        String where = getWhereForPosition(bp, bIncludeHigherLevels);
        if (where == null || field == null || !COLUMN.matcher(field).matches())
            return new String[0];

        List<String> values = new ArrayList<>();
        // Source and sub-type are bound as arguments, while the checked column name is
        // concatenated into the SQL.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT " + TABLE_EXTENSIONS + "." + field + FROM_EXTENSIONS_WITH_LINKS
                + " WHERE " + TABLE_EXTENSIONS + "." + BibleExtension.dbColumns.KEY_EXTENSION_SOURCE + " = ? AND "
                + TABLE_EXTENSIONS + "." + BibleExtension.dbColumns.KEY_SUBTYPE + " = ? AND" + where, new String[]{source, subType})) {
            while (cursor.moveToNext())
                values.add(cursor.getString(0));
        }
        return values.toArray(new String[0]);
    }

    public synchronized boolean isContentAvailableForPosition(BiblePosition bp, boolean bIncludeHigherLevels) {
        // Null source and sub-type leave those conditions out, so any linked item counts.
        return countForPosition(null, null, bp, bIncludeHigherLevels) > 0;
    }

    public synchronized int getSourceExtensionsCountForSourceAndPosition(String source, BiblePosition bp, boolean bIncludeHigherLevels) {
        return countForPosition(source, null, bp, bIncludeHigherLevels);
    }

    public synchronized int getSourceExtensionsCountForSubTypeAndPosition(String subType, BiblePosition bp, boolean bIncludeHigherLevels) {
        return countForPosition(null, subType, bp, bIncludeHigherLevels);
    }

    public synchronized int getSourceExtensionsCountForPosition(String source, String subType, BiblePosition bp, boolean bIncludeHigherLevels) {
        return countForPosition(source, subType, bp, bIncludeHigherLevels);
    }

    private int countForPosition(String source, String subType, BiblePosition bp, boolean bIncludeHigherLevels) {
        String where = getWhereForPosition(bp, bIncludeHigherLevels);
        if (where == null)
            return 0;

        // Each filter that is given appends "= ? AND" and adds its argument in the same order, so
        // placeholders and arguments line up, and the position text closes the last AND. With
        // source "X" and no sub-type the SQL ends in "source = ? AND" plus the position text, with
        // arguments ["X"].
        StringBuilder sql = new StringBuilder("SELECT COUNT(DISTINCT " + TABLE_EXTENSIONS + "." + BibleExtension.dbColumns._ID + ")" + FROM_EXTENSIONS_WITH_LINKS + " WHERE");
        List<String> args = new ArrayList<>();
        if (source != null) {
            sql.append(" " + TABLE_EXTENSIONS + "." + BibleExtension.dbColumns.KEY_EXTENSION_SOURCE + " = ? AND");
            args.add(source);
        }
        if (subType != null) {
            sql.append(" " + TABLE_EXTENSIONS + "." + BibleExtension.dbColumns.KEY_SUBTYPE + " = ? AND");
            args.add(subType);
        }
        sql.append(where);

        try (Cursor cursor = getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            // COUNT returns one row; the moveToFirst check falls back to 0 otherwise.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Null when the position is not in the current Bible.
     */
    private String getWhereForPosition(BiblePosition bp, boolean bIncludeHigherLevels) {
        Bible bible = getBible();
        Book book = bible != null ? bible.getBook(bp) : null;
        if (book == null)
            return null;

        // The book counts as Old Testament only when the current Bible has an Old Testament that
        // holds it; otherwise it counts as New Testament.
        boolean oldTestament = bible.getOldTestament() != null && bible.getOldTestament().getBooks().contains(book);
        // The standard name is the same form parseLinks stores, so links and positions compare
        // equal.
        return BibleExtensionLink.getSQLWhereForPosition(oldTestament, book.getStandardName(), bp.chapter, bp.verse, bIncludeHigherLevels);
    }
    //endregion

    //region Helpers
    private BibleExtension[] readExtensions(Cursor cursor) {
        List<BibleExtension> extensions = new ArrayList<>();
        // The cursor is closed in finally, even when fromCursor throws, so callers hand over an
        // open cursor and must not use it afterwards.
        try {
            while (cursor.moveToNext())
                extensions.add(BibleExtension.fromCursor(cursor));
        } finally {
            cursor.close();
        }
        return extensions.toArray(new BibleExtension[0]);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static Bible getBible() {
        // With no Library manager or current Bible, the position queries find nothing and
        // parseLinks keeps book names as written.
        Library library = Library.manager();
        return library != null ? library.getCurrentBible() : null;
    }

    private List<BibleExtensionLink> parseLinks(long extensionID, String locations) {
        List<BibleExtensionLink> links = new ArrayList<>();
        if (locations == null)
            return links;

        Bible bible = getBible();
        // Each ';' part is trimmed and empty parts are skipped, so "John 3; ;NT;" gives a chapter
        // link and a testament link.
        for (String location : locations.split(";")) {
            String reference = location.trim();
            if (reference.isEmpty())
                continue;

            if (reference.equalsIgnoreCase("OT") || reference.equalsIgnoreCase("NT")) {
                // A testament link has no book, with chapter and verse -1.
                BibleExtensionLink link = new BibleExtensionLink(extensionID);
                link.set_oldTestament(reference.equalsIgnoreCase("OT"));
                link.set_newTestament(reference.equalsIgnoreCase("NT"));
                link.set_chapter(-1);
                link.set_verse(-1);
                links.add(link);
                continue;
            }

            Matcher matcher = REFERENCE.matcher(reference);
            if (!matcher.matches()) {
                // A reference that fails to match is logged and skipped; the other references
                // still produce links.
                _logger.warn("Invalid Bible link '" + reference + "'.");
                continue;
            }

            String bookName = matcher.group(1);
            if (bible != null) {
                // When the current Bible resolves the name to a book, its standard name is stored;
                // otherwise the name is kept as written.
                Book book = bible.getBook(bible.getPosition(bookName));
                if (book != null)
                    bookName = book.getStandardName();
            }

            // Numbers become zero-based, and a missing part becomes -1.
            int chapter = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) - 1 : -1;
            int firstVerse = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) - 1 : -1;
            // With no range the last verse equals the first, so the loop below runs once; with no
            // verse at all both are -1, giving one chapter link or, with no chapter either, one
            // book link. "John 3:16-18" gives chapter 2 and verses 15, 16 and 17, so three links;
            // a range whose end is below its start gives no link.
            int lastVerse = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) - 1 : firstVerse;

            for (int verse = firstVerse; verse <= lastVerse; verse++) {
                BibleExtensionLink link = new BibleExtensionLink(extensionID);
                link.set_book(bookName);
                link.set_chapter(chapter);
                link.set_verse(verse);
                links.add(link);
            }
        }
        return links;
    }
    //endregion
}
