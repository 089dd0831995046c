package com.jalrafen.audiobible.data.bibleextensions;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

/**
 * A Bible extension package listed by the app-content service; its file is the package XML, or a
 * zip holding it.
 */
public class BibleExtensionAppContentItem extends AppContentItem
{
    public static final String BIBLE_EXTENSION = "application/fs.bibleext";

    public BibleExtensionAppContentItem(JSONObject item) throws InvalidAppContentItemException {
        super(item);
    }

    @Override
    public String getType() {
        return BIBLE_EXTENSION;
    }
}
