/*
 * Represents a package data content item parsed from JSON by AppContentItem, reporting its own
 * content type and turning the base version string into an int.
 */
package com.jalrafen.audiobible.login.appcontent;

import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.fscommon.AppContent.InvalidAppContentItemException;

import org.json.JSONObject;

public class PackageDataContentItem extends AppContentItem
{
    public static final String BIBLE_PACKAGE_DATA = "application/fs.bible.package.data";

    public PackageDataContentItem ( JSONObject item) throws InvalidAppContentItemException {
        super(item);
    }

    private int _versionNumber;
    public int getVersionNumber() { return _versionNumber; }

    @Override
    protected void initFromJSON ( JSONObject item ) throws InvalidAppContentItemException
    {
        super.initFromJSON(item);

        try {
            // Any parse failure, such as a non-numeric or null version, leaves the version number
            // at 0.
            _versionNumber = Integer.parseInt(_version);
        } catch (Exception e) {
            _versionNumber = 0;
        }
    }

    @Override
    public String getType() {
        return BIBLE_PACKAGE_DATA;
    }
}
