/*
 * Holds one playlist section: an ordered list of entries, each of whose text expands to Bible
 * positions, plus a name, description, jump tag, visibility schedule and completion state.
 * getBiblePositions flattens the entries' positions in entry order. getPauseIndexes and
 * getProgress both count against that flattened list. getHTML renders the section with the current
 * Bible from Library and licence checks from BillingManager. It adds the playlist header, the
 * playlist description before the first section and an end marker after the last, using this
 * section's index in the owning playlist's section list.
 */
package com.jalrafen.audiobible.data.usercontent;

import android.content.Context;
import android.text.TextUtils;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistSection {
    /**
     * Entries start empty and the visibility info starts as a new default object, so
     * isVisibleToUser has something to delegate to until a caller replaces it.
     */
    public PlaylistSection(Playlist playlist) {
        _playlist = playlist;

        _entries = new ArrayList<>();

        _visibleFromDateTimeInfo = new PlaylistVisibleFromDateTime();
    }

    public PlaylistSection copy() {
        return copy(_playlist);
    }

    /**
     * Taking the playlist as a parameter lets the copy belong to another playlist, which matters
     * because getHTML finds its header, description and index through that owner. Entries are
     * rebuilt with entry.copy() and the visibility info with its copy constructor. The completion
     * flag and last index are not carried over, so a copy starts at false and 0.
     */
    public PlaylistSection copy(Playlist playlist) {
        final PlaylistSection copy = new PlaylistSection(playlist);

        copy.setName(_name);
        copy.setDescription(_description);
        copy.setJumpTag(_jumpTag);
        copy.setVisibleFromDateTimeInfo(new PlaylistVisibleFromDateTime(_visibleFromDateTimeInfo));

        for (PlaylistSectionEntry entry : _entries) {
            copy.addEntry(entry.copy());
        }

        return copy;
    }

    /**
     * Back reference to the owning playlist, read only by getHTML.
     */
    private final Playlist _playlist;

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setJumpTag(String jumpTag) {
        _jumpTag = jumpTag;
    }

    public String getJumpTag() {
        return _jumpTag;
    }

    public void setCompleted(boolean completed){_completed = completed;}

    public boolean getCompleted(){return _completed;}

    /**
     * Zero-based index of the last completed position in the flattened getBiblePositions list;
     * getProgress turns it into a fraction.
     */
    public void setLastIndexForCompletion(int lastIndex){_lastIndexForCompletion = lastIndex;}

    public int getLastIndexForCompletion(){return _lastIndexForCompletion;}

    public void setDescription(String description) { _description = description; }

    public String getDescription() {
        return _description;
    }

    public boolean isVisibleToUser() {
        return getVisibleFromDateTimeInfo().isVisibleToUser();
    }

    public PlaylistVisibleFromDateTime getVisibleFromDateTimeInfo() {
        return _visibleFromDateTimeInfo;
    }

    public void setVisibleFromDateTimeInfo(PlaylistVisibleFromDateTime visibleFromDateTimeInfo) {
        _visibleFromDateTimeInfo = visibleFromDateTimeInfo;
    }

    public void addEntry(PlaylistSectionEntry entry) {
        addEntry(entry, _entries.size());
    }

    /**
     * The index must be between 0 and the current size; ArrayList throws IndexOutOfBoundsException
     * otherwise.
     */
    public void addEntry(PlaylistSectionEntry entry, int index) {
        _entries.add(index, entry);
    }

    /**
     * Copies the elements into the section's own list rather than keeping the caller's list; null
     * just leaves the section empty.
     */
    public void setEntries(List<PlaylistSectionEntry> entries) {
        _entries.clear();
        if (entries != null) {
            _entries.addAll(entries);
        }
    }

    /**
     * Only checks for non-empty entry text, not whether that text parses to any Bible positions.
     */
    public boolean hasVerses() {
        for (PlaylistSectionEntry entry : _entries) {
            if ((entry.getText() != null) && !entry.getText().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when there are no entries, so callers must null-check.
     * Otherwise it returns a read-only view that reflects later addEntry or setEntries calls.
     */
    public List<PlaylistSectionEntry> getEntries() {
        if (_entries.size() > 0) {
            return Collections.unmodifiableList(_entries);
        } else {
            return null;
        }
    }

    /**
     * Out-of-range indexes, including negative ones, give null instead of throwing.
     */
    public PlaylistSectionEntry getEntry(int index) {
        if ((index > -1) && (index < _entries.size())) {
            return _entries.get(index);
        } else {
            return null;
        }
    }

    public int getEntryCount() {
        return _entries.size();
    }

    /**
     * Builds a new list on every call, concatenating each entry's positions in entry order.
     */
    public ArrayList<BiblePosition> getBiblePositions() {
        ArrayList<BiblePosition> biblePositions = new ArrayList<>();

        for (PlaylistSectionEntry entry : _entries) {
            final List<BiblePosition> entryBiblePositions = entry.getBiblePositions();
            if (entryBiblePositions != null) {
                biblePositions.addAll(entryBiblePositions);
            }
        }

        return biblePositions;
    }

    /**
     * Each pause index is the running count of positions up to and including the pausing entry.
     * For entries with 3, 2 and 4 positions where only the second pauses, the result is [5]. A
     * pausing entry with zero positions adds the current count again, which can repeat a value.
     */
    public ArrayList<Integer> getPauseIndexes() {
        ArrayList<Integer> pauseIndexes = new ArrayList<>();

        int biblePositionCount = 0;
        for (PlaylistSectionEntry entry : _entries) {
            final List<BiblePosition> entryBiblePositions = entry.getBiblePositions();
            if (entryBiblePositions != null) {
                biblePositionCount += entryBiblePositions.size();
                if (entry.isPauseAfterPlay()) {
                    pauseIndexes.add(biblePositionCount);
                }
            }
        }

        return pauseIndexes;
    }

    public String getHTML() {
        final Library library = Managers.get(Library.class);
        final Bible bible = library.getCurrentBible();
        final BillingManager billingManager = Managers.get(BillingManager.class);
        final StringBuilder htmlBuilder = new StringBuilder();

        htmlBuilder.append("<center><p class=\"header\">");
        // Gives -1 when this object is not in the owner's list. The playlist description is then
        // skipped, and the footer appears only if that list is empty.
        final int sectionIndex = _playlist.getSections().indexOf(this);
        final String playlistName = _playlist.getName();
        htmlBuilder.append((playlistName != null) ? TextUtils.htmlEncode(playlistName) : "");
        htmlBuilder.append("</p></center>");

        if (sectionIndex == 0) {
            final String description = _playlist.getDescription();
            if (description != null && description.length() > 0) {
                htmlBuilder.append("<p class=\"description\">");
                // The playlist description is appended without HTML encoding, so any markup in it
                // renders as is; the same holds for the section description below.
                htmlBuilder.append(description);
                htmlBuilder.append("</p>");
            }
        }

        if (_name != null && _name.length() > 0) {
            htmlBuilder.append("<center><p class=\"subheader\">");
            // Encoding runs before newlines become <br/>, so the inserted tags are not themselves
            // escaped.
            htmlBuilder.append(TextUtils.htmlEncode(_name).replace("\n", "<br/>"));
            htmlBuilder.append("</p></center>");
        }

        if (_description != null && _description.length() > 0) {
            htmlBuilder.append("<p class=\"description\">");
            htmlBuilder.append(_description);
            htmlBuilder.append("</p>");
        }

        // True means the licence alert is still due for the current chapter. It is set back to
        // true at each chapter heading and cleared once the alert is written, so each chapter run
        // shows at most one alert.
        boolean purchaseAlertShown = true;

        BiblePosition lastBiblePosition = null;
        for (PlaylistSectionEntry entry : _entries) {
            String entryDescription = fixUpDescription(entry.getDescription());
            if (!TextUtils.isEmpty(entryDescription)) {
                htmlBuilder.append("<i>");
                htmlBuilder.append(entryDescription);
                htmlBuilder.append("</i><br/>");
            }

            // Clearing the last position makes the next verse print a book and chapter heading
            // even when it continues the previous chapter.
            final boolean forceBookChapterIndication = entry.getForceBookChapterIndication();
            if (forceBookChapterIndication) {
                lastBiblePosition = null;
            }

            final List<BiblePosition> biblePositions = entry.getBiblePositions();
            if (biblePositions != null) {
                for (BiblePosition position : biblePositions) {
                    // Entry positions are in display numbering; they are mapped to file numbering
                    // only to fetch the verse, while headings and the licence check use the
                    // display position. A null verse still gets a heading, with an empty book
                    // name, and still updates lastBiblePosition.
                    final BiblePosition filePosition = bible.map(position, Bible.MapDirection.DISPLAY_TO_FILE);
                    final Verse verse = bible.getVerse(filePosition);

                    if (lastBiblePosition == null || lastBiblePosition.book != position.book || lastBiblePosition.chapter != position.chapter) {
                        htmlBuilder.append("<b>");
                        htmlBuilder.append((verse != null) ? verse.getChapter().getBook().getName() : "");
                        htmlBuilder.append(" ");
                        // Chapters are zero-based, so chapter 0 is shown as 1.
                        htmlBuilder.append(position.chapter + 1);
                        htmlBuilder.append("</b><br/>");

                        // Show the alert for each new chapter.
                        purchaseAlertShown = true;
                    }

                    if (verse != null) {
                        if (billingManager.canJumpToBiblePosition(position)) {
                            htmlBuilder.append(verse.getHTML());
                        } else {
                            if (purchaseAlertShown) {
                                htmlBuilder.append("<purchase_alert>");
                                htmlBuilder.append(LanguageUtils.getLocalizedString(BibleApplication.getContext(),
                                        R.string.license_required_to_view_content, UserSettings.getPreferredLocale()));
                                htmlBuilder.append("</purchase_alert>");
                                purchaseAlertShown = false;
                            }

                            // Add the verse but hide its text.
                            htmlBuilder.append(verse.getHTML().replaceAll("<verse ", "<verse style=\"display: none;\""));
                        }
                    }

                    lastBiblePosition = position;
                }
            }
        }

        // Show Playlist footer if its last section
        Context context = BibleApplication.getContext();

        // The localized marker is looked up on every call, though it is only used for the last
        // section.
        final String END_OF_PLAYLIST_MARKER = LanguageUtils.getLocalizedString(context,
                R.string.end_of_playlist_marker, UserSettings.getPreferredLocale());

        if (sectionIndex == _playlist.getSections().size() - 1){
            htmlBuilder.append("<fieldset class=\"footer\"><legend>");
            htmlBuilder.append(END_OF_PLAYLIST_MARKER);
            htmlBuilder.append("</legend></fieldset>");
        }
        return htmlBuilder.toString();
    }

    /**
     * Counts the last index as inclusive. With 10 positions and a last index of 4 the result is 5
     * / 10 = 0.5. The default index 0 already gives 1 / size, and the value is not clamped to 1.
     */
    public float getProgress(){
        // Re-parses every entry's text through getBiblePositions on each call.
        int size = getBiblePositions().size();
        if (size == 0) {
            return 0f;
        }
        //index starts at 0, so add 1 to LastIndexForCompletion for verse count
        float verseCount = _lastIndexForCompletion+1;
        return verseCount/size;
    }

    // Returns the description unchanged.
    private String fixUpDescription(String description) {
        return description;
    }

    private String _name;
    private String _description;
    private String _jumpTag;
    private PlaylistVisibleFromDateTime _visibleFromDateTimeInfo;
    /**
     * Owned by the section and only handed out as a read-only view.
     */
    private final ArrayList<PlaylistSectionEntry> _entries;

    private boolean _completed;

    private int _lastIndexForCompletion;
}
