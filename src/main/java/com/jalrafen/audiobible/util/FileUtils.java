/*
 * Static helpers for paths, copying, zip archives, text reading and writing, and recursive
 * deletion. A path that begins with "/android_asset/" is served from the application's
 * AssetManager, and any other path goes to java.io.File. This lets most methods read packaged
 * assets and files on storage through the same string path. The private stream helpers hold this
 * rule, and the output helper creates missing parent directories. copy tries a rename before it
 * falls back to a byte copy, and unzip copies an asset archive to the cache directory before it
 * extracts it.
 */
package com.jalrafen.audiobible.util;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils
{
    private static Logger _logger;
    private static Logger getLogger()
    {
        if (_logger == null)
        {
            _logger = LoggerFactory.getLogger(FileUtils.class);
        }
        return _logger;
    }

    private FileUtils(){}

    public static String getParentDir(String url)
    {
        // Returns null when the path has no parent part, such as "a.txt".
        return new File(url).getParent();
    }

    public static String getFilename(String url)
    {
        return new File(url).getName();
    }

    public static String combine(String path, String filename)
    {
        // For example, combine("/data", "a.txt") gives "/data/a.txt".
        return new File(path, filename).getPath();
    }

    public static boolean exists(String url)
    {
        boolean exists = false;
        File f;

        if (url != null)
        {
            try
            {
                // An asset path counts as existing when the asset listing returns an array; an
                // IOException leaves the result false.
                if (url.startsWith("/android_asset/"))
                {
                    try
                    {
                        String[] items = FileUtils.list(url);
                        exists = items != null;
                    }
                    catch (IOException ex)
                    {
                    }
                }
                else
                {
                    f = new File(url);
                    exists = f.exists();
                }
            }
            catch (Exception ex)
            {
                getLogger().error("Error checking if path exists: " + url, ex);
            }
        }

        return exists;
    }

    public static String[] list(String url) throws IOException
    {
        String[] list = null;

        if (url.startsWith("/android_asset/"))
        {
            // The prefix is removed because AssetManager takes paths relative to the assets root.
            list = BibleApplication.getContext().getAssets().list(url.replace("/android_asset/", ""));
        }
        else
        {
            // File.list returns null when the path is missing or is not a directory.
            list = new File(url).list();
        }
        return list;
    }

    public static void mkdir(String url)
    {
        new File(url).mkdir();
    }

    public static boolean isDirectory(String url) throws IOException
    {
        if (url.startsWith("/android_asset/"))
        {
            //Don't know if this is the ideal way to check is a folder but it works
            String [] list = list(url);
            // A non-empty listing means a directory, so an empty asset folder is reported as not a
            // directory.
            return list.length != 0;
        }

        return new File(url).isDirectory();
    }

    public static void copy(String srcPath, String destPath) throws IOException
    {
        copy(srcPath, destPath, false);
    }

    public static void copy(String srcPath, String destPath, boolean deleteSrc) throws IOException
    {
        //Attempt to rename/move the file. If this fails then copy
        File srcDir = new File(srcPath);
        File destDir = new File(destPath);
        // A rename moves the data without copying it. It fails for asset paths and can fail across
        // file systems, and then the code below copies the bytes.
        if (!srcDir.renameTo(destDir))
        {
            if (isDirectory(srcPath))
            {
                mkdir(destPath);
                String [] files = list(srcPath);
                for (String f : files)
                {
                    // Children are copied with deleteSrc false; the recursive delete below removes
                    // the whole source tree at once.
                    copy(FileUtils.combine(srcPath, f), FileUtils.combine(destPath, f));
                }
            }
            else
            {
                try (InputStream input = getInputStream(srcPath); OutputStream output = getOutputStream(destPath))
                {
                    copy(input, output);
                }
            }
        }
        // Assets are read-only, so they are never deleted even when deleteSrc is true.
        if (deleteSrc && !srcPath.startsWith("/android_asset/"))
        {
            delete(srcPath);
        }
    }

    /**
     * Does not close either stream; the caller owns them. unzip relies on this to keep the
     * ZipInputStream open between entries.
     */
    private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException
    {
        //Copy files with buffered streams
        BufferedInputStream bufIn = new BufferedInputStream(inputStream);
        BufferedOutputStream bufOut = new BufferedOutputStream(outputStream);

        byte[] buffer = new byte[8192];
        int inc = 0;
        while ((inc = bufIn.read(buffer, 0, buffer.length)) != -1)
        {
            bufOut.write(buffer, 0, inc);
        }

        // Flushed before the sync, so the buffered bytes reach the file descriptor first.
        bufOut.flush();

        //Make sure the data is written to disk
        if (outputStream instanceof FileOutputStream)
        {
            ((FileOutputStream)outputStream).getFD().sync();
        }
    }

    public static void unzip(String zipPath, String destPath, String...filesToExtract) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;

        try
        {
            if (zipPath.startsWith("/android_asset/"))
            {
                //Copy zip to local cache and process from there
                String filename = zipPath.substring(zipPath.lastIndexOf("/") + 1);
                // For example, "/android_asset/data/books.zip" is staged as "books.zip" in the
                // cache directory. Any older copy is deleted first.
                String cachePath = FileUtils.combine(Managers.get(StorageManager.class).getCachePath(), filename);

                delete(cachePath);
                copy(zipPath, cachePath);
                // The cache path has no asset prefix, so the recursive call takes one of the
                // extraction branches.
                unzip(cachePath, destPath, filesToExtract);
                return;
            }

            if (filesToExtract == null || filesToExtract.length == 0)
            {
                //Unzip all files in zip archive
                in = new ZipInputStream(getInputStream(zipPath));
                ZipInputStream zIn = (ZipInputStream)in;
                ZipEntry entry;
                // Reads the archive in order. Directory entries create nothing themselves, because
                // getOutputStream creates parent folders for each file.
                while ((entry = zIn.getNextEntry()) != null)
                {
                    // Called for every entry, directories too, so an archive with any escaping
                    // name fails with an IOException.
                    String filePath = resolveEntryPath(destPath, entry.getName());
                    if (!entry.isDirectory())
                    {
                        //Extract file
                        try
                        {
                            out = getOutputStream(filePath);
                        }
                        catch(Exception ex)
                        {
                            //Retry once, rethrow if it fails again
                            out = getOutputStream(filePath);
                        }

                        copy(zIn, out);
                        out.close();
                    }

                    //Next entry
                    zIn.closeEntry();
                }
                in.close();
            }
            else
            {
                //Extract only files of interest
                try (ZipFile zipFile = new ZipFile(zipPath))
                {
                    ZipEntry entry;
                    for (String file : filesToExtract)
                    {
                        if ((entry = zipFile.getEntry(file)) != null)
                        {
                            // Uses the requested name, which equals the entry name, so it is
                            // checked the same way.
                            String filePath = resolveEntryPath(destPath, file);
                            in = zipFile.getInputStream(entry);
                            try
                            {
                                out = getOutputStream(filePath);
                            }
                            catch(Exception ex)
                            {
                                //Retry once, rethrow if it fails again
                                out = getOutputStream(filePath);
                            }

                            copy(in, out);
                            in.close();
                            out.close();
                        }
                    }
                }
            }
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
            if (out != null)
            {
                out.close();
            }
        }
    }

    private static String resolveEntryPath(String destPath, String entryName) throws IOException
    {
        File destDir = new File(destPath).getCanonicalFile();
        File target = new File(destDir, entryName).getCanonicalFile();
        // Both paths are made canonical first. For example, with destination /data/out, the entry
        // "../x" resolves to /data/x, fails the prefix test and throws. The separator stops
        // /data/outside from matching /data/out.
        if (!target.equals(destDir) && !target.getPath().startsWith(destDir.getPath() + File.separator))
        {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        // Returns the path without canonical form, built the same way as other callers build their
        // paths.
        return FileUtils.combine(destPath, entryName);
    }

    public static void zip(String[] paths, String zipPath) throws IOException
    {
        FileOutputStream dest = null;
        ZipOutputStream out = null;

        try
        {
            //Open zipPath for output
            dest = new FileOutputStream(zipPath);
            out = new ZipOutputStream(new BufferedOutputStream(dest));

            byte[] data = new byte[2048];
            //Add files to zipPath
            int count;
            for (String path : paths)
            {
                try (FileInputStream fi = new FileInputStream(path); BufferedInputStream origin = new BufferedInputStream(fi, 2048))
                {
                    // Only the part after the last "/" is kept, so each file sits at the archive
                    // root. Two inputs with the same file name make putNextEntry throw a
                    // ZipException for the duplicate entry.
                    String fileName = path.substring(path.lastIndexOf("/") + 1);
                    ZipEntry entry = new ZipEntry(fileName);
                    out.putNextEntry(entry);
                    while ((count = origin.read(data, 0, 2048)) != -1)
                    {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
        }
        finally
        {
            //Close everything
            if (out != null)
            {
                // Closing the ZipOutputStream writes the archive's central directory; without it
                // the file would not be a readable zip.
                out.close();
            }
            if (dest != null)
            {
                dest.close();
            }
        }
    }

    public static boolean extractFile(int nZipItemIndex, String pszZipFileName, String pszZipItemName) throws IOException
    {
        try (FileInputStream fi = new FileInputStream(pszZipFileName); BufferedInputStream bis = new BufferedInputStream(fi); ZipInputStream zis = new ZipInputStream(bis))
        {
            //Extracts the nZipItemIndex-th non-directory entry of the zip to pszZipItemName
            //Returns true if the entry was found and extracted.

            int len = 2048;
            int i = 0;
            ZipEntry ze;
            boolean res = false;
            byte data[] = new byte[len];
            boolean bOutputOpen = false;

            // Stops after the first extraction. If the archive has fewer matching entries, it ends
            // and returns false.
            while (!bOutputOpen && (ze = zis.getNextEntry()) != null)
            {
                if (!ze.isDirectory())
                {
                    // The index counts only non-directory entries from zero. For entries "d/",
                    // "a.txt", "b.txt", index 1 extracts "b.txt".
                    if (i == nZipItemIndex)
                    {
                        //open output
                        try (FileOutputStream fos = new FileOutputStream(pszZipItemName); BufferedOutputStream bos = new BufferedOutputStream(fos, len))
                        {
                            //Transfer bytes
                            while ((len = zis.read(data)) != -1)
                            {
                                bos.write(data, 0, len);
                            }

                            bOutputOpen = true;
                            res = true;
                        }
                    }

                    i++;
                }
            }

            return res;
        }
    }

    public static String read(String path) throws IOException
    {
        InputStream in = getInputStream(path);
        return read(in);
    }

    public static String read(File f) throws IOException
    {
        InputStream in = new FileInputStream(f);
        return read(in);
    }

    public static String read(InputStream in)
    {
        // The "\A" delimiter matches only the start of input, so the whole stream is read as one
        // UTF-8 token. Closing the scanner also closes the stream.
        Scanner scan = new Scanner(in, "UTF-8").useDelimiter("\\A");
        // An empty stream gives null, not an empty string.
        String result = (scan.hasNext() ? scan.next() : null);
        scan.close();

        return result;
    }

    public static String readText(InputStream in) throws IOException
    {
        // Collects all bytes before decoding, so an empty stream gives "". The stream is left open
        // for the caller.
        ByteArrayOutputStream absOut = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int inc = 0;

        while ((inc = in.read(buffer)) != -1)
        {
            absOut.write(buffer, 0, inc);
        }

        //Set text to that read
        return absOut.toString(StandardCharsets.UTF_8.name());
    }

    public static void write(String data, String path) throws IOException
    {
        try (BufferedOutputStream bufOut = new BufferedOutputStream(getOutputStream(path), 2048))
        {
            // Uses the platform default charset; the file is created or overwritten, not appended
            // to.
            byte bytes[] = data.getBytes();
            bufOut.write(bytes, 0, bytes.length);
        }
    }

    public static boolean delete(String path)
    {
        //Ensure directories are emptied before deletion
        return delete(new File(path));
    }
    public static boolean delete(File directory)
    {
        String [] files;
        // Depth-first, so a directory is emptied before its own delete. A child that cannot be
        // removed makes the parent's delete return false.
        if (directory.isDirectory())
        {
            if ((files = directory.list()) != null)
            {
                for (String file : files)
                {
                    delete(new File(directory, file));
                }
            }
        }

        return _delete(directory);
    }

    private static boolean _delete(File directory)
    {
        //Rename to a temporary name before deleting
        File temp = new File(directory.getAbsolutePath() + System.currentTimeMillis());
        directory.renameTo(temp);

        return temp.delete();
    }

    private static InputStream getInputStream(String fullPath) throws IOException
    {
        InputStream in;
        if (fullPath.startsWith("/android_asset/"))
        {
            in = BibleApplication.getContext().getAssets().open(fullPath.replace("/android_asset/", ""));
        }
        else
        {
            in = getInputStream(new File(fullPath));
        }
        return in;
    }

    private static InputStream getInputStream(File f) throws IOException
    {
        return new FileInputStream(f);
    }

    private static OutputStream getOutputStream(String outputPath) throws IOException
    {
        return getOutputStream(new File(outputPath));
    }

    private static OutputStream getOutputStream(File f) throws IOException
    {
        //Ensure the parent directories of f exist before writing stream
        File parent = f.getParentFile();

        // mkdirs returns true only when it created something, so the log entry appears only for
        // new folders.
        if (parent != null && parent.mkdirs())
        {
            getLogger().debug("dirs made for " + f.getAbsolutePath());
        }

        return new FileOutputStream(f);
    }

    public static String[] listWithPath(String dir)
    {
        File f = new File(dir);
        // Null for a missing path or a path that is not a directory, which becomes an empty array
        // below.
        File[] files = f.listFiles();

        if (files != null)
        {
            List<String> out = new ArrayList<>();

            for (File dirFile : files)
            {
                out.add(dirFile.getAbsolutePath());
            }

            return out.toArray(new String[0]);
        }

        return new String[0];
    }
}
