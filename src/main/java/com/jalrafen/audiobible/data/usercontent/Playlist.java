/*
 * Holds a Bible-verse playlist in memory as metadata fields plus an ordered list of sections, each
 * holding verse entries, and converts it to and from an XML string. The string constructor runs
 * load(), a single pull-parser pass that uses the currently open section and verse as cursors and
 * files each child element under the innermost open one. serialize() first fills in the version,
 * creation tool, dates and UUID, then writes the same element names that load() reads. Both read
 * and write write "1" for true, and both leave out any element whose value is null. Progress
 * helpers count completed sections, skipping those without verses where noted.
 */
package com.jalrafen.audiobible.data.usercontent;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * A Playlist is a list of verses grouped into sections.  Sections are a
 * collection of verses that relate to one general subject.
 *
 */
public final class Playlist extends UserContent {
    /**
     * Extension names exposed for callers; nothing in this class reads them.
     */
    public static final String PLAYLIST_FILE_EXT = "plf";

    public static final String PLAYLIST_FILE_EXT_2 = "pl2";

    private static final String PLAYLIST_TOOL = "android device";

    /**
     * Written into every serialized playlist, so serialize() overwrites any version that was read
     * by load().
     */
    private static final String PLAYLIST_VERSION = "2.1";

    /**
     * Primary pattern for dateCreated and dateModified in both directions; getDateValue() also
     * accepts a month/day/year fallback when reading.
     */
    private static final String PLAYLIST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private static final SimpleDateFormat _dateFormatter =
            new SimpleDateFormat(PLAYLIST_DATE_FORMAT, Locale.US);

    /**
     * Persisted as the "readOnly" element with "1" or "0"; defaults to false when absent from the
     * XML.
     */
    private boolean _readOnly;
    private boolean _hidden;

    private String _name;

    private String _uuid;
    private String _sourceUrl;

    private String _version;
    private Date _dateCreated;
    private Date _dateModified;
    private String _copyright;
    private String _description;
    private String _creationTool;
    private String _contactEmail;
    private String _author;

    /**
     * Starts as a fresh instance, so a parsed playlist without a visibleFromDateTime element still
     * has a non-null object for isVisibleToUser() and serialize().
     */
    private PlaylistVisibleFromDateTime _visibleFromDateTimeInfo = new PlaylistVisibleFromDateTime();
    private PlaylistExpiredDateTime _expirationDateTime = new PlaylistExpiredDateTime();

    private String _filename;

    private String _language;
    private String _language_iso_639_1;
    private String _language_iso_639_3;

    /**
     * Final and owned by this playlist; outside code only gets an unmodifiable view, and changes
     * go through setSections, addSection and removeSection.
     */
    private final ArrayList<PlaylistSection> _sections;

    /**
     * Gives a new playlist a random UUID, the current time as creation and modification date (the
     * same Date instance for both), the device tool name, and visible status.
     */
    public Playlist() {
        _sections = new ArrayList<PlaylistSection>();

        // Initialize standard values for a new Playlist...
        setUUID(UUID.randomUUID().toString());
        setDateCreated(new Date());
        setDateModified(getDateCreated());
        setCreationTool(PLAYLIST_TOOL);
        setHidden(false);
    }

    /**
     * None of the defaults of the no-arg constructor apply here: any field missing from the XML
     * stays null or false.
     */
    public Playlist(String buffer) throws ParseException, XmlPullParserException, IOException {
        _sections = new ArrayList<PlaylistSection>();
        // Parser errors propagate as XmlPullParserException or IOException; a non-numeric duration
        // or lastIndex surfaces as NumberFormatException from getIntValue().
        load(buffer);
    }

    public boolean isReadOnly() {
        return _readOnly;
    }

    public void setReadOnly(boolean value) {
        _readOnly = value;
    }

    public boolean isHidden() {
        return _hidden;
    }

    public void setHidden(boolean value) {
        _hidden = value;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setUUID(String uuid) {
        _uuid = uuid;
    }

    public String getUUID() {
        return _uuid;
    }

    public void setSourceUrl(String source) {
        _sourceUrl = source;
    }

    public String getSourceUrl() {
        return _sourceUrl;
    }

    public PlaylistVisibleFromDateTime getVisibleFromDateTimeInfo() {
        return _visibleFromDateTimeInfo;
    }

    public void setVisibleFromDateTimeInfo(final PlaylistVisibleFromDateTime dateTimeInfo) {
        _visibleFromDateTimeInfo = dateTimeInfo;
    }

    public PlaylistExpiredDateTime getExpirationDateTime() {
        return _expirationDateTime;
    }

    public void setExpirationDateTime(final PlaylistExpiredDateTime dateTimeInfo) {
        _expirationDateTime = dateTimeInfo;
    }

    public void setVersion(String version) {
        _version = version;
    }

    public String getVersion() {
        return _version;
    }

    public void setDateCreated(Date date) {
        _dateCreated = date;
    }

    public Date getDateCreated() {
        return _dateCreated;
    }

    public void setDateModified(Date date) {
        _dateModified = date;
    }

    public Date getDateModified() {
        return _dateModified;
    }

    public void setCopyright(String copyright) {
        _copyright = copyright;
    }

    public String getCopyright() {
        return _copyright;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getDescription() {
        return _description;
    }

    public void setCreationTool(String tool) {
        _creationTool = tool;
    }

    public String getCreationTool() {
        return _creationTool;
    }

    public void setContactEmail(String email) {
        _contactEmail = email;
    }

    public String getContactEmail() {
        return _contactEmail;
    }

    public void setAuthor(String author) {
        _author = author;
    }

    public String getAuthor() {
        return _author;
    }

    public void setFilename(String filename) {
        _filename = filename;
    }

    public String getFilename() {
        return _filename;
    }

    public String getLanguage() {
        return _language;
    }

    public void setLanguage(String language) {
        _language = language;
    }

    public String getLanguageISO639_1() {
        return _language_iso_639_1;
    }

    public void setLanguageISO639_1(String language) {
        _language_iso_639_1 = language;
    }

    public String getLanguageISO639_3() {
        return _language_iso_639_3;
    }

    public void setLanguageISO639_3(String language) {
        _language_iso_639_3 = language;
    }

    public List<PlaylistSection> getSections() {
        // This is a live read-only view, so it reflects later adds and removes; calling add or
        // remove on it throws UnsupportedOperationException.
        return Collections.unmodifiableList(_sections);
    }

    public int getSectionCount() {
        return _sections.size();
    }

    /**
     * @return Count of playlist sections with verses.
     */
    public int getReadableSectionsCount() {
        // Unlike getSectionCount(), sections without verses are not counted.
        int size = 0;

        for (PlaylistSection pls : _sections) {
            if (pls.hasVerses()) {
                size++;
            }
        }

        return size;
    }

    /**
     * @return Count of playlist sections that have been completed.
     */
    public int getCompletedSectionsCount() {
        int count = 0;

        for (PlaylistSection pls : _sections) {
            if (pls.getCompleted()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Make an independent copy of this Playlist.
     */
    public Playlist copy() {
        // The new instance keeps its own fresh UUID, creation and modification dates from the
        // no-arg constructor; the filename is not carried over either.
        Playlist copy = new Playlist();
        copy.setHidden(this._hidden);
        copy.setReadOnly(this._readOnly);
        copy.setName(this._name);
        copy.setLanguage(this._language);
        copy.setLanguageISO639_1(this._language_iso_639_1);
        copy.setLanguageISO639_3(this._language_iso_639_3);
        copy.setVersion(this._version);
        copy.setCopyright(this._copyright);
        copy.setDescription(this._description);
        copy.setCreationTool(this._creationTool);
        copy.setContactEmail(this._contactEmail);
        copy.setAuthor(this._author);
        copy.setSourceUrl(this._sourceUrl);

        // The date-time holders are rebuilt through their copy constructors, so editing the copy's
        // visibility or expiry leaves this playlist untouched.
        copy.setVisibleFromDateTimeInfo(new PlaylistVisibleFromDateTime(this._visibleFromDateTimeInfo));
        copy.setExpirationDateTime(new PlaylistExpiredDateTime(this._expirationDateTime));
        for (PlaylistSection pls : this._sections) {
            // Each section is copied with the new playlist as its owner, not appended by
            // reference.
            copy._sections.add(pls.copy(copy));
        }

        return copy;
    }

    @Override
    public String toString() {
        return "Name: " + _name + "\nSections: " + _sections.size();
    }

    /**
     * Load a Playlist formatted as xml.
     *
     * @throws IOException
     * @throws XmlPullParserException
     */
    private void load(final String buffer) throws IOException, XmlPullParserException {
        // One pass from start to the closing playlist tag; elements before the opening playlist
        // tag, or outside any known parent, are ignored.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(buffer));

        String token;
        int eventType = parser.getEventType();
        // inPlaylist turns on at the opening playlist tag; done turns on at the closing one and
        // stops the loop even if more content follows.
        boolean inPlaylist = false, done = false;

        // Cursors for the open section and verse. While a section is open, tags are matched as
        // section or verse fields, never as playlist fields, so a "name" inside a section sets the
        // section name.
        PlaylistSection currSection = null;
        PlaylistSectionEntry currEntry = null;

        while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    token = parser.getName();
                    // Tag names are compared without regard to case throughout, so "Playlist" and
                    // "playlist" both match.
                    if (token.equalsIgnoreCase("playlist")) {
                        inPlaylist = true;
                    } else if (currSection != null) {
                        // Reading section fields

                        if (token.equalsIgnoreCase("name")) {
                            // Value readers move the parser onto the element's text. The loop's
                            // next() then steps over that element's end tag without handling it,
                            // which is harmless because only v, section and playlist end tags
                            // matter.
                            currSection.setName(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("completed")) {
                            currSection.setCompleted(getBoolValue(parser));
                        } else if (token.equalsIgnoreCase("lastIndex")) {
                            currSection.setLastIndexForCompletion(getIntValue(parser));
                        } else if (token.equalsIgnoreCase("jumpTag")) {
                            currSection.setJumpTag(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("sectionDescription")) {
                            currSection.setDescription(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("visibleFromDateTime")) {
                            setVisibilityDateValue(parser, currSection.getVisibleFromDateTimeInfo());
                        }

                        // Checked separately from the section-field chain above. The sectionVerses
                        // wrapper written by serialize() matches nothing here and is passed over.
                        if (token.equalsIgnoreCase("v")) {
                            // Beginning of a verse entry...
                            currEntry = new PlaylistSectionEntry();
                        } else if (currEntry != null) {
                            // Reading verse fields.
                            if (token.equalsIgnoreCase("text")) {
                                currEntry.setText(getTextValue(parser));
                            } else if (token.equalsIgnoreCase("displayText")) {
                                currEntry.setDisplayText(getTextValue(parser));
                            } else if (token.equalsIgnoreCase("verseDescription")) {
                                currEntry.setDescription(getTextValue(parser));
                            } else if (token.equalsIgnoreCase("duration")) {
                                currEntry.setDuration(getIntValue(parser));
                            } else if (token.equalsIgnoreCase("pause")) {
                                // A missing or empty pause element leaves the entry's pause flag
                                // as it was; only the text "1" turns it on.
                                String value = getTextValue(parser);
                                if (value != null) {
                                    currEntry.setPauseAfterPlay(value.equalsIgnoreCase("1"));
                                }
                            }
                        }
                    } else if (inPlaylist) {
                        // Reading playlist fields...

                        if (token.equalsIgnoreCase("section")) {
                            // Beginning of a new section...
                            currSection = new PlaylistSection(this);
                        } else if (token.equalsIgnoreCase("version")) {
                            setVersion(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("name")) {
                            setName(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("author")) {
                            setAuthor(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("contactEmail")) {
                            setContactEmail(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("uuid")) {
                            setUUID(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("copyright")) {
                            setCopyright(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("playlistDescription")) {
                            setDescription(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("dateCreated")) {
                            // If neither date pattern matches, the field becomes null; serialize()
                            // later replaces a null creation date with the current time.
                            setDateCreated(getDateValue(parser));
                        } else if (token.equalsIgnoreCase("dateModified")) {
                            setDateModified(getDateValue(parser));
                        } else if (token.equalsIgnoreCase("hidden")) {
                            setHidden(getBoolValue(parser));
                        } else if (token.equalsIgnoreCase("language")) {
                            setLanguage(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("language-iso-639-1")) {
                            setLanguageISO639_1(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("language-iso-639-3")) {
                            setLanguageISO639_3(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("creationTool")) {
                            setCreationTool(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("readOnly")) {
                            setReadOnly(getBoolValue(parser));
                        } else if (token.equalsIgnoreCase("sourceUrl")) {
                            setSourceUrl(getTextValue(parser));
                        } else if (token.equalsIgnoreCase("visibleFromDateTime")) {
                            setVisibilityDateValue(parser, getVisibleFromDateTimeInfo());
                        } else if (token.equalsIgnoreCase("expirationDateTime")) {
                            setExpirationDateValue(parser, getExpirationDateTime());
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    token = parser.getName();
                    // A verse is added only if it ends inside an open section. The cursor is
                    // cleared either way, so tags after it are no longer read as verse fields.
                    if (token.equalsIgnoreCase("v")) {
                        // Add completed verse entry to the section...
                        if (currEntry != null && currSection != null) {
                            // Verse complete
                            currSection.addEntry(currEntry);
                        }

                        currEntry = null;
                    } else if (token.equalsIgnoreCase("section")) {
                        // Add completed section to playlist...
                        if (currSection != null) {
                            _sections.add(currSection);
                            currSection = null;
                        }
                    } else if (token.equalsIgnoreCase("Playlist")) {
                        done = true;
                        inPlaylist = false;
                    }
                    break;

                default:
                    break;
            }
            // Advancing happens once per loop; value readers may already have consumed the text
            // event of a leaf element.
            eventType = parser.next();
        }
    }

    public boolean isVisibleToUser() {
        // Delegates to the visibility holder, which load() or the setter may have initialised from
        // a relative or absolute value.
        return getVisibleFromDateTimeInfo().isVisibleToUser();
    }

    public boolean isExpired() {
        return getExpirationDateTime().isExpired();
    }

    private void setVisibilityDateValue(final XmlPullParser parser, final PlaylistVisibleFromDateTime targ) throws XmlPullParserException, IOException {
        // The attribute has to be read while the parser is still on the start tag, because
        // getTextValue() moves it forward. A missing type, or "relative" in any case, means
        // relative; any other value means absolute.
        String att = parser.getAttributeValue(null, "type");
        targ.initialize(att == null || att.equalsIgnoreCase("relative"), getTextValue(parser));
    }

    private void setExpirationDateValue(final XmlPullParser parser, final PlaylistExpiredDateTime targ) throws XmlPullParserException, IOException {
        String att = parser.getAttributeValue(null, "type");
        targ.initialize(att == null || att.equalsIgnoreCase("relative"), getTextValue(parser));
    }

    /**
     * Returns null for an empty element or for text that neither pattern parses, so callers must
     * accept a null Date.
     */
    private Date getDateValue(XmlPullParser p) throws XmlPullParserException, IOException {
        String txt = getTextValue(p);
        if (txt != null) {
            try {
                // The strict pattern with milliseconds is tried first; a ParseException falls
                // through to the looser month/day/year form without milliseconds.
                return new SimpleDateFormat(PLAYLIST_DATE_FORMAT, Locale.US).parse(txt);
            } catch (ParseException pe) {
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
                try {
                    return formatter.parse(txt);
                } catch (ParseException pe2) {
                }
            }
        }
        return null;
    }

    /**
     * Advances one event. For an empty element this is the END_TAG, and the result is null. The
     * pull parser's next() reports CDATA sections as TEXT, so values that serialize() wrote as
     * CDATA read back here.
     */
    private String getTextValue(XmlPullParser p) throws XmlPullParserException, IOException {
        if (p.next() == XmlPullParser.TEXT) {
            return p.getText();
        }

        return null;
    }

    /**
     * True only for the text "1", in any case; "true", "0", other text or an empty element all
     * give false.
     */
    private boolean getBoolValue(XmlPullParser p) throws XmlPullParserException, IOException {
        if (p.next() == XmlPullParser.TEXT) {
            String buff = p.getText();
            return buff.equalsIgnoreCase("1");
        }

        return false;
    }

    /**
     * An empty element gives 0; non-numeric or out-of-range text throws NumberFormatException from
     * Integer.parseInt, which is not caught.
     */
    private int getIntValue(XmlPullParser p) throws XmlPullParserException, IOException {
        if (p.next() == XmlPullParser.TEXT) {
            String buff = p.getText();
            return Integer.parseInt(buff);
        }

        return 0;
    }

    /**
     * Convert the Playlist into an xml formatted string.
     *
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    public String serialize() throws IOException, XmlPullParserException {
        // Serializing changes this object: the version is forced to the current format, and
        // missing tool, dates and UUID are filled in before anything is written.
        setVersion(PLAYLIST_VERSION);
        if (getCreationTool() == null || getCreationTool().length() == 0) {
            setCreationTool(PLAYLIST_TOOL);
        }

        // Both dates must be non-null before formatter.format() below. A playlist with no creation
        // date gets now for both; otherwise only the modification time moves to now.
        if (getDateCreated() == null) {
            setDateCreated(new Date());
            setDateModified(getDateCreated());
        } else {
            setDateModified(new Date());
        }

        if (getUUID() == null || getUUID().length() == 0) {
            setUUID(UUID.randomUUID().toString());
        }

        // Initial capacity only; the writer grows past it for larger playlists.
        StringWriter writer = new StringWriter(1024 * 1024);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlSerializer serializer = factory.newSerializer();
        serializer.setOutput(writer);

        // The document is declared as UTF-8 and standalone.
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "playlist");

        // Element order follows what load() accepts, but load() matches by name, so order does not
        // matter on read. Null values are omitted by addElement().
        addElement(serializer, "version", getVersion());
        addElement(serializer, "name", getName());
        addElement(serializer, "author", getAuthor());
        addElement(serializer, "copyright", getCopyright());
        addElement(serializer, "uuid", getUUID());
        addElement(serializer, "sourceUrl", getSourceUrl());
        addElement(serializer, "playlistDescription", getDescription(), true);
        addElement(serializer, "contactEmail", getContactEmail());
        addElement(serializer, "creationTool", getCreationTool());
        // Booleans go out as "1" or "0", which getBoolValue() reads back.
        addElement(serializer, "hidden", isHidden());
        addElement(serializer, "readOnly", isReadOnly());
        addElement(serializer, "language", getLanguage());
        addElement(serializer, "language-iso-639-1", getLanguageISO639_1());
        addElement(serializer, "language-iso-639-3", getLanguageISO639_3());

        SimpleDateFormat formatter = new SimpleDateFormat(PLAYLIST_DATE_FORMAT, Locale.US);
        addElement(serializer, "dateCreated", formatter.format(getDateCreated()));
        addElement(serializer, "dateModified", formatter.format(getDateModified()));

        // Write visibility data if available...
        if (getVisibleFromDateTimeInfo().hasDateTime()) {
            serializer.startTag(null, "visibleFromDateTime");
            serializer.attribute(null, "type", getVisibleFromDateTimeInfo().isRelativeDateTime() ? "relative" : "absolute");
            serializer.text(getVisibleFromDateTimeInfo().getRawDateTimeString());
            serializer.endTag(null, "visibleFromDateTime");
        }

        // Write expiration date if available...
        if (getExpirationDateTime().hasDateTime()) {
            serializer.startTag(null, "expirationDateTime");
            serializer.attribute(null, "type", getExpirationDateTime().isRelativeDateTime() ? "relative" : "absolute");
            serializer.text(getExpirationDateTime().getRawDateTimeString());
            serializer.endTag(null, "expirationDateTime");
        }

        // startTag returns the serializer itself, so sybase, section, entries and entry are all
        // the same writer and the tags nest by call order.
        XmlSerializer sybase = serializer.startTag(null, "playlistSections");

        // Write section data...
        XmlSerializer section, entries, entry;
        for (PlaylistSection pls : _sections) {
            section = sybase.startTag(null, "section");
            // Section names, descriptions and verse descriptions go out as CDATA, so their
            // characters are not escaped.
            addElement(section, "name", pls.getName(), true);

            // No jumpTag element is written for a null tag, so after reloading,
            // getSectionIndexFromJumpTag() still cannot find that section.
            if (pls.getJumpTag() != null) {
                addElement(section, "jumpTag", pls.getJumpTag());
            }

            addElement(section, "completed", pls.getCompleted());
            addElement(section, "lastIndex", pls.getLastIndexForCompletion());

            if (pls.getVisibleFromDateTimeInfo().hasDateTime()) {
                section.startTag(null, "visibleFromDateTime");
                section.attribute(null, "type", pls.getVisibleFromDateTimeInfo().isRelativeDateTime() ? "relative" : "absolute");
                section.text(pls.getVisibleFromDateTimeInfo().getRawDateTimeString());
                section.endTag(null, "visibleFromDateTime");
            }

            addElement(section, "sectionDescription", pls.getDescription(), true);

            // This wrapper exists only in the output; load() takes verses from any v tag inside an
            // open section.
            entries = section.startTag(null, "sectionVerses");
            for (PlaylistSectionEntry ple : pls.getEntries()) {
                entry = entries.startTag(null, "v");
                addElement(entry, "text", ple.getText());

                // An empty display text is omitted, so it reads back as the entry's default, not
                // as an empty string.
                if (!TextUtils.isEmpty(ple.getDisplayText()))
                    addElement(entry, "displayText", ple.getDisplayText());

                addElement(entry, "verseDescription", ple.getDescription(), true);

                // Zero or negative durations are left out; on reload the entry keeps its default
                // duration.
                if (ple.getDuration() > 0) {
                    addElement(entry, "duration", ple.getDuration());
                }

                // Only true is written; a false pause flag is shown by the element being absent.
                if (ple.isPauseAfterPlay()) {
                    addElement(entry, "pause", "1");
                }

                entries.endTag(null, "v");
            }
            section.endTag(null, "sectionVerses");

            sybase.endTag(null, "section");
        }

        serializer.endTag(null, "playlistSections");
        serializer.endTag(null, "playlist");
        serializer.endDocument();
        serializer.flush();
        // Every tag opened above has been closed in reverse order, which XmlSerializer requires
        // before endDocument().
        return writer.toString();
    }

    private void addElement(XmlSerializer serializer, String key, int value) throws IllegalArgumentException, IllegalStateException, IOException {
        addElement(serializer, key, Integer.toString(value));
    }

    private void addElement(XmlSerializer serializer, String key, boolean value) throws IllegalArgumentException, IllegalStateException, IOException {
        addElement(serializer, key, (value) ? "1" : "0");
    }

    private void addElement(XmlSerializer serializer, String key, String value) throws IllegalArgumentException, IllegalStateException, IOException {
        addElement(serializer, key, value, false);
    }

    private void addElement(XmlSerializer serializer, String key, String value, boolean useCdata) throws IllegalArgumentException, IllegalStateException, IOException {
        // A null value writes no element at all, so null fields stay null when load() reads the
        // result back.
        if (value != null) {
            serializer.startTag(null, key);
            if (useCdata) {
                serializer.cdsect(value);
            } else {
                serializer.text(value);
            }
            serializer.endTag(null, key);
        }
    }

    /**
     * Set sections with a new list of sections.
     */
    public void setSections(List<PlaylistSection> sections) {
        // The list is cleared first, so passing null or an empty list leaves the playlist with no
        // sections. The given sections are added as they are, without copying or changing their
        // owner.
        _sections.clear();
        if (sections != null) {
            _sections.addAll(sections);
        }
    }

    /**
     * Add a new section to the Playlist.
     */
    public PlaylistSection addSection(String name) {
        // The new section is owned by this playlist and appended last; the returned instance is
        // the one stored in the list.
        PlaylistSection section = new PlaylistSection(this);
        section.setName(name);
        _sections.add(section);
        return section;
    }

    /**
     * Delete a section from the Playlist.
     */
    public void removeSection(int index) {
        // Out-of-range indices, including negative ones, are ignored rather than throwing.
        if (index > -1 && index < _sections.size()) {
            _sections.remove(index);
        }
    }

    public void removeSection(PlaylistSection section) {
        // Removes the first element equal to the given section; does nothing if it is absent.
        _sections.remove(section);
    }

    public PlaylistSection getSection(int index) {
        // Returns null for any index outside 0 to size-1.
        return (index > -1 && index < _sections.size()) ? _sections.get(index) : null;
    }

    /**
     * Returns the index of the first section whose jump tag matches, ignoring case; a null tag, or
     * no match, gives -1. A section with a null jump tag never matches, since
     * equalsIgnoreCase(null) is false.
     */
    public int getSectionIndexFromJumpTag(String tag) {
        if (tag != null) {
            int index = 0;
            for (PlaylistSection pls : _sections) {
                if (tag.equalsIgnoreCase(pls.getJumpTag())) {
                    return index;
                }
                ++index;
            }
        }

        return -1;
    }

    public PlaylistSection getSectionFromJumpTag(String tag) {
        int index = getSectionIndexFromJumpTag(tag);
        if (index > -1) {
            return getSection(index);
        }

        return null;
    }

    /**
     * Clears the completion state on every section, including sections without verses; the view is
     * read-only but the section objects are changed in place.
     */
    public void resetProgress() {
        for (PlaylistSection section : getSections()) {
            section.setCompleted(false);
            section.setLastIndexForCompletion(0);
        }
    }

    /**
     * Ratio of completed to verse-bearing sections. For example, 4 sections with 1 empty and 2
     * completed gives count 3 and returns 2/3, about 0.667. No sections, or only empty ones, gives
     * 0.
     */
    public float getProgress() {
        int count = getSectionCount();
        if (count > 0) {
            int complete = 0;

            for (PlaylistSection section : getSections()) {
                // Empty sections are removed from the denominator, and their completed flag is not
                // counted.
                if (!section.hasVerses()) {
                    // Skip sections with no data
                    --count;
                    continue;
                }
                if (section.getCompleted()) {
                    ++complete;
                }
            }

            if (count > 0) {
                return ((float) complete / (float) count);
            }
        }

        return 0f;
    }

    /**
     * One flag per section in list order, including sections without verses, unlike getProgress();
     * a playlist with no sections gives an empty array.
     */
    public Boolean[] getProgressBySection() {
        ArrayList<Boolean> list = new ArrayList<Boolean>();

        if (getSectionCount() > 0) {
            for (PlaylistSection section : getSections()) {
                list.add(section.getCompleted());
            }
        }

        return list.toArray(new Boolean[0]);
    }
}
