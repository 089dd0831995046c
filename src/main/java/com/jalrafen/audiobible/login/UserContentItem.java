/*
 * Holds one user content record and converts it to and from org.json form. A JSONArray or a JSON
 * string is turned into items through getUserContentItemFromJSONObject, which reads every field
 * with opt accessors, so missing keys fall back to empty strings or false. getAsJSONObject writes
 * the same keys back, mapping bRequiresSync to the key requiresSync so the two directions
 * round-trip. Parsing failures are logged through a lazily created static logger and reported as
 * null or as skipped entries rather than thrown.
 */
package com.jalrafen.audiobible.login;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// ========================================
// UserContentItem class
// ========================================
public class UserContentItem
{
    public String itemID = "";
    public String itemType = "";
    public String name = "";
    public boolean isFile;
    public boolean isDeleted;
    public String data = "";
    public String timestamp = "";
    public String registeredDate = "";
    public String registeringDeviceID = "";
    public String lastSyncToDeviceID = "";
    public String lastSyncToDate = "";
    public String lastSyncFromDeviceID = "";
    public String lastSyncFromDate = "";

    public boolean bRequiresSync;   // flag used to indicate this local item needs to be synced to the server

    public String localFilename = "";
    public String url = "";
    /**
     * Starts as an empty list so parsing can append straight into it and serialization always has
     * a list to copy.
     */
    public List<String> tags = new ArrayList<>();

    // ========================================
    // Static methods
    // ========================================

    private static Logger _logger;

    /**
     * Creates the shared logger on first use, so only the static methods that hit an error ever
     * build it.
     */
    private static Logger getLogger()
    {
        if ( _logger == null )
            _logger = LoggerFactory.getLogger(UserContentItem.class);
        return _logger;
    }

    // convert JSONArray to a ArrayList of UserContentItem objects
    public static ArrayList<UserContentItem> JSONArrayToUserContentList ( JSONArray useritems )
    {
        ArrayList<UserContentItem> userContentItems = new ArrayList<>();
        if ( useritems != null ) {
            int userItemsCount = useritems.length();
            for (int i = 0; i < userItemsCount; i++) {
                // optJSONObject gives null for entries that are not objects; those, and entries
                // that fail to parse, are skipped, so the result can be shorter than the input. A
                // null array yields an empty list, never null.
                UserContentItem item = getUserContentItemFromJSONObject(useritems.optJSONObject(i));
                if (item != null)
                    userContentItems.add(item);
            }
        }
        return userContentItems;
    }

    // create a UserContentItem object from a JSONObject
    public static UserContentItem getUserContentItemFromJSONObject ( JSONObject useritemjson)
    {
        UserContentItem item = null;
        if ( useritemjson != null ) {
            try {
                // The item exists before any field is read, so if reading tags throws partway, the
                // partly filled item is still returned after the error is logged.
                item = new UserContentItem();
                item.itemID = useritemjson.optString("itemID");
                item.itemType = useritemjson.optString("itemType");
                item.data = useritemjson.optString("data");
                item.name = useritemjson.optString("name");
                item.isFile = useritemjson.optBoolean("isFile");
                item.isDeleted = useritemjson.optBoolean("isDeleted");
                item.timestamp = useritemjson.optString("timestamp");
                item.registeredDate = useritemjson.optString("registeredDate");
                item.registeringDeviceID = useritemjson.optString("registeringDeviceID");
                item.lastSyncToDeviceID = useritemjson.optString("lastSyncToDeviceID");
                item.lastSyncToDate = useritemjson.optString("lastSyncToDate");
                item.lastSyncFromDeviceID = useritemjson.optString("lastSyncFromDeviceID");
                item.lastSyncFromDate = useritemjson.optString("lastSyncFromDate");
                // The JSON key is requiresSync, not the field name; getAsJSONObject writes the
                // same key.
                item.bRequiresSync = useritemjson.optBoolean("requiresSync");
                item.localFilename = useritemjson.optString("localFilename");
                item.url = useritemjson.optString("url");

                // A missing or non-array tags value leaves the tag list empty.
                JSONArray tags = useritemjson.optJSONArray("tags");
                if (tags != null) {
                    for (int t = 0; t < tags.length(); t++)
                        item.tags.add(tags.getString(t));
                }
            } catch (Exception e) {
                getLogger().error(String.format("getUserContentItemFromJSONObject error : %s", useritemjson), e);
            }
        }

        return item;
    }

    public static UserContentItem getUserContentItemFromString ( String itemString )
    {
        UserContentItem item = null;
        try {
            // A string that is not valid JSON makes the JSONObject constructor throw, which is
            // logged and returns null.
            item = getUserContentItemFromJSONObject(new JSONObject(itemString));
        } catch (Exception e) {
            getLogger().error(String.format("getUserContentItemFromString error : %s", itemString), e);
        }

        return item;
    }

    // ========================================
    // UserContentItem instance methods
    // ========================================

    // get a JSONObject version of this object
    public JSONObject getAsJSONObject ()
    {
        JSONObject item = new JSONObject();
        try {
            item.put("itemID", itemID);
            item.put("itemType", itemType);
            item.put("data", data);
            item.put("name", name);
            item.put("isFile", isFile);
            item.put("isDeleted", isDeleted);
            item.put("timestamp", timestamp);
            item.put("registeredDate", registeredDate);
            item.put("registeringDeviceID", registeringDeviceID);
            item.put("lastSyncToDeviceID", lastSyncToDeviceID);
            item.put("lastSyncToDate", lastSyncToDate);
            item.put("lastSyncFromDeviceID", lastSyncFromDeviceID);
            item.put("lastSyncFromDate", lastSyncFromDate);
            // Written under requiresSync so getUserContentItemFromJSONObject reads it back into
            // bRequiresSync.
            item.put("requiresSync", bRequiresSync);
            item.put("localFilename", localFilename);
            item.put("url", url);

            JSONArray tags = new JSONArray();
            // The tags key is written in every case, as an empty array when the item has no tags.
            if (this.tags.size() > 0) {
                for (String tag : this.tags)
                    tags.put(tag);
            }
            item.put("tags", tags);
        } catch ( JSONException e) {
            getLogger().error("getAsJSONObject", e);
            // On a JSON error the caller gets null instead of a partly built object.
            item = null;
        }
        return item;
    }
}
