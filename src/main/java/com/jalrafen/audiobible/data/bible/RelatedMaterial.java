package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;

/**
 * One study material entry of a Bible or book: {"title": ..., "file": ...}, the file named
 * relative to the Bible's html folder. A file ending in ".list" is a list of further entries.
 */
public class RelatedMaterial
{
    private String _title;
    private String _file;

    public RelatedMaterial(JsonReader reader, String htmlPath) throws IOException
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

        if (_title == null)
            _title = "";
        if (_file == null)
            _file = "";
    }

    public String getTitle()
    { return _title; }

    public String getFile()
    { return _file; }
}
