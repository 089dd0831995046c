/*
 * Exercises FileUtils path joining, unzipping, copying, reading, writing and deleting inside a
 * JUnit temporary folder. It also uses bundled assets addressed by paths under "/android_asset".
 * The zip helper builds each test's archives from name and content pairs. Before each test a fresh
 * StorageManager is registered with Managers.
 */
package com.jalrafen.audiobible.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(AppTestRunner.class)
public class FileUtilsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String root;

    @Before
    public void storage()
    {
        // unzipping a bundled asset goes through the cache folder that the storage manager names
        Managers.set(StorageManager.class, new StorageManager());
        // The rule makes a new folder for every test, so root changes each time and nothing
        // carries over between tests.
        root = tmp.getRoot().getAbsolutePath();
    }

    @Test
    public void combinesRelativeAndAbsoluteParts()
    {
        // The nested call yields "sample/info.def", and joining that to root puts exactly one
        // slash between the parts.
        assertEquals(root + "/sample/info.def", FileUtils.combine(root, FileUtils.combine("sample", "info.def")));
        // An asset path is joined like any other absolute path.
        assertEquals("/android_asset/bibles/a.zip", FileUtils.combine("/android_asset/bibles", "a.zip"));
    }

    @Test
    public void unzipsAllOrChosenEntriesAndRefusesEscapingOnes() throws IOException
    {
        // Three entries, two of them in subfolders that unzip must create.
        String zip = zip("pack.zip", "bible.def", "{}", "html/jn1.html", "<verse/>", "tm/jn1.tm", "0 400");

        FileUtils.unzip(zip, root + "/all");
        assertEquals("<verse/>", FileUtils.read(root + "/all/html/jn1.html"));
        assertEquals("0 400", FileUtils.read(root + "/all/tm/jn1.tm"));

        // Only the named entries are extracted, and a name missing from the archive is skipped
        // without an error, so the only thing created is the "tm" folder.
        FileUtils.unzip(zip, root + "/some", "tm/jn1.tm", "missing.txt");
        assertArrayEquals(new String[] {"tm"}, FileUtils.list(root + "/some"));

        // The entry "../outside.txt" would resolve to root itself, one level above the target.
        // Unzip must throw IOException and must not write the file.
        String evil = zip("evil.zip", "../outside.txt", "x");
        try
        {
            FileUtils.unzip(evil, root + "/evil");
            fail("an entry outside the target was written");
        }
        catch (IOException expected)
        {
        }
        assertFalse(new File(root, "outside.txt").exists());
    }

    @Test
    public void unzipsBundledAssetThroughTheCache() throws IOException
    {
        // The bundled sample archive holds an info.def with the id "sample" and six files under
        // tm.
        FileUtils.unzip("/android_asset/bibles/sample.sample.1.zip", root + "/sample");
        assertTrue(FileUtils.read(root + "/sample/info.def").contains("\"id\": \"sample\""));
        assertEquals(6, FileUtils.list(root + "/sample/tm").length);
    }

    @Test
    public void copiesFilesFoldersAndAssetsAndDeletesTrees() throws IOException
    {
        FileUtils.write("one", root + "/src/a.txt");
        FileUtils.write("two", root + "/src/sub/b.txt");

        // With true the copy is a move: the whole tree arrives and the source folder is gone.
        FileUtils.copy(root + "/src", root + "/moved", true);
        assertFalse(FileUtils.exists(root + "/src"));
        assertEquals("two", FileUtils.read(root + "/moved/sub/b.txt"));

        // A single asset file and then a whole asset folder are copied; the folder holds six
        // files.
        FileUtils.copy("/android_asset/audio/jn1.mp3", root + "/audio/jn1.mp3");
        assertTrue(new File(root, "audio/jn1.mp3").length() > 0);
        FileUtils.copy("/android_asset/audio", root + "/all-audio");
        String[] audio = FileUtils.list(root + "/all-audio");
        Arrays.sort(audio);
        // After sorting, "1jn1.mp3" comes first because digits sort before letters.
        assertEquals("1jn1.mp3", audio[0]);
        assertEquals(6, audio.length);

        // Deleting an existing tree returns true, and a path that never existed returns false.
        assertTrue(FileUtils.delete(root + "/moved"));
        assertFalse(new File(root, "moved").exists());
        assertFalse(FileUtils.delete(root + "/never"));
    }

    /**
     * Entries alternate name and content, so an odd count would fail on the missing content.
     * Returns the archive's absolute path.
     */
    private String zip(String name, String... entries) throws IOException
    {
        File file = new File(root, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
        {
            for (int i = 0; i < entries.length; i += 2)
            {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file.getAbsolutePath();
    }
}
