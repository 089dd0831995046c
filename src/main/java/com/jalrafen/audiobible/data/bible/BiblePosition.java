/*
 * A position holds three plain ints and is passed around by value through copy, parsed from and
 * written to the dot form, and sent between components as a Parcelable. Comparison goes book, then
 * chapter, then verse, and equality and hashing use the same three fields. toFormalName turns it
 * into a title through the current Bible, falling back to the dot form.
 */
package com.jalrafen.audiobible.data.bible;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A zero-based book/chapter/verse address in display numbering. -1 marks an unset part, so the
 * default position is empty. Kept to the three public fields so Gson stores it as they are.
 */
public class BiblePosition implements Parcelable {

    public int book;
    public int chapter;
    public int verse;

    public BiblePosition() {
        this(-1, -1, -1);
    }

    public BiblePosition(int book, int chapter, int verse) {
        this.book = book;
        this.chapter = chapter;
        this.verse = verse;
    }

    public BiblePosition copy() {
        return new BiblePosition(book, chapter, verse);
    }

    public boolean isEmpty() {
        // Only the book is checked, so a position with book 0 and chapter -1 is not empty.
        return book < 0;
    }

    public boolean inSameChapter(BiblePosition other) {
        return other != null && book == other.book && chapter == other.chapter;
    }

    /**
     * Compares book first, then chapter, then verse; for example 1.5.0 is before 2.0.0. other must
     * not be null, and equal positions are neither before nor after each other.
     */
    public boolean before(BiblePosition other) {
        if (book != other.book)
            return book < other.book;
        if (chapter != other.chapter)
            return chapter < other.chapter;
        return verse < other.verse;
    }

    public boolean after(BiblePosition other) {
        return other.before(this);
    }

    /**
     * Zero-based "book.chapter.verse", for example "42.2.15".
     */
    public String toDotString() {
        return String.format(Locale.US, "%d.%d.%d", book, chapter, verse);
    }

    /**
     * Reads toDotString's form. A null or unreadable string gives an empty position.
     */
    public static BiblePosition fromDotString(String value) {
        BiblePosition position = new BiblePosition();
        if (value != null) {
            // For example, "42.2.15" gives book 42, chapter 2 and verse 15, while "42.2" has two
            // parts and stays empty.
            String[] parts = value.trim().split("\\.");
            if (parts.length == 3) {
                try {
                    position.book = Integer.parseInt(parts[0]);
                    position.chapter = Integer.parseInt(parts[1]);
                    position.verse = Integer.parseInt(parts[2]);
                } catch (NumberFormatException e) {
                    // A fresh position throws away any parts set before the bad one, so "3.x.1"
                    // does not keep book 3.
                    position = new BiblePosition();
                }
            }
        }
        return position;
    }

    /**
     * The full title in the current Bible, for example "John 3:16"; the dot form when no Bible is
     * loaded.
     */
    public String toFormalName() {
        Library library = Library.manager();
        Bible bible = library != null ? library.getCurrentBible() : null;
        if (bible != null && bible.getBook(this) != null)
            return bible.getPositionTitle(this, Bible.PositionTitleFormat.FULL);
        return toDotString();
    }

    @Override
    public String toString() {
        return toDotString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof BiblePosition))
            return false;
        BiblePosition other = (BiblePosition) o;
        return book == other.book && chapter == other.chapter && verse == other.verse;
    }

    @Override
    public int hashCode() {
        // For example, 42.2.15 hashes to (42000 + 2) * 1000 + 15 = 42002015; with chapter and
        // verse in 0 to 999 each position gets its own value.
        return (book * 1000 + chapter) * 1000 + verse;
    }

    //region Parcelable
    protected BiblePosition(Parcel in) {
        // Fields are read in the order writeToParcel writes them: book, chapter, verse.
        book = in.readInt();
        chapter = in.readInt();
        verse = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(book);
        dest.writeInt(chapter);
        dest.writeInt(verse);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BiblePosition> CREATOR = new Creator<BiblePosition>() {
        @Override
        public BiblePosition createFromParcel(Parcel in) {
            return new BiblePosition(in);
        }

        @Override
        public BiblePosition[] newArray(int size) {
            return new BiblePosition[size];
        }
    };
    //endregion
}
