/*
 * Gives the media resource provider its storage layout under the storage root, its web service
 * address, API id and user agent from the app settings, and three searches. Each search walks
 * getAllResources and keeps the matches in catalogue order, comparing text without regard to case.
 */
package com.jalrafen.audiobible.data.resources;

import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.resourcelib.ExternalResource;
import com.jalrafen.resourcelib.ExternalResourceProvider;
import com.jalrafen.resourcelib.MediaResourceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's provider of the REST media catalogue: the service base URL and API id come from the
 * app settings "mediaWebservice" and "mediaWebserviceApiID", and the catalogue is cached under
 * the storage root given to initialize.
 */
public class MediaCatalogResourceProvider extends MediaResourceProvider {

    public static final String NAME = "MediaCatalog";

    public MediaCatalogResourceProvider() {
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void _initialize(String storageRoot) {
        // The media folder sits inside the storage root. The result of mkdirs is ignored, so a
        // folder that already exists is fine.
        File media = new File(storageRoot, "media");
        media.mkdirs();
        setStorageRoot(storageRoot);
        setMediaFolder(media.getAbsolutePath());
        // Both catalogue files go directly in the storage root, next to the media folder rather
        // than inside it.
        setMediaCatalogItemsFile(new File(storageRoot, "catalogitems.json").getAbsolutePath());
        setMediaCatalogCategoriesFile(new File(storageRoot, "categories.json").getAbsolutePath());
    }

    @Override
    protected void registerAppContent() {
        // The media catalogue is not app content.
    }

    @Override
    protected String getMediaWebservice() {
        // AppSettings.getString returns an empty string for a key that is not set, so a missing
        // setting reaches the base class as "" and never as null.
        return AppSettings.getString("mediaWebservice");
    }

    @Override
    protected String getMediaWebserviceApiID() {
        return AppSettings.getString("mediaWebserviceApiID");
    }

    @Override
    protected void _load() {
        // Everything is loaded by the base class.
    }

    @Override
    protected String getUserAgent() {
        return AppSettings.getString("userAgent");
    }

    @Override
    public ExternalResource createResource(String source, ExternalResourceProvider provider) {
        return new ExternalResource(source, provider);
    }

    /**
     * Resources whose name, description or author contains the filter, ignoring case.
     */
    @Override
    public ExternalResource[] getResourcesForFilter(String filter) {
        // A null filter becomes "", and every string contains "". So a null or empty filter keeps
        // each resource whose name, description or author is not null.
        String text = filter == null ? "" : filter.toLowerCase(Locale.getDefault());
        List<ExternalResource> resources = new ArrayList<>();
        for (ExternalResource resource : getAllResources()) {
            if (contains(resource.getName(), text) || contains(resource.getDescription(), text) || contains(resource.getAuthor(), text))
                resources.add(resource);
        }
        return resources.toArray(new ExternalResource[0]);
    }

    @Override
    public ExternalResource[] getResourcesForType(String type) {
        List<ExternalResource> resources = new ArrayList<>();
        for (ExternalResource resource : getAllResources()) {
            // The comparison ignores case, and a null type argument matches nothing.
            if (resource.getResourceType().equalsIgnoreCase(type))
                resources.add(resource);
        }
        return resources.toArray(new ExternalResource[0]);
    }

    @Override
    public ExternalResource[] getResourcesForAuthor(String author) {
        List<ExternalResource> resources = new ArrayList<>();
        for (ExternalResource resource : getAllResources()) {
            // Resources with no author are skipped, and a null author argument matches nothing.
            if (resource.getAuthor() != null && resource.getAuthor().equalsIgnoreCase(author))
                resources.add(resource);
        }
        return resources.toArray(new ExternalResource[0]);
    }

    /**
     * The text argument is expected to be lowercased already, as getResourcesForFilter does. A
     * null value never matches.
     */
    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase(Locale.getDefault()).contains(text);
    }
}
