/*
 * Reads one book object from a streaming JsonReader into a Book tied to its Testament, building
 * Chapter, RelatedMaterial and Mapping children from nested arrays as it goes. The constructor
 * stores the testament before parsing because intro and related-material paths are resolved
 * against the testament's bible HTML path during load. Once the object is consumed, required
 * properties are checked. A missing name, short name or chapter list ends construction with a
 * MissingPropertyException, while a missing standard name falls back to the name. The BookIntro is
 * built only after parsing, so both intro keys may appear in any order.
 */
package com.jalrafen.audiobible.data.bible;

import android.graphics.Color;
import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Book
{

// Private Member Variables
    private final Logger _logger = LoggerFactory.getLogger(Book.class);

    /**
     * Assigned before load runs, since load and the error message reach the bible through it.
     */
    private final Testament _testament;
    /**
     * Already joined with the bible HTML path; only kept until the constructor turns it into a
     * BookIntro.
     */
    private String _introFilename;
    /**
     * Stored exactly as read, without joining it to any directory.
     */
    private String _introAudioFilename;
    private String _shortName;
    private String _name;
    /**
     * Falls back to _name when the JSON has no "standardname" key.
     */
    private String _standardName;
    // Color as ARGB, parsed from an "r,g,b" or "r,g,b,a" string
    private int _color;

    /**
     * Null until "chapters" is read; load rejects a null or empty list, so a constructed Book
     * holds at least one chapter.
     */
    private ArrayList<Chapter> _chapters;
    /**
     * Null when the JSON has no "relatedMaterial" key, and the getter then returns null too.
     */
    private ArrayList<RelatedMaterial> _relatedMaterials;
    /**
     * Only holds entries whose "from" and "to" were both non-empty.
     */
    private ArrayList<Mapping> _mappings;
    /**
     * Non-null only when "book_intro_file" was present.
     */
    private BookIntro _bookIntro = null;


// Public Properties
    public Testament getTestament()              { return _testament; }

    public String getName()                  { return _name; }
    public String getShortName()                  { return _shortName; }
    public String getStandardName()                  { return _standardName; }
    public int getColor() { return _color;}
    public boolean hasIntro()                     { return _bookIntro != null; }
    public BookIntro getBookIntro()              { return _bookIntro; }

    public List<Chapter> getChapters()
    {
        // Read-only view over the live list, and null is passed through instead of an empty list.
        return _chapters != null ? Collections.unmodifiableList(_chapters) : null;
    }

    public List<RelatedMaterial> getRelatedMaterials()
    {
        return _relatedMaterials != null ? Collections.unmodifiableList(_relatedMaterials) : null;
    }

    public List<Mapping> getMappings()
    {
        return _mappings != null ? Collections.unmodifiableList(_mappings) : null;
    }

    Book(JsonReader jsonReader, Testament testament) throws MissingPropertyException,
        IOException
    {
        _testament = testament;
        // load needs _testament already set because it resolves file paths through the testament's
        // bible.
        load(jsonReader);

        // If book intro filenames were loaded....
        if (_introFilename != null) {
            // Instantiate the book intro object.
            _bookIntro = new BookIntro(_introFilename, _introAudioFilename, this);
        }

    }

    private void load(JsonReader jsonReader)
        throws MissingPropertyException, IOException
    {
        jsonReader.beginObject();
        while(jsonReader.hasNext())
        {
            String name = jsonReader.nextName();
            // Unknown keys are skipped so the reader stays aligned on the next name; a repeated
            // key overwrites the earlier value.
            switch (name)
            {
                case "name":
                    _name = jsonReader.nextString();
                    break;
                case "standardname":
                    _standardName = jsonReader.nextString();
                    break;
                case "short":
                    _shortName = jsonReader.nextString();
                    break;
                case "color":
                    // The warnings inside use _name, which is still null if "color" comes before
                    // "name" in the object.
                    _color = stringToColor(jsonReader.nextString());
                    break;
                case "book_intro_file" :
                    // Set the filename of the book intro HTML file.
                    // This is temporarily stored but the actual BookIntro object is instantiated later.
                    _introFilename = FileUtils.combine(getTestament().getBible().getHtmlPath(), jsonReader.nextString());
                    break;
                case "book_intro_audio_file" :
                    _introAudioFilename = jsonReader.nextString();
                    break;
                case "relatedMaterial" :
                    _relatedMaterials = readRelatedMaterialProperties( jsonReader );
                    break;
                case "mappings":
                    _mappings = readMappingsProperty(jsonReader);
                    break;
                case "chapters":
                    _chapters = readChaptersProperty(jsonReader);
                    break;
                default:
                    jsonReader.skipValue();
                    break;
            }
        }
        // Checks run only after the whole object is consumed, so key order does not affect
        // required properties.
        jsonReader.endObject();

        // An empty name counts as missing, but an empty standardname is kept because only null
        // triggers the fallback.
        if (_name == null || _name.isEmpty())         { throwMissingException("name"); }
        if (_standardName == null )         { _standardName = _name; }
        if (_shortName == null || _shortName.isEmpty())         { throwMissingException("short"); }
        // throwMissingException always throws, so construction stops at the first missing property
        // in the order name, short, chapters.
        if (_chapters == null || _chapters.size() == 0) { throwMissingException("chapters"); }

    }

    private ArrayList<Chapter> readChaptersProperty(JsonReader jsonReader)
            throws MissingPropertyException, IOException
    {
        ArrayList<Chapter> chapters = new ArrayList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext())
        {
            // Each Chapter consumes exactly one array element from the reader and gets this book
            // as its parent.
            chapters.add( new Chapter(jsonReader, this) );
        }

        jsonReader.endArray();
        return chapters;
    }

    private ArrayList<RelatedMaterial> readRelatedMaterialProperties( JsonReader jsonReader ) throws IOException
    {
        ArrayList<RelatedMaterial> relatedMaterialList = new ArrayList<>();
        jsonReader.beginArray();
        while (jsonReader.hasNext())
        {
            // Each element is parsed with the bible's HTML path as its base directory.
            relatedMaterialList.add( new RelatedMaterial(jsonReader, _testament.getBible().getHtmlPath() ));
        }
        jsonReader.endArray();
        return relatedMaterialList;
    }

    private ArrayList<Mapping> readMappingsProperty( JsonReader jsonReader )
        throws IOException
    {
        ArrayList<Mapping> mappings = new ArrayList<>();

        String from;
        String to;
        String name;

        jsonReader.beginArray();
        while (jsonReader.hasNext())
        {
            // Reset for each element so a value from the previous mapping cannot carry over.
            from = null;
            to = null;

            jsonReader.beginObject();
            while (jsonReader.hasNext())
            {
                name = jsonReader.nextName();
                switch (name) {
                    case "from":
                        from = jsonReader.nextString();
                        break;
                    case "to":
                        to = jsonReader.nextString();
                        break;
                    default:
                        jsonReader.skipValue();
                        break;
                }
            }

            // Incomplete entries are dropped, e.g. {"from":"a"} yields no Mapping.
            if ( from != null && ! from.isEmpty() && to != null && !to.isEmpty())
            {
                mappings.add( new Mapping(from, to) );
            }
            // Called for every element, kept or not, so the reader moves on to the next array
            // item.
            jsonReader.endObject();
        }
        jsonReader.endArray();

        return mappings;
    }

    // Returns 0 if the string is not a valid color
    private int stringToColor(String s)
    {
        int color = 0;

        // Example: "255,128,0" gives three parts and alpha 255, "255,128,0,64" gives alpha 64, and
        // "255,128" goes to the else branch.
        String[] colors = s.split(",");
        if (colors.length == 3 || colors.length == 4)
        {
            try {
                int red     = Integer.parseInt(colors[0]);
                int green   = Integer.parseInt(colors[1]);
                int blue    = Integer.parseInt(colors[2]);
                int alpha   = colors.length == 4 ? Integer.parseInt(colors[3]) : 255;
                // Color.argb packs the channels into one int in alpha, red, green, blue order.
                color = Color.argb(alpha, red, green, blue);
            }
            catch (NumberFormatException nfe)
            {
                // A string with spaces such as "255, 128, 0" also lands here, because
                // Integer.parseInt rejects " 128", leaving color 0.
                _logger.warn("Invalid color string (" + s + ") for book '" + _name + "'. Values should be 0...255");
            }
        }
        else
        {
            _logger.warn("Invalid color string (" + s + ") for book '" + _name + "'. Format should be r,g,b or r,g,b,a");
        }

        return color;

    }

    private void throwMissingException(String property)
            throws MissingPropertyException
    {
        // The name may still be null here because name is the first property checked.
        String error = "Failed to create book \'" + (_name == null ? "null" : _name) +
                "\' in testament \'" + _testament.getName() +
                "\' in bible \'" + _testament.getBible().getName() + "\'.";

        throw new MissingPropertyException(property, error);
    }
}
