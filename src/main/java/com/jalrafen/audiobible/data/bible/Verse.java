/*
 * Holds one verse's HTML, label and skipped flag, with a position taken from the bible for its
 * chapter and tagged with the verse number. getPlainText removes footnote, verse-marker and ruby
 * annotation elements, converts the HTML to text and collapses line breaks.
 */
package com.jalrafen.audiobible.data.bible;

import android.text.Html;

public class Verse
{
    private final Chapter _chapter;
    private final String _html;
    private final String _label;
    private final boolean _skipped;
    private final BiblePosition _position;

    public Verse(Chapter chapter, int vNum, String html, String label, boolean skipped)
    {
        _chapter = chapter;
        _html = html;
        _label = label;
        _skipped = skipped;
        // The chain requires the chapter to be linked to a book, testament and bible; the position
        // returned for the chapter is then given this verse's number.
        _position = chapter.getBook().getTestament().getBible().getPosition(chapter);
        _position.verse = vNum;
    }

    public Chapter getChapter() {
        return _chapter;
    }

    public String getHTML() {
        return _html;
    }

    public String getPlainText() {

        // Remove footnotes, verse markers and ruby text
        String text = _html.replaceAll("(<sup.+?</sup>)|(<ver(\\s[^>]+)?>.+?</ver>)|(<rt>.+?</rt>)", "");

        // Convert HTML to plain text and normalize line breaks
        text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString();
        text = text.replaceAll("\\r", "");
        // Collapses runs of newlines, so "a\n\n\nb" becomes "a\nb".
        text = text.replaceAll("\\n+", "\n");
        text = text.trim();
        return text;
    }

    public String getLabel() {
        return _label;
    }

    public boolean getSkipped() {
        return _skipped;
    }

    public BiblePosition getBiblePosition() {
        return _position;
    }
}
