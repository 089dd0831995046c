/*
 * Checks VerseUtils against the sample Bible of the started app. It splits references into book,
 * chapter and verse text, turns a reference into one BiblePosition, and expands a reference into
 * every position it covers. The managers are started before each test and the process ended after
 * it, so each test sees a freshly started app.
 */
package com.jalrafen.audiobible.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.data.bible.BiblePosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** Reference parsing against the sample Bible: Genesis (2 chapters), Psalms (1), John (2), 1 John (1). */
@RunWith(AppTestRunner.class)
public class VerseUtilsTest
{
    @After
    public void close()
    {
        StartedApp.endProcess();
    }

    @Before
    public void start()
    {
        StartedApp.managers();
    }

    @Test
    public void splitsReferencesIntoBookChapterAndVerse()
    {
        assertEquals(List.of("1 John", "1", "4"), VerseUtils.getComponents("1 John 1:4"));
        assertEquals(List.of("John", "2"), VerseUtils.getComponents("  John   2 "));
        assertEquals(List.of("1 John"), VerseUtils.getComponents("1 John"));
        // The singular "Psalm" comes back as the book name "Psalms".
        assertEquals(List.of("Psalms", "1"), VerseUtils.getComponents("Psalm 1"));
        assertEquals(List.of("John", "1", "2-3, 5"), VerseUtils.getComponents("John 1:2-3, 5"));

        // Positions are zero-based book, chapter, verse, with books in the order listed above: "1
        // John 1:4" gives 3, 0, 3. A missing verse gives -1, and the unreadable chapter "1x" gives
        // -2.
        assertEquals(new BiblePosition(3, 0, 3), VerseUtils.getPosition("1 John 1:4"));
        assertEquals(new BiblePosition(2, 1, -1), VerseUtils.getPosition("jn 2"));
        assertEquals(new BiblePosition(1, -2, -1), VerseUtils.getPosition("Psalm 1x"));
        assertTrue(VerseUtils.getPosition("Exodus 1:1").isEmpty());
    }

    @Test
    public void expandsBooksChaptersRangesAndLists()
    {
        // Genesis has 10 verses across its two chapters, and "Gen 1-2" covers the same 10.
        assertEquals(10, VerseUtils.getBiblePositions("Genesis").size());
        assertEquals(dots("2.1.0 2.1.1 2.1.2 2.1.3 2.1.4"), dots(VerseUtils.getBiblePositions("John 2")));
        assertEquals(10, VerseUtils.getBiblePositions("Gen 1-2").size());
        // Dot strings are zero-based too: verses 1-3 become 0 to 2, and verse 5 becomes 4.
        assertEquals(dots("2.0.0 2.0.1 2.0.2 2.0.4"), dots(VerseUtils.getBiblePositions("John 1:1-3, 5")));
        // a range across chapters; a bare number after it continues in the range's last chapter
        assertEquals(dots("2.0.3 2.0.4 2.1.0 2.1.1 2.1.3"), dots(VerseUtils.getBiblePositions("John 1:4-2:2, 4")));
        // verses the Bible lacks and unreadable entries are dropped
        assertEquals(dots("1.0.1 1.0.2"), dots(VerseUtils.getBiblePositions("Psalm 1:2, x, 9, 3")));
        assertEquals(List.of(), VerseUtils.getBiblePositions("Exodus 1"));
    }

    /**
     * The two overloads turn the expected text and the actual positions into lists of dot strings,
     * so a failure shows both sides readably.
     */
    private static List<String> dots(String positions)
    {
        return List.of(positions.split(" "));
    }

    private static List<String> dots(List<BiblePosition> positions)
    {
        List<String> out = new ArrayList<>();
        for (BiblePosition p : positions)
            out.add(p.toDotString());
        return out;
    }
}
