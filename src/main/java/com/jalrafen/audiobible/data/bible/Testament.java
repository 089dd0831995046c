/*
 * Reads one testament object from a bible definition JSON stream. It collects the name, audio
 * flags, audio and text IDs, and a books array whose elements are each parsed by a Book built on
 * the same reader. After the object closes, it requires a name and at least one book. It then maps
 * the audio and text IDs to billing store IDs, registering the audio as a product when the store
 * ID is new. The reader must be positioned at the start of the object and ends just past its
 * closing brace.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Testament {

    private final Bible _bible;
    private String _name;
    private String _audioId;
    private ArrayList<Book> _books;
    private String _textId;
    private boolean _hasAudio;
    private boolean _audioExclusive;

    /**
     * The Bible must already have its name set, because product names and error messages use it.
     */
    Testament(JsonReader reader, Bible bible) throws MissingPropertyException, IOException {
        _bible = bible;
        load(reader);
    }

    //region Properties
    public Bible getBible() {
        return _bible;
    }

    public String getName() {
        return _name;
    }

    public boolean hasAudio() {
        return _hasAudio;
    }

    public boolean audioIsExclusive() {
        return _audioExclusive;
    }

    public String getAudioID() {
        return _audioId;
    }

    public String getTextId() {
        return _textId;
    }

    public List<Book> getBooks() {
        return _books == null ? null : Collections.unmodifiableList(_books);
    }
    //endregion

    //region Load
    private void load(JsonReader reader) throws MissingPropertyException, IOException {
        reader.beginObject();
        // An absent audio_id leaves _audioId null and registers nothing.
        String defaultAudioId = "";
        String defaultTextId = "";
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "name":
                    _name = reader.nextString();
                    break;
                case "audio":
                    _hasAudio = reader.nextBoolean();
                    break;
                case "audio_exclusive":
                    _audioExclusive = reader.nextBoolean();
                    break;
                case "audio_id":
                    defaultAudioId = reader.nextString();
                    break;
                case "books":
                    _books = readBooksProperty(reader);
                    break;
                case "text_id":
                    defaultTextId = reader.nextString();
                    break;
                default:
                    // Unknown keys are skipped so the reader stays aligned with the next property.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        // Checked only after the whole object is read, so property order in the JSON does not
        // matter.
        if (_name == null || _name.isEmpty())
            throwMissingException("name");
        if (_books == null || _books.size() == 0)
            throwMissingException("books");

        if (defaultAudioId != null && !defaultAudioId.isEmpty())
            _audioId = registerAudioItem(defaultAudioId);

        // The text ID is always mapped, even when text_id was absent and the value is empty.
        _textId = BillingManager.manager().getStoreId(defaultTextId);
    }

    /**
     * Returns the store ID for a definition audio ID, first registering a product titled "<bible
     * name> <testament name>" when billing does not know it yet.
     */
    private String registerAudioItem(String def_audio_id) {
        BillingManager bm = BillingManager.manager();

        String store_id = bm.getStoreId(def_audio_id);
        // A null or empty store ID is returned as is, with no registration.
        if (store_id == null || store_id.isEmpty())
            return store_id;

        // The lookup means a store ID shared by several testaments is registered only once.
        if (bm.getItem(store_id) == null) {
            bm.registerProduct(
                    store_id,
                    String.format("%s %s", _bible.getName(), _name),
                    String.format("%s %s audio.", _bible.getName(), _name),
                    AppSettings.getBoolean("audio_free"),
                    null,
                    null,
                    null,
                    store_id,
                    null

            );
        }
        return store_id;
    }

    private ArrayList<Book> readBooksProperty(JsonReader reader) throws MissingPropertyException, IOException {
        ArrayList<Book> books = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Each Book consumes exactly one array element from the reader.
            books.add(new Book(reader, this));
        }
        reader.endArray();
        return books;
    }
    //endregion

    //region Helpers
    private void throwMissingException(String property_name) throws MissingPropertyException {
        // "null" is shown when the failure is the missing name itself.
        String message = String.format("Failed to create testament '%s' in bible '%s'.", _name == null ? "null" : _name, _bible.getName());
        throw new MissingPropertyException(property_name, message);
    }
    //endregion
}
