/*
 * Drives UserContentManager's store of bookmarks, highlights and tags directly. The first test
 * shows that saving at a verse already in use updates the one item there and keeps its creation
 * date and tag links, that colour 0 removes a highlight, and that data survives shutdown and
 * initialize. The second shows that tag names are unique without case and that removing a bookmark
 * or a tag removes its links. The helpers build bookmarks, store tags and map bookmarks to
 * positions.
 */
package com.jalrafen.audiobible.data.usercontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.data.bible.BiblePosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppTestRunner.class)
public class UserContentManagerTest
{
    private static final BiblePosition GENESIS_1_1 = new BiblePosition(0, 0, 0);
    private static final BiblePosition JOHN_1_1 = new BiblePosition(2, 0, 0);

    private UserContentManager store;

    @Before
    public void start()
    {
        StartedApp.managers();
        store = UserContentManager.manager();
    }

    @Test
    public void oneItemPerVerseKeepsItsDateAndTags()
    {
        Bookmark first = bookmark(GENESIS_1_1, "first");
        // A fixed creation time, used to check that a later save at the same verse does not
        // overwrite it.
        first.dateCreated = 1000;
        assertTrue(store.setBookmark(first, false));
        Tag tag = tag("Faith");
        assertTrue(store.setUserContentTags(List.of(tag), first, false));

        Bookmark edited = store.getBookmark(GENESIS_1_1);
        edited.text = "second";
        // Saving the edited copy at the same position replaces the stored text, but there is still
        // one bookmark with dateCreated 1000 and its tag.
        assertTrue(store.setBookmark(edited, false));
        assertEquals(1, store.getBookmarks().size());
        Bookmark stored = store.getBookmark(GENESIS_1_1);
        assertEquals("second", stored.text);
        assertEquals(1000, stored.dateCreated);
        assertEquals(List.of(tag), store.getUserContentTags(stored));

        Highlight highlight = new Highlight();
        highlight.position = JOHN_1_1;
        highlight.color = 4;
        assertTrue(store.setHighlight(highlight, false));
        highlight.color = 0;
        // Saving colour 0 clears the highlight stored with colour 4, so getHighlight then returns
        // null.
        assertTrue(store.setHighlight(highlight, false));
        assertNull(store.getHighlight(JOHN_1_1));

        // the store outlives a restart of the manager
        store.shutdown();
        store.initialize();
        assertEquals("second", store.getBookmark(GENESIS_1_1).text);
    }

    @Test
    public void tagsAreUniqueWithoutCaseAndFilterByLinks()
    {
        Tag faith = tag("Faith");
        Tag again = new Tag();
        again.name = "faith";
        // "faith" is refused because "Faith" is already stored, and lookups by name ignore case as
        // well.
        assertFalse(store.setTag(again));
        assertEquals(faith, store.getTag("FAITH"));
        assertTrue(store.tagExists("fAiTh"));
        // An unknown tag name gives null and not an empty list.
        assertNull(store.getBookmarks("hope"));

        Bookmark genesis = bookmark(GENESIS_1_1, "");
        Bookmark john = bookmark(JOHN_1_1, "");
        assertTrue(store.setBookmark(genesis, false));
        assertTrue(store.setBookmark(john, false));
        store.setUserContentTags(List.of(faith), john, false);
        assertEquals(List.of(JOHN_1_1), positions(store.getBookmarks(faith)));
        assertEquals(List.of(JOHN_1_1), positions(store.getBookmarks("faith")));
        assertEquals(0, store.getHighlights(faith).size());

        // a removed bookmark takes its tag links with it
        assertTrue(store.removeBookmark(john));
        assertEquals(0, store.getBookmarks(faith).size());
        assertTrue(store.setBookmark(bookmark(JOHN_1_1, ""), false));
        // The bookmark added again at John 1:1 starts without the tag that its removed predecessor
        // had.
        assertEquals(0, store.getUserContentTags(store.getBookmark(JOHN_1_1)).size());

        // a removed tag is unlinked from everything
        store.setUserContentTags(List.of(faith), store.getBookmark(GENESIS_1_1), false);
        assertTrue(store.removeTag(faith, false));
        assertEquals(0, store.getTags().size());
        assertEquals(0, store.getUserContentTags(store.getBookmark(GENESIS_1_1)).size());
    }

    private static Bookmark bookmark(BiblePosition position, String text)
    {
        Bookmark bookmark = new Bookmark();
        bookmark.position = position;
        bookmark.text = text;
        return bookmark;
    }

    private Tag tag(String name)
    {
        Tag tag = new Tag();
        tag.name = name;
        // Each test tag must be new, since the helper asserts that setTag succeeds.
        assertTrue(store.setTag(tag));
        return tag;
    }

    private static List<BiblePosition> positions(List<Bookmark> bookmarks)
    {
        return bookmarks.stream().map(b -> b.position).toList();
    }
}
