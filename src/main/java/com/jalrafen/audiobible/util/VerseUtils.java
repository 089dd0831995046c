/*
 * Turns typed Bible references such as "John 3:16-18,20" into zero-based BiblePosition values
 * against the current Bible. getComponents splits the text into book, chapter and verse strings.
 * getPosition maps these to a single position with markers for missing or non-numeric parts.
 * getBiblePositions expands them into every verse covered and hands hyphenated verse spans to
 * expandRange. Chapters and verses are one-based in the text and zero-based in the results.
 */
package com.jalrafen.audiobible.util;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VerseUtils {

    /**
     * One component returns every verse of the book. Two give a chapter or a chapter range, so
     * "John 3-5" covers chapters 2 to 4. Three give a comma-separated verse list. A book resolved
     * to a negative index yields an empty list in the first two cases.
     */
    public static List<BiblePosition> getBiblePositions(String verse) {
        Bible bible = (Managers.get(Library.class)).getCurrentBible();
        BiblePosition position;
        List<BiblePosition> ref = new ArrayList<>();
        List<String> values = VerseUtils.getComponents(verse);
        if (values.size() > 0) {
            position = bible.getPosition(values.get(0));
            if (values.size() < 3) {
                if (position.book > -1) {
                    int start = -1;
                    int end = -1;
                    if (values.size() == 2) {
                        // A single chapter such as "3" sets both start and end to 2, selecting
                        // just that chapter.
                        values = Arrays.asList(values.get(1).split("-"));
                        start = Integer.parseInt(values.get(0)) - 1;
                        end = Integer.parseInt(values.get(values.size() - 1)) - 1;
                    }
                    int i = 0;
                    for (Chapter chapter : bible.getBook(position).getChapters()) {
                        if ((start == -1 && end == -1) || (i >= start && i <= end)) {
                            for (int j = 0; j < chapter.getVerseCount(); j++) {
                                BiblePosition bp = position.copy();
                                bp.chapter = i;
                                bp.verse = j;

                                ref.add(bp);
                            }
                        }
                        i++;
                    }
                }
            } else if (values.size() == 3) {
                // position changes as entries are read, so a chapter set by one entry carries over
                // to the entries after it. With chapter "3", the list "16-18,4:2,5" gives chapter
                // 2 verses 15 to 17, then chapter 3 verse 1, then chapter 3 verse 4.
                List<String> refValues = Arrays.asList(values.get(2).split(","));
                position.chapter = Integer.parseInt(values.get(1)) - 1;
                for (String value : refValues) {
                    try {
                        value = value.trim();
                        if (value.indexOf('-') != -1) {
                            List<BiblePosition> list = expandRange(value, position);
                            ref.addAll(list);

                            // An empty range list makes this get throw, and the catch below then
                            // skips the entry.
                            position = list.get(list.size() - 1).copy();
                        } else {
                            if (value.indexOf(':') != -1) {
                                String[] items = value.split(":");
                                position.chapter = Integer.parseInt(items[0]) - 1;
                                value = items[1];
                            }

                            BiblePosition bp = position.copy();
                            bp.verse = Integer.parseInt(value) - 1;

                            // Single verses are kept only when the Bible validates them; ranges
                            // are filtered inside expandRange.
                            if (bible.validate(bp)) {
                                ref.add(bp);
                            }
                        }
                    } catch (Exception e) {
                        // Malformed entries are skipped.
                    }
                }
            }
        }

        return ref;
    }

    /**
     * Only a string with exactly one hyphen is expanded; otherwise the list is empty. Example from
     * chapter 2: "36-4:3" covers verse 35 to that chapter's last verse, then chapter 3 verses 0 to
     * 2. An end that cannot be parsed falls back to the start verse, or to 0 when start is not
     * positive.
     */
    private static ArrayList<BiblePosition> expandRange(String range, BiblePosition startingPos) {
        ArrayList<BiblePosition> list = new ArrayList<>();

        String[] items = range.split("-");
        if (items.length == 2) {
            Library library = Managers.get(Library.class);
            int start;
            // Without a valid start, the range collapses to its first verse.
            int end = 0;
            boolean hasStart = true;
            int startChapter = startingPos.chapter;
            int endChapter = startingPos.chapter;

            try {
                if (items[0].indexOf(':') == -1) {
                    startChapter = startingPos.chapter;
                    start = Integer.parseInt(items[0]) - 1;
                } else {
                    String[] values = items[0].split(":");
                    startChapter = Integer.parseInt(values[0]) - 1;
                    endChapter = startChapter;
                    start = Integer.parseInt(values[1]) - 1;
                }
            } catch (Exception e) {
                start = 0;
                hasStart = false;
            }

            if (hasStart) {
                try {
                    if (items[1].indexOf(':') != -1) {
                        String[] values = items[1].split(":");
                        endChapter = Integer.parseInt(values[0]) - 1;
                        end = Integer.parseInt(values[1]) - 1;
                    } else {
                        end = Integer.parseInt(items[1]) - 1;
                    }
                } catch (Exception e) {
                    end = (start > 0) ? start : 0;
                }
            }

            // When the end chapter comes before the start chapter, or the end verse before the
            // start verse, nothing is added.
            for (int i = startChapter; i <= endChapter; i++) {
                BiblePosition position;
                position = startingPos.copy();
                position.chapter = i;

                // The chapter is needed only to find the last verse of chapters before the end
                // chapter.
                Chapter chapter = library.getCurrentBible().getChapter(position);
                int startVerse = 0;

                if (i == startChapter) {
                    startVerse = start;
                }
                int endVerse = (i == endChapter) ? end : chapter.getVerseCount() - 1;

                for (int j = startVerse; j <= endVerse; j++) {
                    // Copying before each change keeps every added position a separate object.
                    position = position.copy();
                    position.verse = j;

                    if (library.getCurrentBible().validate(position)) {
                        list.add(position);
                    }
                }
            }
        }

        return list;
    }

    /**
     * A null input, a missing Bible or any exception, including a number too large for int,
     * returns a new default BiblePosition instead of throwing.
     */
    public static BiblePosition getPosition(String strVerseID) {
        try {
            if (strVerseID != null) {
                List<String> components = VerseUtils.getComponents(strVerseID);
                int componentsCount = components.size();
                if (componentsCount > 0) {
                    Bible bible = Managers.get(Library.class).getCurrentBible();
                    if (bible != null) {
                        BiblePosition position = bible.getPosition(components.get(0));

                        // -1 marks a missing component, -2 a non-numeric one.
                        position.chapter = -1;
                        position.verse = -1;

                        if (componentsCount > 1) {
                            if (TextUtils.isDigitsOnly(components.get(1))) {
                                position.chapter = Integer.parseInt(components.get(1)) - 1;
                            } else {
                                position.chapter = -2;
                            }

                            if (componentsCount > 2) {
                                if (TextUtils.isDigitsOnly(components.get(2))) {
                                    position.verse = Integer.parseInt(components.get(2)) - 1;
                                } else {
                                    position.verse = -2;
                                }
                            }
                        }

                        return position;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return new BiblePosition();
    }

    /**
     * verse must not be null. "Psalm" is first changed to "Psalms" and runs of whitespace are
     * collapsed. "John 3:16" then splits at the colon into "John 3" and "16", and at the last
     * space into "John" and "3", giving three components.
     */
    public static ArrayList<String> getComponents(String verse) {
        ArrayList<String> components = new ArrayList<>();
        verse = verse.trim().replace("Psalm ", "Psalms ").replaceAll("\\s\\s+", " ");

        if (verse.length() > 0) {
            int pos = verse.indexOf(':');

            // A colon at the very start or end sends the text to the no-colon branch, so "John 3:"
            // gives "John" and "3".
            if (pos > 0 && pos != verse.length() - 1) {
                // Split 4:5 reference into components.
                String strChapter;
                String strVerse;
                String book = verse.substring(0, pos);
                strVerse = verse.substring(pos + 1);

                // Get book name and chapter components.
                pos = book.lastIndexOf(' ');
                // A space at index 0 or 1 is not taken as the book/chapter separator; in that case
                // only the book is added and the verse part is dropped.
                if (pos > 1) {
                    strChapter = book.substring(pos + 1);
                    book = book.substring(0, pos);
                } else {
                    strChapter = null;
                }

                // Have at least the book here.
                components.add(book);
                if (strChapter != null && strChapter.length() == 0) {
                    strChapter = null;
                }
                if (strChapter != null) {
                    components.add(strChapter);

                    // Skip an empty verse component.
                    if (!strVerse.isEmpty()) {
                        components.add(strVerse);
                    }
                }
            } else {
                // Split 4 reference into components.
                verse = verse.replace(":", "");
                String[] items = verse.split(" ");
                String strChapter = items[items.length - 1];
                // The last word counts as a chapter if it contains any digit, so "Psalm 23" gives
                // "Psalms" and "23", while "Genesis" stays a single component.
                if (strChapter.matches(".*\\d+.*")) {
                    verse = verse.replace(" " + strChapter, "");
                    components.add(verse);
                    components.add(strChapter);
                } else {
                    components.add(verse);
                }
            }
        }

        return components;
    }
}
