/*
 * Helpers for study notes: they classify a note's display mode from a notedisplay attribute, turn
 * cross-reference strings into article file URLs or verse ids, cut one anchored element out of a
 * note file, and parse eight-digit verse ids into zero-based positions.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.data.bible.BiblePosition;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyNoteUtils {
    public enum NoteType {
        UNKNOWN,
        INLINE,
        POPUP
    }

    private static final Logger _logger = LoggerFactory.getLogger(StudyNoteUtils.class);

    private StudyNoteUtils() {
    }

    /**
     * Only the first tag carrying notedisplay is examined, and its value is compared ignoring
     * case. So '<span notedisplay="Popup" class="n">' gives POPUP, while a null input or any value
     * other than popup or inline gives UNKNOWN.
     */
    public static NoteType getType(String notes) {
        NoteType type = NoteType.UNKNOWN;

        if (notes != null) {
            String pattern = "<[^>]+?notedisplay=['\"](.+?)['\"].+?>";
            Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher matcher = regex.matcher(notes);
            if (matcher.find()) {
                String match = matcher.group(1);
                if (match != null) {
                    if (match.equalsIgnoreCase("popup")) {
                        type = NoteType.POPUP;
                    } else if (match.equalsIgnoreCase("inline")) {
                        type = NoteType.INLINE;
                    }
                }
            }
        }

        return type;
    }

    /*
        //[book]:[verse]:xref:[article_name]#[anchor_id]
     */
    public static String convertXrefToURL(String xref, String articlesPath) {
        String url = null;
        String[] values = xref.split(":");

        // Extract the important components (file name and anchor point)...
        if (values.length == 4 && values[2].equalsIgnoreCase("xref")) {
            values = values[3].split("#");
            if (values.length == 2) {
                url = FileUtils.combine(articlesPath, values[0]);
                url = "file://" + url + "#" + values[1];
            }
        }

        return url;
    }

    /**
     * "//verse_menu:12345" yields "12345"; a different first part (compared ignoring case) or no
     * colon gives null.
     */
    public static String getXrefVerseId(String xref) {
        String verseID = null;
        String[] values = xref.split(":");
        if (values.length >= 2 && values[0].equalsIgnoreCase("//verse_menu")) {
            verseID = values[1];
        }

        return verseID;
    }

    public static String extract(String url)
    {
        // The part after '#' names the element id; without it the whole file is returned. If
        // reading fails the result is null, because value is set only after the read.
        String value = null;
        String fragment = null;

        if (url != null) {
            try {
                int pos = url.indexOf("#");
                if (pos != -1) {
                    fragment = url.substring(pos + 1);
                    url = url.substring(0, pos);
                }

                // Get entire note "file"
                String file = FileUtils.read(url.replace("file://", ""));
                value = file;

                if (fragment != null) {
                    // Extract footnote
                    String tag = getElementType(fragment, file);
                    // The lazy match ends at the first closing tag of the same type, so an element
                    // nested inside one of its own kind is cut at the inner closing tag. When
                    // nothing matches, the whole file stays the result.
                    String pattern = "<" + tag + " id=['\"]" + fragment + "['\"].+?</" + tag + ">";
                    Pattern regex = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    Matcher matcher = regex.matcher(file);
                    if (matcher.find()) {
                        value = matcher.group();
                    }
                }
            } catch (MalformedURLException e) {
                _logger.error("Invalid note url.", e);
            } catch (IOException e) {
                _logger.error("Unable to read note " + url + ".", e);
            }
        }

        return value;
    }

    public static BiblePosition positionFromVerseID(String url) {
        // Takes the last eight digits of the string: two for the book and three each for chapter
        // and verse, all one-based. Example: "43003016" gives book 42, chapter 2, verse 15.
        String pattern = "([0-9]{2})([0-9]{3})([0-9]{3})$";
        return getPositionFromString(Pattern.compile(pattern), url);
    }

    public static BiblePosition position(String url) {
        // Same digit layout as a verse id, but read after "#v" in a URL that has at least one
        // character before the '#'.
        String pattern = ".+?#v([0-9]{2})([0-9]{3})([0-9]{3})";
        return getPositionFromString(Pattern.compile(pattern), url);
    }

    private static BiblePosition getPositionFromString(Pattern regex, String str) {
        BiblePosition position = null;

        Matcher matcher = regex.matcher(str);
        if (matcher.find() && matcher.groupCount() >= 3) {
            position = new BiblePosition();
            position.book = Integer.parseInt(matcher.group(1)) - 1;
            position.chapter = Integer.parseInt(matcher.group(2)) - 1;
            position.verse = Integer.parseInt(matcher.group(3)) - 1;
        }

        return position;
    }

    /*----------------------------------------------------------------------------------------------
        Private helper methods.
    ----------------------------------------------------------------------------------------------*/

    private static String getElementType(String id, String html) {
        String type = null;
        // Tag names must be lowercase letters, digits or underscores, and this match is
        // case-sensitive, unlike the element search in extract; no match returns null.
        String pattern = "<([a-z0-9_]+?) id=['\"]" + id + "['\"]";
        Matcher matcher = Pattern.compile(pattern).matcher(html);
        if (matcher.find()) {
            type = matcher.group(1);
        }
        return type;
    }
}
