/*
 * Checks how the Library scans the bibles folder under the storage location and installs Bible
 * packages from zip files. Each test starts the managers, which record sample.sample.1.zip as
 * installed, and ends the process afterwards. The zip helper repacks the installed sample folder
 * under a chosen file name with a rewritten version, so install decisions can be driven by file
 * name and version alone.
 */
package com.jalrafen.audiobible.data.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(AppTestRunner.class)
public class LibraryTest
{
    @After
    public void close()
    {
        StartedApp.endProcess();
    }

    /**
     * Absolute path of the bibles folder; the sample Bible lives in its subfolder named by the
     * identifier "sample".
     */
    private String bibles;

    @Before
    public void start()
    {
        StartedApp.managers();
        bibles = StorageManager.manager().getAbsolutePath("bibles");
    }

    @Test
    public void loadsEachCompleteFolderOnceAndSkipsTheRest() throws IOException
    {
        assertTrue(UserSettings.getBoolean("previous_install:sample.sample.1.zip"));
        // broken has both definition files but its info.def lacks translation, lonely has no
        // bible.def, and sample2_tmp is an install folder left behind.
        FileUtils.write("{\"id\":\"broken\",\"name\":\"Broken\"}", bibles + "/broken/info.def");
        FileUtils.write("{}", bibles + "/broken/bible.def");
        FileUtils.write("{}", bibles + "/lonely/info.def");
        FileUtils.write("x", bibles + "/sample2_tmp/part.txt");

        // A fresh Library over the same folder, not the manager's instance, so initialize scans
        // the disk as it is now.
        Library library = new Library(bibles);
        library.initialize();

        assertTrue(library.isInitialized());
        assertEquals(List.of("sample"), ids(library));
        // The left-over _tmp folder is deleted, while the unreadable broken folder is skipped but
        // kept on disk.
        assertFalse("a left-over install folder is removed", new File(bibles, "sample2_tmp").exists());
        assertTrue(new File(bibles, "broken").exists());
        assertEquals(null, library.getBible("broken"));
        assertTrue(library.bibleInstalled("sample"));
    }

    @Test
    public void installsOnlyNewerVersionsAndKeepsTheSelection() throws IOException
    {
        Library library = Library.manager();
        Bible before = library.getCurrentBible();
        // A package named with version 1, already installed, is refused and left in place; a
        // package without a version in its name is refused even though its info.def says version
        // 3.
        String v1 = zip("sample.sample.1.zip", 1);
        assertFalse(library.installBible(v1));
        assertTrue("a refused package is left alone", new File(v1).exists());
        assertFalse(library.installBible(zip("sample.zip", 3)));

        // Version 2 installs: the zip is deleted, no sample_tmp folder remains, and the current
        // Bible is replaced by a newly loaded object with the same identifier.
        String v2 = zip("sample.sample.2.zip", 2);
        assertTrue(library.installBible(v2));
        assertFalse(new File(v2).exists());
        assertFalse(new File(bibles, "sample_tmp").exists());
        Bible after = library.getCurrentBible();
        assertNotSame(before, after);
        assertEquals("sample", after.getIdentifier());
        assertEquals(2, after.getVersion());
        assertNotNull("the new current Bible is loaded", after.getBooks());
        assertEquals(List.of("sample"), ids(library));
    }

    @Test
    public void anUpdateThatFailsToUnzipKeepsTheInstalledBible() throws IOException
    {
        Library library = Library.manager();
        String v2 = zip("sample.sample.2.zip", 2);
        byte[] whole = Files.readAllBytes(Paths.get(v2));
        // Truncating the zip to half its bytes makes extraction fail; the package is still
        // deleted, and the installed sample keeps both definition files.
        Files.write(Paths.get(v2), Arrays.copyOf(whole, whole.length / 2));

        assertFalse(library.installBible(v2));
        assertFalse(new File(v2).exists());
        assertTrue(new File(bibles, "sample/info.def").exists());
        assertTrue(new File(bibles, "sample/bible.def").exists());
        assertFalse(new File(bibles, "sample_tmp").exists());
    }

    private static List<String> ids(Library library)
    {
        List<String> ids = new ArrayList<>();
        for (Bible b : library.getBibles())
            ids.add(b.getIdentifier());
        return ids;
    }

    /** The installed sample Bible packed again under the given name, with the given version. */
    private String zip(String name, int version) throws IOException
    {
        // Each regular file under the sample folder becomes an entry named by its path relative to
        // that folder, so the definition files sit at the archive root.
        Path source = Paths.get(bibles, "sample");
        File zip = new File(StorageManager.manager().getCachePath(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); Stream<Path> files = Files.walk(source))
        {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                String entry = source.relativize(file).toString();
                out.putNextEntry(new ZipEntry(entry));
                byte[] bytes = Files.readAllBytes(file);
                // Only info.def is changed, by replacing the exact text "version": 1, so any other
                // spacing in that file would leave the version at 1.
                if (entry.equals("info.def"))
                    bytes = new String(bytes).replace("\"version\": 1", "\"version\": " + version).getBytes();
                out.write(bytes);
                out.closeEntry();
            }
        }
        return zip.getAbsolutePath();
    }
}
