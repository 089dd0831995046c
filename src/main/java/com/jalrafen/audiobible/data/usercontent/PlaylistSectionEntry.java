/*
 * Holds one playlist item whose text is a semicolon-separated list of verse references.
 * getBiblePositions splits the text on ';', trims each part and collects
 * VerseUtils.getBiblePositions results in order, so "A; B" yields A's positions followed by B's.
 * The pause flag is read by PlaylistSection.getPauseIndexes, and the force flag makes
 * PlaylistSection.getHTML start a new book and chapter heading.
 */
package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.util.VerseUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistSectionEntry {
    public PlaylistSectionEntry() {
    }

    /**
     * Copies all six fields; the strings are shared, which is harmless since Java strings are
     * immutable.
     */
    public PlaylistSectionEntry copy() {
        final PlaylistSectionEntry copy = new PlaylistSectionEntry();

        copy.setText(_text);
        copy.setDisplayText(_displayText);
        copy.setDescription(_description);
        copy.setDuration(_duration);
        copy.setPauseAfterPlay(_pauseAfterPlay);
        copy.setForceBookChapterIndication(_forceBookChapterIndication);

        return copy;
    }

    public void setPauseAfterPlay(boolean pauseAfterPlay) {
        _pauseAfterPlay = pauseAfterPlay;
    }

    public boolean isPauseAfterPlay() {
        return _pauseAfterPlay;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    public String getDisplayText() {
        return _displayText;
    }

    public void setDisplayText(String displayText) {
        _displayText = displayText;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) { _description = description; }

    public int getDuration() {
        return _duration;
    }

    public void setDuration(int duration) {
        _duration = duration;
    }

    public boolean getForceBookChapterIndication() {
        return _forceBookChapterIndication;
    }

    public void setForceBookChapterIndication(boolean forceIndication) {
        _forceBookChapterIndication = forceIndication;
    }

    /**
     * Never returns null: null text gives an empty list. A new list is built and the text
     * re-parsed on every call.
     */
    public List<BiblePosition> getBiblePositions() {
        final ArrayList<BiblePosition> biblePositions = new ArrayList<>();

        if (_text != null) {
            for (String verseString : _text.split(";")) {
                biblePositions.addAll(VerseUtils.getBiblePositions(verseString.trim()));
            }
        }

        return biblePositions;
    }

    private String _text;
    private String _displayText;
    private String _description;
	private boolean _pauseAfterPlay;
    private int _duration;
    private boolean _forceBookChapterIndication;
}
