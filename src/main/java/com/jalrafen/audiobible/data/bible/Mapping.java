package com.jalrafen.audiobible.data.bible;

/**
 * One verse remap of a book, read from its "mappings" list. Both ends are one-based "chapter:verse"
 * strings, for example {"from": "3:17", "to": "4:1"}: "from" is the numbering of the text file and
 * "to" the numbering shown. Held zero-based; an unreadable end never matches.
 */
public class Mapping
{
    private final int _fromChapter;
    private final int _fromVerse;
    private final int _toChapter;
    private final int _toVerse;

    public Mapping(String from, String to)
    {
        int[] f = parse(from);
        int[] t = parse(to);
        _fromChapter = f[0];
        _fromVerse = f[1];
        _toChapter = t[0];
        _toVerse = t[1];
    }

    public int getFromChapter() { return _fromChapter; }
    public int getFromVerse() { return _fromVerse; }
    public int getToChapter() { return _toChapter; }
    public int getToVerse() { return _toVerse; }

    public boolean fromMatches(int chapter, int verse)
    {
        return _fromChapter >= 0 && _fromChapter == chapter && _fromVerse == verse;
    }

    public boolean toMatches(int chapter, int verse)
    {
        return _toChapter >= 0 && _toChapter == chapter && _toVerse == verse;
    }

    private static int[] parse(String value)
    {
        String[] parts = value.trim().split(":");
        try
        {
            if (parts.length == 2)
                return new int[] { Integer.parseInt(parts[0].trim()) - 1, Integer.parseInt(parts[1].trim()) - 1 };
        }
        catch (NumberFormatException ignored)
        {
        }
        return new int[] { -1, -1 };
    }
}
