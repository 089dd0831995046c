/*
 * Loading works in two stages over two JSON files, each read whole into a JsonReader. The
 * constructor calls loadInfo, which fills the info.def fields, resolves the search index, banner,
 * logo, html folder and style sheets against the package folder, and rejects a file without id,
 * name or translation. loadBible parses bible.def into local lists, flattens the testaments' books
 * into one list and only then stores them, so those lists are all set or all null. The position
 * methods work only on the flattened book list and return null, an empty position or an empty
 * string for anything outside it.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One installed Bible package folder. The constructor reads only info.def (identity, display and
 * license data, audio formats and folders), so listing the library stays cheap. loadBible parses
 * bible.def into testaments, books and chapters; unloadBible drops them again.
 *
 * Positions are zero-based. A position's book indexes the books of all testaments in order, so
 * with 39 books in the first testament the second starts at 39.
 */
public class Bible
{
    /**
     * Chooses which end of each Mapping map compares against and which end it copies into the
     * result.
     */
    public enum MapDirection {
        FILE_TO_DISPLAY,
        DISPLAY_TO_FILE
    }

    /**
     * Chooses which book name getPositionTitle uses; any value other than FULL_STANDARD and SHORT
     * falls to the book's plain name.
     */
    public enum PositionTitleFormat {
        // "John 3:16" from the book's name
        FULL,
        // "John 3:16" from the book's standard name; stored keys use this form
        FULL_STANDARD,
        // "Jn 3:16" from the book's short name
        SHORT
    }

    private final Logger _logger = LoggerFactory.getLogger(Bible.class);

    /**
     * The folder holding info.def; search index, banner, logo and the html folder are all resolved
     * against it.
     */
    private final String _path;
    /**
     * Read only by loadBible, so after unloadBible a later load reads this file again.
     */
    private final String _bibleDefPath;

    // info.def
    private String _identifier;
    private String _name;
    private String _description;
    private String _translation;
    private String _translationAbbreviation;
    private String _bibleType;
    private String _language;
    private int _version;
    private boolean _rtl;
    private boolean _study;
    /**
     * Stays true when info.def has no "allow_multicolumn" key.
     */
    private boolean _allowMulticolumn = true;
    private String _licenseID;
    private String _relatedMaterialId;
    private String _htmlPath;
    private String _searchIndex;
    private String _banner;
    private String _logo;
    /**
     * The audio and style sheet lists start empty, so their getters work when info.def lacks the
     * key, while _versionInfo and _copyrights stay null in that case.
     */
    private ArrayList<String> _audioFormats = new ArrayList<>();
    private ArrayList<String> _audioQuality = new ArrayList<>();
    private ArrayList<String> _versionInfo;
    private ArrayList<String> _copyrights;
    /**
     * After loadInfo each entry is a full path under the html folder, not the name written in
     * info.def.
     */
    private ArrayList<String> _styleSheets = new ArrayList<>();

    /**
     * Neither license flag is read from info.def; they change only through their setters.
     */
    private boolean _requiresLicense;
    private boolean _hasLicense;

    // bible.def
    private ArrayList<Testament> _testaments;
    /**
     * Books of all testaments in order; an index into this list is the book number of a
     * BiblePosition.
     */
    private ArrayList<Book> _books;
    private ArrayList<RelatedMaterial> _relatedMaterials;
    private ArrayList<AboutItem> _aboutItems;

    /**
     * _path is taken from infoDefPath before loadInfo runs, because loadInfo joins file names to
     * it while reading.
     */
    public Bible(String infoDefPath, String bibleDefPath) throws IOException, MissingPropertyException {
        _path = FileUtils.getParentDir(infoDefPath);
        _bibleDefPath = bibleDefPath;
        loadInfo(infoDefPath);
    }

    //region Properties
    public String getIdentifier()                       { return _identifier; }
    public String getName()                             { return _name; }
    public String getDescription()                      { return _description; }
    public String getTranslation()                      { return _translation; }
    public String getBibleType()                        { return _bibleType; }
    public String getLanguage()                         { return _language; }
    public int getVersion()                             { return _version; }
    public boolean isRTL()                              { return _rtl; }
    public boolean isStudy()                            { return _study; }
    public boolean getAllowMulticolumn()                { return _allowMulticolumn; }
    public String getRelatedMaterialId()                { return _relatedMaterialId; }
    public String getPath()                             { return _path; }
    public String getBiblePath()                        { return _path; }
    public String getHtmlPath()                         { return _htmlPath; }
    public String getSearchIndex()                      { return _searchIndex; }
    public String getBanner()                           { return _banner; }
    public String getLogo()                             { return _logo; }
    public Collection<String> getAvailableAudioFormats() { return Collections.unmodifiableList(_audioFormats); }
    public List<String> getAvailableAudioQuality()      { return Collections.unmodifiableList(_audioQuality); }
    public List<String> getStyleSheets()                { return Collections.unmodifiableList(_styleSheets); }
    /**
     * Unlike the audio and style sheet getters, these return null when info.def has no such list.
     */
    public Iterable<String> getVersionInfo()            { return _versionInfo; }
    public Iterable<String> getCopyrights()             { return _copyrights; }

    /**
     * The abbreviation shown for the translation; the translation itself when info.def has none.
     */
    public String getTranslationDisplayAbbreviation() {
        return _translationAbbreviation != null ? _translationAbbreviation : _translation;
    }

    public String getTranslationDisplayName() {
        return getTranslationDisplayAbbreviation();
    }

    /**
     * For example "en-US" gives "en". Null when the language is not set.
     */
    public String getLanguageIso6391() {
        return _language == null ? null : Locale.forLanguageTag(_language).getLanguage();
    }

    public String getLicenseID()                        { return _licenseID; }
    public void setLicenseID(String licenseID)          { _licenseID = licenseID; }
    public boolean requiresLicense()                    { return _requiresLicense; }
    public void setRequiresLicense(boolean value)       { _requiresLicense = value; }
    public boolean hasLicense()                         { return _hasLicense; }
    public void setHasLicense(boolean value)            { _hasLicense = value; }

    /**
     * Null until loadBible.
     */
    public List<Testament> getTestaments() {
        return _testaments == null ? null : Collections.unmodifiableList(_testaments);
    }

    /**
     * Every book of every testament, in position order. Null until loadBible.
     */
    public List<Book> getBooks() {
        return _books == null ? null : Collections.unmodifiableList(_books);
    }

    /**
     * The first of two or more testaments; null for a Bible with a single testament.
     */
    public Testament getOldTestament() {
        return _testaments != null && _testaments.size() > 1 ? _testaments.get(0) : null;
    }

    /**
     * The last testament.
     */
    public Testament getNewTestament() {
        // With a single testament that testament is returned here, while getOldTestament returns
        // null.
        return _testaments != null && _testaments.size() > 0 ? _testaments.get(_testaments.size() - 1) : null;
    }

    public List<RelatedMaterial> getRelatedMaterials() {
        return _relatedMaterials == null ? null : Collections.unmodifiableList(_relatedMaterials);
    }

    public List<AboutItem> getAboutItems() {
        return _aboutItems == null ? null : Collections.unmodifiableList(_aboutItems);
    }
    //endregion

    //region Load
    public void loadBible() throws Exception {
        // _testaments acts as the loaded flag, so a second call does nothing; to read bible.def
        // again, call unloadBible first.
        if (_testaments != null)
            return;

        // Parsing goes into locals so that a failure part way leaves every loaded field as it was,
        // still null.
        ArrayList<Testament> testaments = new ArrayList<>();
        ArrayList<RelatedMaterial> relatedMaterials = null;
        ArrayList<AboutItem> aboutItems = null;

        // Testaments are created while _books is still null, so they only reach the bible through
        // its info.def properties.
        try (JsonReader reader = new JsonReader(new StringReader(FileUtils.read(_bibleDefPath)))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "testaments":
                        reader.beginArray();
                        while (reader.hasNext())
                            testaments.add(new Testament(reader, this));
                        reader.endArray();
                        break;
                    case "relatedMaterial":
                        // Created only when the key is present, so a bible.def without
                        // "relatedMaterial" leaves getRelatedMaterials returning null.
                        relatedMaterials = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext())
                            relatedMaterials.add(new RelatedMaterial(reader, _htmlPath));
                        reader.endArray();
                        break;
                    case "about":
                        aboutItems = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext())
                            aboutItems.add(new AboutItem(reader, _htmlPath));
                        reader.endArray();
                        break;
                    default:
                        // Unknown keys are skipped whole, including nested objects and arrays, so
                        // parsing continues at the next key.
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }

        // An empty or missing "testaments" array throws before any field is set, so the Bible
        // stays unloaded.
        if (testaments.size() == 0)
            throw new MissingPropertyException("testaments", "Failed to load bible '" + _name + "'.");

        // For example, a testament of 39 books followed by one of 27 gives 66 entries, the second
        // testament's first book at index 39 and its last at 65.
        ArrayList<Book> books = new ArrayList<>();
        for (Testament testament : testaments)
            books.addAll(testament.getBooks());

        _relatedMaterials = relatedMaterials;
        _aboutItems = aboutItems;
        _books = books;
        // Stored last because the guard at the top tests it; every other list is already in place
        // once it becomes non-null.
        _testaments = testaments;
        _logger.info("Loaded bible '" + _name + "' (" + _books.size() + " books).");
    }

    /**
     * Only bible.def data is dropped; info.def fields and license flags stay, and loadBible can
     * parse again.
     */
    public void unloadBible() {
        _testaments = null;
        _books = null;
        _relatedMaterials = null;
        _aboutItems = null;
    }

    private void loadInfo(String infoDefPath) throws IOException, MissingPropertyException {
        // Used when info.def has no "html" key.
        String htmlFolder = "html";

        try (JsonReader reader = new JsonReader(new StringReader(FileUtils.read(infoDefPath)))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "id":
                        _identifier = reader.nextString();
                        break;
                    case "name":
                        _name = reader.nextString();
                        break;
                    case "description":
                        _description = reader.nextString();
                        break;
                    case "translation":
                        _translation = reader.nextString();
                        break;
                    case "translation_abbreviation":
                        _translationAbbreviation = reader.nextString();
                        break;
                    case "type":
                        _bibleType = reader.nextString();
                        break;
                    case "language":
                        _language = reader.nextString();
                        break;
                    case "version":
                        _version = reader.nextInt();
                        break;
                    case "rtl":
                        _rtl = reader.nextBoolean();
                        break;
                    case "study":
                        _study = reader.nextBoolean();
                        break;
                    case "allow_multicolumn":
                        _allowMulticolumn = reader.nextBoolean();
                        break;
                    case "license_id":
                        _licenseID = reader.nextString();
                        break;
                    case "related_material_id":
                        _relatedMaterialId = reader.nextString();
                        break;
                    case "html":
                        // Kept as a bare name and joined only after the loop, since JSON keys may
                        // come in any order and the style sheets need the final html path.
                        htmlFolder = reader.nextString();
                        break;
                    case "search_index":
                        // These three are joined to _path while reading, which works because _path
                        // is set before loadInfo is called.
                        _searchIndex = FileUtils.combine(_path, reader.nextString());
                        break;
                    case "banner":
                        _banner = FileUtils.combine(_path, reader.nextString());
                        break;
                    case "logo":
                        _logo = FileUtils.combine(_path, reader.nextString());
                        break;
                    case "audio_formats":
                        _audioFormats = readStrings(reader);
                        break;
                    case "audio_quality":
                        _audioQuality = readStrings(reader);
                        break;
                    case "version_info":
                        _versionInfo = readStrings(reader);
                        break;
                    case "copyrights":
                        _copyrights = readStrings(reader);
                        break;
                    case "stylesheets":
                        _styleSheets = readStrings(reader);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        }

        // Checked only after the whole object is read; an empty string counts as missing just like
        // an absent key.
        if (_identifier == null || _identifier.isEmpty())
            throw new MissingPropertyException("id", "Failed to read '" + infoDefPath + "'.");
        if (_name == null || _name.isEmpty())
            throw new MissingPropertyException("name", "Failed to read '" + infoDefPath + "'.");
        if (_translation == null || _translation.isEmpty())
            throw new MissingPropertyException("translation", "Failed to read '" + infoDefPath + "'.");

        // For example, with _path "/bibles/kjv" and no "html" key, _htmlPath is
        // "/bibles/kjv/html", assuming FileUtils.combine joins with a separator.
        _htmlPath = FileUtils.combine(_path, htmlFolder);
        // Style sheets are named relative to the html folder.
        for (int i = 0; i < _styleSheets.size(); i++)
            _styleSheets.set(i, FileUtils.combine(_htmlPath, _styleSheets.get(i)));
    }

    /**
     * Expects the reader at a JSON array of strings and returns a new list of them, in file order;
     * an empty array gives an empty list.
     */
    private static ArrayList<String> readStrings(JsonReader reader) throws IOException {
        ArrayList<String> values = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext())
            values.add(reader.nextString());
        reader.endArray();
        return values;
    }
    //endregion

    //region Positions
    public Book getBook(BiblePosition position) {
        // An empty position (book -1), a null position or an unloaded Bible all give null, so
        // callers can rely on this one check.
        if (_books == null || position == null || position.book < 0 || position.book >= _books.size())
            return null;
        return _books.get(position.book);
    }

    public Chapter getChapter(BiblePosition position) {
        Book book = getBook(position);
        // Builds on getBook, so a null result here also covers every case where getBook returns
        // null.
        if (book == null || position.chapter < 0 || position.chapter >= book.getChapters().size())
            return null;
        return book.getChapters().get(position.chapter);
    }

    /**
     * Reads the chapter's text, so it costs a file read. Null when the verse is not in the text.
     */
    public Verse getVerse(BiblePosition position) {
        Chapter chapter = getChapter(position);
        // A negative verse, such as the -1 of an unset verse, gives null rather than an index
        // error.
        if (chapter == null || position.verse < 0)
            return null;
        List<Verse> verses = chapter.getVerses();
        return position.verse < verses.size() ? verses.get(position.verse) : null;
    }

    public boolean validate(BiblePosition position) {
        Chapter chapter = getChapter(position);
        // Bounds the verse by getVerseCount instead of the chapter's verses list.
        return chapter != null && position.verse >= 0 && position.verse < chapter.getVerseCount();
    }

    /**
     * Chapter and verse 0 of the book; an empty position for a book of another Bible.
     */
    public BiblePosition getPosition(Book book) {
        // -1 from indexOf, whether the Bible is unloaded or the book belongs elsewhere, yields the
        // all -1 empty position.
        int index = _books == null ? -1 : _books.indexOf(book);
        return index < 0 ? new BiblePosition() : new BiblePosition(index, 0, 0);
    }

    /**
     * Verse 0 of the chapter.
     */
    public BiblePosition getPosition(Chapter chapter) {
        BiblePosition position = getPosition(chapter.getBook());
        // The chapter is set only when the book was found, so a chapter of another Bible still
        // gives a fully empty position.
        if (!position.isEmpty())
            position.chapter = chapter.getBook().getChapters().indexOf(chapter);
        return position;
    }

    /**
     * The first book whose standard name, name or short name equals the given name (ignoring
     * case), at chapter and verse 0. An empty position when no book matches.
     */
    public BiblePosition getPosition(String bookName) {
        if (_books != null && bookName != null) {
            // The name is trimmed first, so " john " matches a book named "John"; books are tried
            // in position order and the first match wins.
            String name = bookName.trim();
            for (int i = 0; i < _books.size(); i++) {
                Book book = _books.get(i);
                if (name.equalsIgnoreCase(book.getStandardName()) || name.equalsIgnoreCase(book.getName())
                        || name.equalsIgnoreCase(book.getShortName()))
                    return new BiblePosition(i, 0, 0);
            }
        }
        return new BiblePosition();
    }

    public Chapter getNextChapter(Chapter chapter) {
        // For example, the last chapter of book 4 leads to chapter 0 of book 5, and the last
        // chapter of the last book gives null.
        BiblePosition position = getPosition(chapter);
        if (position.isEmpty())
            return null;
        List<Chapter> chapters = chapter.getBook().getChapters();
        if (position.chapter + 1 < chapters.size())
            return chapters.get(position.chapter + 1);
        if (position.book + 1 < _books.size())
            return _books.get(position.book + 1).getChapters().get(0);
        return null;
    }

    public Chapter getPreviousChapter(Chapter chapter) {
        BiblePosition position = getPosition(chapter);
        if (position.isEmpty())
            return null;
        // For example, chapter 0 of book 5 leads to the last chapter of book 4, and chapter 0 of
        // book 0 gives null.
        if (position.chapter > 0)
            return chapter.getBook().getChapters().get(position.chapter - 1);
        if (position.book > 0) {
            List<Chapter> chapters = _books.get(position.book - 1).getChapters();
            return chapters.get(chapters.size() - 1);
        }
        return null;
    }

    /**
     * Applies the book's verse mappings between text-file and display numbering. A position with
     * no matching mapping is returned as a copy.
     */
    public BiblePosition map(BiblePosition position, MapDirection direction) {
        // The result is a copy, so the caller's position never changes, and the book is always
        // kept.
        BiblePosition result = position.copy();
        Book book = getBook(position);
        if (book != null && book.getMappings() != null) {
            // Mappings are tried in list order and the first match in the given direction wins.
            // For example, {"from": "3:17", "to": "4:1"} is held as chapter 2 verse 16 to chapter
            // 3 verse 0, so FILE_TO_DISPLAY turns file position chapter 2 verse 16 into chapter 3
            // verse 0, shown as 4:1.
            for (Mapping mapping : book.getMappings()) {
                if (direction == MapDirection.FILE_TO_DISPLAY && mapping.fromMatches(position.chapter, position.verse)) {
                    result.chapter = mapping.getToChapter();
                    result.verse = mapping.getToVerse();
                    break;
                }
                if (direction == MapDirection.DISPLAY_TO_FILE && mapping.toMatches(position.chapter, position.verse)) {
                    result.chapter = mapping.getFromChapter();
                    result.verse = mapping.getFromVerse();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * "Name C:V" with one-based numbers, "Name C" when the verse is unset and "Name" when the
     * chapter is unset. An empty string for a position outside this Bible.
     */
    public String getPositionTitle(BiblePosition position, PositionTitleFormat format) {
        Book book = getBook(position);
        if (book == null)
            return "";

        String name;
        switch (format) {
            case FULL_STANDARD:
                name = book.getStandardName();
                break;
            case SHORT:
                name = book.getShortName();
                break;
            default:
                name = book.getName();
                break;
        }

        // For example, chapter 2 verse 15 gives "John 3:16", and chapter 2 with verse -1 gives
        // "John 3"; Locale.US keeps the digits the same on every device locale.
        if (position.chapter < 0)
            return name;
        if (position.verse < 0)
            return String.format(Locale.US, "%s %d", name, position.chapter + 1);
        return String.format(Locale.US, "%s %d:%d", name, position.chapter + 1, position.verse + 1);
    }

    public String getPositionTitle(Chapter chapter, PositionTitleFormat format) {
        BiblePosition position = getPosition(chapter);
        // Forcing the verse to -1 gives the "Name C" form; a chapter outside this Bible still
        // gives an empty string.
        position.verse = -1;
        return getPositionTitle(position, format);
    }

    /**
     * Whether the position's book is listed in the app setting "freeBooks".
     */
    public boolean isBookFree(BiblePosition position) {
        // The setting holds zero-based book numbers, compared directly with position.book; a
        // missing setting means no book is free.
        int[] freeBooks = AppSettings.getIntArray("freeBooks");
        if (freeBooks != null && position != null) {
            for (int book : freeBooks) {
                if (book == position.book)
                    return true;
            }
        }
        return false;
    }
    //endregion

    @Override
    public String toString() {
        // Uses only info.def fields, so it works before loadBible.
        return "Identifier: " + _identifier + "\n" +
                "Name: " + _name + "\n" +
                "Translation: " + _translation + "\n" +
                "Language: " + _language + "\n" +
                "Version: " + _version + "\n" +
                "Path: " + _path;
    }
}
