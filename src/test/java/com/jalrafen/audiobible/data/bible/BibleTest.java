/*
 * Checks how a Bible is read from its info.def and bible.def files. The bundled sample Bible is
 * used for structure, paths, titles and chapter navigation. Small definitions written into a
 * temporary folder cover verse mappings, book introductions, custom labels and required
 * properties. Each test starts the managers first and ends the process afterwards, so the sample
 * comes from the Library manager's current Bible. Positions are BiblePosition(book, chapter,
 * verse) with zero-based indexes counted across all testaments, so book 2 is the first New
 * Testament book of the sample.
 */
package com.jalrafen.audiobible.data.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppTestRunner.class)
public class BibleTest
{
    @After
    public void close()
    {
        StartedApp.endProcess();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void start()
    {
        // Starting the managers makes the sample the Library manager's current, loaded Bible.
        StartedApp.managers();
    }

    @Test
    public void sampleBibleLoadsItsBooksChaptersAndFiles()
    {
        Bible bible = Library.manager().getCurrentBible();
        assertEquals(2, bible.getTestaments().size());
        assertEquals("Old Testament", bible.getOldTestament().getName());
        assertEquals("New Testament", bible.getNewTestament().getName());
        assertEquals(4, bible.getBooks().size());
        // The search index sits in the Bible's own folder, while chapter audio below resolves
        // under the storage location's audio folder instead.
        assertEquals(bible.getPath() + "/search.db", bible.getSearchIndex());
        assertEquals(List.of("Introduction"), List.of(bible.getRelatedMaterials().get(0).getTitle()));

        Chapter john1 = bible.getChapter(new BiblePosition(2, 0, 0));
        assertEquals(StorageManager.manager().getAbsolutePath("audio") + "/jn1.mp3", john1.getAudioFile());
        assertEquals(bible.getPath() + "/tm/jn1.tm", john1.getTMFile());
        // The audio ID belongs to the testament, reached from the chapter through its book.
        assertEquals("sample_nt_audio", john1.getBook().getTestament().getAudioID());
        assertEquals("In the beginning was the Word, and the Word was with God.", bible.getVerse(new BiblePosition(2, 0, 0)).getPlainText());
        assertEquals(5, john1.getVerses().size());

        // Unloading drops the parsed books, so getBooks returns null until loadBible runs again.
        bible.unloadBible();
        assertNull(bible.getBooks());
    }

    @Test
    public void namesAndStepsThroughPositions()
    {
        Bible bible = Library.manager().getCurrentBible();
        // getPosition matches a book's short name regardless of case ("1 jn" for the "1 Jn" shown
        // below) as well as a full name, and gives an empty position for a book this Bible lacks.
        assertEquals(new BiblePosition(3, 0, 0), bible.getPosition("1 jn"));
        assertEquals(new BiblePosition(1, 0, 0), bible.getPosition("Psalms"));
        assertTrue(bible.getPosition("Exodus").isEmpty());

        // Titles add one to the zero-based chapter and verse, so (2, 1, 4) reads John 2:5; a verse
        // of -1 leaves only the chapter, and a book index past the end gives an empty string.
        assertEquals("John 2:5", bible.getPositionTitle(new BiblePosition(2, 1, 4), Bible.PositionTitleFormat.FULL));
        assertEquals("1 Jn 1:4", bible.getPositionTitle(new BiblePosition(3, 0, 3), Bible.PositionTitleFormat.SHORT));
        assertEquals("Psalms 1", bible.getPositionTitle(new BiblePosition(1, 0, -1), Bible.PositionTitleFormat.FULL));
        assertEquals("", bible.getPositionTitle(new BiblePosition(9, 0, 0), Bible.PositionTitleFormat.FULL));

        // Navigation crosses books: the chapter after (0, 1) is (1, 0), which also comes before
        // John 1, so book 0 has two chapters and book 1 one; the last chapter (3, 0) and the first
        // (0, 0) have no neighbour and return null.
        Chapter genesis2 = bible.getChapter(new BiblePosition(0, 1, 0));
        assertEquals(new BiblePosition(1, 0, 0), bible.getPosition(bible.getNextChapter(genesis2)));
        assertEquals(new BiblePosition(0, 0, 0), bible.getPosition(bible.getPreviousChapter(genesis2)));
        Chapter john1 = bible.getChapter(new BiblePosition(2, 0, 0));
        assertEquals(new BiblePosition(1, 0, 0), bible.getPosition(bible.getPreviousChapter(john1)));
        assertNull(bible.getNextChapter(bible.getChapter(new BiblePosition(3, 0, 0))));
        assertNull(bible.getPreviousChapter(bible.getChapter(new BiblePosition(0, 0, 0))));

        // Verse indexes are bounded by the chapter's count, so Psalms 1 accepts index 5 but not 6,
        // meaning six verses; John has no third chapter.
        assertTrue(bible.validate(new BiblePosition(1, 0, 5)));
        assertFalse(bible.validate(new BiblePosition(1, 0, 6)));
        assertFalse(bible.validate(new BiblePosition(2, 2, 0)));
    }

    @Test
    public void mapsBetweenTextFileAndDisplayNumbering() throws Exception
    {
        // A one-book Bible in the temporary folder; chapter text files are read from its html
        // subfolder.
        String dir = tmp.getRoot().getAbsolutePath();
        FileUtils.write("{\"id\":\"m\",\"name\":\"Mapped\",\"translation\":\"MAP\",\"language\":\"en\"}", dir + "/info.def");
        // Mappings use one-based chapter:verse numbers. Chapter 1 shows two verses but its text
        // file holds three, with verse 2 labelled "2a" and verse 3 marked skipped.
        FileUtils.write("{\"testaments\":[{\"name\":\"NT\",\"books\":[{\"name\":\"Letter\",\"short\":\"Let\","
                + "\"mappings\":[{\"from\":\"1:3\",\"to\":\"2:1\"},{\"from\":\"2:1\",\"to\":\"2:2\"},{\"from\":\"\",\"to\":\"2:9\"}],"
                + "\"chapters\":[{\"index\":1,\"versecount\":2,\"textversecount\":3,\"textfile\":\"a1.html\","
                + "\"customLabels\":[{\"verse\":2,\"label\":\"2a\"}],\"skippedVerses\":[3]},"
                + "{\"index\":2,\"versecount\":2,\"textversecount\":1,\"textfile\":\"a2.html\"}]}]}]}", dir + "/bible.def");
        FileUtils.write("<verse id=\"1\">one</verse><verse id=\"2\">two</verse><verse id=\"3\">three</verse>", dir + "/html/a1.html");
        Bible bible = new Bible(dir + "/info.def", dir + "/bible.def");
        bible.loadBible();

        // FILE_TO_DISPLAY turns text verse 1:3, zero-based (0, 0, 2), into display 2:1 through the
        // first mapping, and DISPLAY_TO_FILE turns it back; text 2:1 moves on to 2:2 through the
        // second mapping, and an unmapped verse such as 1:2 keeps its position.
        assertEquals(new BiblePosition(0, 1, 0), bible.map(new BiblePosition(0, 0, 2), Bible.MapDirection.FILE_TO_DISPLAY));
        assertEquals(new BiblePosition(0, 0, 2), bible.map(new BiblePosition(0, 1, 0), Bible.MapDirection.DISPLAY_TO_FILE));
        assertEquals(new BiblePosition(0, 1, 1), bible.map(new BiblePosition(0, 1, 0), Bible.MapDirection.FILE_TO_DISPLAY));
        assertEquals(new BiblePosition(0, 0, 1), bible.map(new BiblePosition(0, 0, 1), Bible.MapDirection.FILE_TO_DISPLAY));

        // With true, every text verse of chapter 1 is listed at its display position, so the third
        // becomes (0, 1, 0); with false there are two entries, the chapter's display verse count.
        Chapter first = bible.getChapter(new BiblePosition(0, 0, 0));
        assertEquals(List.of(new BiblePosition(0, 0, 0), new BiblePosition(0, 0, 1), new BiblePosition(0, 1, 0)),
                first.getVerseBiblePositions(true));
        assertEquals(2, first.getVerseBiblePositions(false).size());
        List<Verse> verses = first.getVerses();
        assertEquals("2a", verses.get(1).getLabel());
        // The skipped verse is still loaded with its text, so getVerses holds all three text
        // verses.
        assertTrue(verses.get(2).getSkipped());
        assertEquals("three", verses.get(2).getPlainText());
    }

    @Test
    public void loadsABookWhoseIntroductionHasNoAudio() throws Exception
    {
        String dir = tmp.getRoot().getAbsolutePath();
        FileUtils.write("{\"id\":\"i\",\"name\":\"Intro\",\"translation\":\"INT\",\"language\":\"en\"}", dir + "/info.def");
        FileUtils.write("{\"testaments\":[{\"name\":\"NT\",\"books\":[{\"name\":\"Letter\",\"short\":\"Let\",\"book_intro_file\":\"intro.html\","
                + "\"chapters\":[{\"index\":1,\"versecount\":1,\"textfile\":\"a1.html\"}]}]}]}", dir + "/bible.def");
        Bible bible = new Bible(dir + "/info.def", dir + "/bible.def");
        bible.loadBible();

        Book letter = bible.getBooks().get(0);
        assertTrue(letter.hasIntro());
        // The intro file name from book_intro_file is resolved against the Bible's html path.
        assertEquals(bible.getHtmlPath() + "/intro.html", letter.getBookIntro().getIntroTextFilename());
    }

    @Test
    public void readsCustomLabelsWhateverTheOrderOfTheirKeys() throws Exception
    {
        // The two label objects give their keys in different orders, and one carries an extra
        // style key; both still yield their labels.
        String dir = tmp.getRoot().getAbsolutePath();
        FileUtils.write("{\"id\":\"l\",\"name\":\"Labels\",\"translation\":\"LAB\",\"language\":\"en\"}", dir + "/info.def");
        FileUtils.write("{\"testaments\":[{\"name\":\"NT\",\"books\":[{\"name\":\"Letter\",\"short\":\"Let\","
                + "\"chapters\":[{\"index\":1,\"versecount\":2,\"textfile\":\"a1.html\","
                + "\"customLabels\":[{\"label\":\"1a\",\"verse\":1},{\"verse\":2,\"style\":\"x\",\"label\":\"2a\"}]}]}]}]}", dir + "/bible.def");
        FileUtils.write("<verse id=\"1\">one</verse><verse id=\"2\">two</verse>", dir + "/html/a1.html");
        Bible bible = new Bible(dir + "/info.def", dir + "/bible.def");
        bible.loadBible();

        List<Verse> verses = bible.getChapter(new BiblePosition(0, 0, 0)).getVerses();
        assertEquals("1a", verses.get(0).getLabel());
        assertEquals("2a", verses.get(1).getLabel());
    }

    @Test
    public void refusesDefinitionsWithoutRequiredProperties() throws Exception
    {
        String dir = tmp.getRoot().getAbsolutePath();
        FileUtils.write("{\"id\":\"x\",\"name\":\"No translation\"}", dir + "/info.def");
        // Without translation the constructor itself throws, so info.def is checked as soon as the
        // Bible is built.
        expectMissing(() -> new Bible(dir + "/info.def", dir + "/bible.def"), "translation");

        // This info.def has no language and is accepted; the constructor also accepts a bible.def
        // whose chapter lacks versecount, and the error only comes from loadBible.
        FileUtils.write("{\"id\":\"x\",\"name\":\"X\",\"translation\":\"X\"}", dir + "/info.def");
        FileUtils.write("{\"testaments\":[{\"name\":\"NT\",\"books\":[{\"name\":\"B\",\"short\":\"B\",\"chapters\":[{\"textfile\":\"b.html\"}]}]}]}", dir + "/bible.def");
        Bible bible = new Bible(dir + "/info.def", dir + "/bible.def");
        expectMissing(() -> { bible.loadBible(); return bible; }, "versecount");
        FileUtils.write("{\"about\":[]}", dir + "/bible.def");
        expectMissing(() -> { bible.loadBible(); return bible; }, "testaments");
        // After the failed load getTestaments returns null.
        assertNull(bible.getTestaments());
    }

    /**
     * Lets a check wrap both the constructor and a void loadBible call, which returns the Bible,
     * while still throwing checked exceptions, which Supplier cannot.
     */
    private interface Load
    {
        Object run() throws Exception;
    }

    /**
     * Passes only when the load throws MissingPropertyException whose message names the property
     * in single quotes; any other exception propagates and fails the test, and a normal return
     * reaches fail.
     */
    private static void expectMissing(Load load, String property) throws Exception
    {
        try
        {
            load.run();
            fail("loaded without " + property);
        }
        catch (MissingPropertyException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains("'" + property + "'"));
        }
    }
}
