/*
 * Static file helpers: extracting one entry from a zip archive, copying through file channels,
 * creating an empty .nomedia marker, and reading or writing a whole file as a string. read and
 * write open their streams through createInputStream and createOutputStream, which use
 * java.nio.file from API level 26 and plain file streams below it.
 */
package com.jalrafen.resourcelib;

import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("unused")
public class FileUtils
{
	/**
	 * Writes the first non-directory entry of the archive to outputFile and returns true; an
	 * archive with no entries, or with only directories, returns false and creates no output file.
	 */
	public static boolean extractFile(String sFile, String outputFile) throws IOException
	{
		try (FileInputStream inputStream = new FileInputStream(sFile))
		{
			final int BUFFER = 2048;
			boolean bTransferred = false;
			boolean bDone = false;

			ZipInputStream zin = new ZipInputStream(inputStream);
			try
			{
				// Only the first non-directory entry is extracted
				while (!bDone)
				{
					ZipEntry ze = zin.getNextEntry();
					if (ze == null)
					{
						bDone = true;
						break;
					}

					if (!ze.isDirectory())
					{
						try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile))
						{
							int count;
							byte[] data = new byte[BUFFER];
							// read on a ZipInputStream returns -1 at the end of the current entry,
							// not the end of the archive.
							while ((count = zin.read(data, 0, BUFFER)) != -1)
							{
								fileOutputStream.write(data, 0, count);
							}
							fileOutputStream.close();
						}
						bTransferred = true;
						bDone = true;
					}

					zin.closeEntry();
				}
			}
			finally
			{
				zin.close();
			}

			return bTransferred;
		}
	}

	public static void copy(File src, File dst) throws IOException
	{
		FileInputStream inStream = null;
		FileOutputStream outStream = null;

		try
		{
			// Any existing destination is deleted first and the result of delete is not checked;
			// FileOutputStream then creates or truncates the file.
			dst.delete();
			inStream = new FileInputStream(src);
			outStream = new FileOutputStream(dst);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			// transferTo is called in a loop until the whole length of the source has been moved.
			long size = inChannel.size();
			long position = 0;
			while (position < size)
			{
				position += inChannel.transferTo(position, size - position, outChannel);
			}
		}
		finally
		{
			if (inStream != null)
			{
				inStream.close();
			}

			if (outStream != null)
			{
				outStream.close();
			}
		}
	}

	/**
	 * Does nothing when the directory does not exist or the marker is already there; an
	 * IOException while creating the empty file is ignored.
	 */
	public static void createNoMediaFile(String sPath)
	{
		File dirBase = new File(sPath);
		if (dirBase.exists())
		{
			File noMedia = new File(dirBase + "/.nomedia");
			if (!noMedia.exists())
			{
				try
				{
					FileOutputStream out = new FileOutputStream(noMedia);
					out.flush();
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	public static String read(String path) throws IOException
	{
		File file = new File(path);
		return read(file);
	}

	public static String read(File file) throws IOException
	{
		return read(createInputStream(file));
	}

	public static String read(InputStream inputstream) throws IOException
	{
		Scanner sc = new Scanner(inputstream, "UTF-8");
		// \A matches only at the start of the input, so the whole stream becomes one token; an
		// empty stream yields null rather than an empty string.
		sc.useDelimiter("\\A");
		String sTemp = sc.hasNext() ? sc.next() : null;
		sc.close();
		return sTemp;
	}

	public static void write(String sData, File output) throws IOException
	{
		try (BufferedOutputStream writer = new BufferedOutputStream(createOutputStream(output), 2048))
		{
			byte[] data = sData.getBytes();
			writer.write(data, 0, data.length);
		}
	}

	private static InputStream createInputStream(File file) throws IOException
	{
		// Files and File.toPath are available on Android only from API 26 (O), which is why the
		// version is checked before using them.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Files.newInputStream(file.toPath()) : new FileInputStream(file);
	}

	private static OutputStream createOutputStream(File file) throws IOException
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Files.newOutputStream(file.toPath()) : new FileOutputStream(file);
	}
}
