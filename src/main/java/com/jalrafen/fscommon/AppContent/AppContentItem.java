/*
 * Builds content-item objects from JSON. Each concrete subclass names its type through getType,
 * and initFromJSON checks the JSON "type" against it before copying the shared metadata out of a
 * JSONObject. The nested factory keeps a static map from type names to subclasses, and
 * registerClass must run before createItem for that type. createItem picks a class by the JSON
 * "type", calls that class's public JSONObject constructor by reflection and returns null on any
 * failure. JSONArrayToAppContentList applies createItem to each object in an array and keeps only
 * the items that were built.
 */
package com.jalrafen.fscommon.AppContent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppContentItem
{
    protected String _id;
    protected String _name;
    protected String _version;
    protected String _description;
    protected String _copyright;
    protected String _display_date;
    protected String _author;
    protected String _small_image_url;
    protected String _large_image_url;
    protected String _banner_url;
    /**
     * Both sizes fall back to 0 when the JSON lacks the key or holds a non-numeric value.
     */
    protected int _size_bytes;
    protected int _expanded_size_bytes;
    protected String _size_description;
    protected List<String> _categories;
    protected String _language;
    protected boolean _purchasable;
    protected boolean _requires_purchase_to_download;
    protected String _content_specific_data;
    protected boolean _discontinued;

    protected String _serverFilename;
    protected String _localFilename;

    /**
     * Stays null unless initFromJSON runs with a non-null object; after that it holds false when
     * "requires_license" is absent.
     */
    protected Boolean _requiresLicense;
    /**
     * initFromJSON replaces this empty list with the one built from "license_ids", so callers get
     * a different list object after initialization.
     */
    protected List<String> _licenseIds = new ArrayList<>();

    /**
     * Called from initFromJSON while the superclass constructor runs, before the subclass's own
     * field initializers, so implementations should return a constant; the result is compared with
     * the JSON "type" ignoring case.
     */
    public abstract String getType();
    protected String _url;

    public String getId()
    {
        return _id;
    }
    public String getName()
    {
        return _name;
    }
    public String getVersionString()
    {
        return _version;
    }
    public String getDescription()
    {
        return _description;
    }
    public String getCopyright()
    {
        return _copyright;
    }
    public String getDisplayDate()
    {
        return _display_date;
    }
    public String getAuthor()
    {
        return _author;
    }
    public String getSmallImageUrl()
    {
        return _small_image_url;
    }
    public String getLargeImageUrl()
    {
        return _large_image_url;
    }

    public String getBannerUrl() { return _banner_url; }

    public int getExpadedSizeSize()
    {
        return _expanded_size_bytes;
    }
    public int getSize()
    {
        return _size_bytes;
    }
    public long getRequiredDownloadAndWorkSize()
    {
        // The sum is taken as long, so it cannot wrap. For example, 10,000,000 +
        // 25,000,000 = 35,000,000.
        return (long) _size_bytes + _expanded_size_bytes;
    }
    public String getSizeDescription()
    {
        return _size_description;
    }
    public List<String> getCategories()
    {
        return _categories;
    }
    public String getLanguage()
    {
        return _language;
    }
    public boolean isPurchasable()
    {
        return _purchasable;
    }
    public boolean requiresPurchaseToDownload()
    {
        return _requires_purchase_to_download;
    }
    public boolean isDiscontinued()
    {
        return _discontinued;
    }

    public List<String> getLicenseIds() { return _licenseIds; }
    public Boolean getRequiresLicense() { return _requiresLicense; }

    public String getUrl() { return _url; }

    /**
     * Returns null only for a null input; otherwise String.split treats delim as a regular
     * expression and drops trailing empty pieces, so "a;b;" gives [a, b].
     */
    protected List<String> listFromDelimitedString(String str, String delim)
    {
        ArrayList<String> list = null;

        if (str != null) {
            list = new ArrayList<>();
            Collections.addAll(list, str.split(delim));
        }

        return list;
    }

    protected void initFromJSON(JSONObject json) throws InvalidAppContentItemException
    {
        // With a null object nothing is assigned: strings stay null, numbers 0 and flags false.
        if (json != null)
        {
            _id = json.optString("id");
            String type = json.optString("type");

            // The check runs before the remaining fields are read, so on a mismatch only _id has
            // been assigned.
            if (!getType().equalsIgnoreCase(type)) {
                throw new InvalidAppContentItemException(String.format("Type mismatch %s != %s", getType(), type));
            }

            _name = json.optString("name");
            _version = json.optString("version");
            _description = json.optString("description", "");
            _description = _description.replace("\\n", "\n");
            _copyright = json.optString("copyright", "");
            if (_copyright.equalsIgnoreCase("null")) _copyright = "";
            _copyright = _copyright.replace("\\n", "\n");
            _display_date = json.optString("display_date");
            _author = json.optString("author");
            _small_image_url = json.optString("small_image_url");
            _large_image_url = json.optString("large_image_url");
            _banner_url = json.optString("banner_url");
            _size_bytes = json.optInt("size_bytes", 0);
            _expanded_size_bytes = json.optInt("expanded_size_bytes", 0);
            _size_description = json.optString("size_description");
            String categories = json.optString("categories");
            _categories = listFromDelimitedString(categories, ";");
            _language = json.optString("language");
            _purchasable = json.optBoolean("purchasable", false);
            _requires_purchase_to_download = json.optBoolean("requires_purchase_to_download", false);
            _content_specific_data = json.optString("content_specific_data");
            _discontinued = json.optBoolean("discontinued", false);

            _serverFilename = json.optString("filename");

            // optBoolean without a default yields false for a missing or non-boolean value, so the
            // boxed result is never null here.
            _requiresLicense = (Boolean)json.optBoolean("requires_license");
            _licenseIds = listFromDelimitedString(json.optString("license_ids"), ";");

            _url = json.optString("url");
        }
    }

    public void setLocalFile(String filename)
    {
        _localFilename = filename;
    }

    public String getLocalFile()
    {
        return _localFilename;
    }

    public String getServerFilename()
    {
        return _serverFilename;
    }


    public AppContentItem()
    {
    }
    /**
     * A type mismatch makes initFromJSON throw, which aborts construction; classes registered with
     * the factory need a public constructor with this signature.
     */
    public AppContentItem(JSONObject json) throws InvalidAppContentItemException
    {
        initFromJSON(json);
    }

    // creates items by their "type" field using the registered classes' JSONObject constructors
    public static class AppContentFactory
    {
        /**
         * Maps each registered type name to its subclass; registering the same name again replaces
         * the earlier class.
         */
        static final Map<String, Class<? extends AppContentItem>> contentTypes = new HashMap<>();


        /**
         * Returns null when the "type" is not registered, the class has no public JSONObject
         * constructor, or construction throws, including a mismatch raised by initFromJSON.
         */
        public static <T extends AppContentItem> T createItem(JSONObject json)
        {
            String contentType = json.optString("type");

            // The lookup is case-sensitive, unlike the check inside initFromJSON, so the JSON
            // "type" must match a registered name exactly.
            Class<? extends AppContentItem> curClass = contentTypes.get(contentType);

            if (curClass != null) try {
                //noinspection unchecked
                Constructor<? extends AppContentItem> ctor = curClass.getConstructor(JSONObject.class);
                // The cast to T is unchecked, so if the caller expects another subclass, a
                // ClassCastException appears where the result is assigned.
                return (T) ctor.newInstance(json);
            } catch (Exception ignored) {
            }

            return null;
        }

        public static <T extends AppContentItem> ArrayList<T> JSONArrayToAppContentList(JSONArray json)
        {
            ArrayList<T> contentList = new ArrayList<>();

            if (json != null) {
                int len = json.length();
                for (int i = 0; i < len; ++i) {
                    // Entries that are not JSON objects give null and are skipped, so the result
                    // can be shorter than the array; a null array gives an empty list.
                    JSONObject obj = json.optJSONObject(i);
                    if (obj == null)
                        continue;
                    T item = createItem(obj);
                    if (item != null)
                        contentList.add(item);
                }
            }

            return contentList;
        }

        public static <T extends AppContentItem> void registerClass(Class<T> _class, String content_type_name)
        {
            contentTypes.put(content_type_name, _class);
        }
    }
}
