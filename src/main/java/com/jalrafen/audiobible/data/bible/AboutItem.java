/*
 * Reads one about entry from a JsonReader placed at its object and consumes that whole object,
 * unknown keys included, so the caller's array loop can go on to the next entry.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;

/**
 * One "about" page of a Bible package: {"title": ..., "file": ...}, the file named relative to the
 * Bible's html folder.
 */
public class AboutItem
{
    private String _title;
    private String _file;

    AboutItem(JsonReader reader, String htmlPath) throws IOException
    {
        reader.beginObject();
        while (reader.hasNext())
        {
            switch (reader.nextName())
            {
                case "title":
                    _title = reader.nextString();
                    break;
                case "file":
                    _file = FileUtils.combine(htmlPath, reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // A missing title becomes an empty string, while a missing "file" key leaves getFile null.
        if (_title == null)
            _title = "";
    }

    public String getTitle()
    { return _title; }

    public String getFile()
    { return _file; }
}
