/*
 * Wraps an optional ExternalResourceProvider. It is created by class name in initialize and loaded
 * in postInitialize, and every query delegates to it, returning an empty result when there is
 * none. ProviderEvents receives the provider's callbacks and registers each resource as a billing
 * product and in the Bible extension index, which the position lookups later query by provider
 * name and SUB_TYPE. Downloads and streaming links run through doWork and report back via
 * callbacks. Foreground and background broadcasts are passed on to the provider.
 */
package com.jalrafen.audiobible.data.resources;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.activity.ResourceListActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;
import com.jalrafen.resourcelib.ExternalResourceProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The store of related resources (audio, video, eBooks). It creates the provider named by the app
 * setting "resourceProviderClass", feeds its resources to billing and to the Bible extension
 * index (for lookups by position), downloads their content and sends "resourcesLoaded" whenever
 * the provider has (re)loaded its catalogue. Without a provider every list is empty.
 */
public class ResourceManager extends ManagerHelper<ResourceManager.ResourceEventSync, ResourceManager.ResourceEventNotifier> implements IManager {

    /**
     * Sent through LocalBroadcastManager once the provider reports its content loaded, after
     * prices have been refreshed.
     */
    public static final String ACTION_RESOURCES_LOADED = "resourcesLoaded";
    /**
     * The subtype that position lookups and counts filter the extension index by, and that
     * handlesBibleExtension checks to claim an extension.
     */
    private static final String SUB_TYPE = ExternalResource.TYPENAME;

    public static class ResourceEventSync extends EventSync {
    }

    public static class ResourceEventNotifier extends EventNotifier<ResourceEventSync> {
    }

    /**
     * Stays null when no class is configured or createProvider returns null. Every public method
     * checks for that before using it.
     */
    private ExternalResourceProvider _provider;
    private boolean _initialized;
    private LocalBroadcastReceiver _localBroadcastReceiver;

    public static ResourceManager manager() {
        return Managers.get(ResourceManager.class);
    }

    public ResourceManager() {
    }

    @Override
    protected ResourceEventNotifier createNotifier() {
        return new ResourceEventNotifier();
    }

    //region IManager
    @Override
    public boolean isInitialized() {
        return _initialized;
    }

    @Override
    public void initialize() {
        // The flag is set before the early returns, so a missing or failed provider is not retried
        // until shutdown clears it.
        if (_initialized)
            return;
        _initialized = true;

        String providerClass = AppSettings.getString("resourceProviderClass");
        if (TextUtils.isEmpty(providerClass)) {
            getLogger().info("No resource provider configured.");
            return;
        }

        _provider = ExternalResourceProvider.createProvider(providerClass);
        // Without a provider no broadcast receivers are registered either, so shutdown has nothing
        // to unregister.
        if (_provider == null)
            return;

        // The event sink is attached before initialize, so any callback the provider raises while
        // initializing already has a receiver.
        _provider.setEventSync(new ProviderEvents());
        // The provider's storage root; MediaCatalogResourceProvider places its media folder and
        // catalogue files inside it.
        String storageRoot = Managers.get(StorageManager.class).getAbsolutePath("resources");
        new File(storageRoot).mkdirs();
        _provider.initialize(BibleApplication.getContext(), storageRoot, BuildConfig.DEBUG);

        // One receiver is registered twice, once for each action. A single unregisterReceiver in
        // shutdown removes both registrations.
        _localBroadcastReceiver = new LocalBroadcastReceiver();
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        bm.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
        bm.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredBackground"));
    }

    @Override
    public void postInitialize() {
        if (_provider != null) {
            BillingManager billingManager = BillingManager.manager();
            // The flag is set before load, so the catalogue is loaded with it already applied. It
            // is true only when billing exists and owns "show_unpublished".
            _provider.setShowUnpublishedContent(billingManager != null && billingManager.isOwned("show_unpublished"));
            _provider.load();
        }
    }

    @Override
    public void doUpdate() {
    }

    @Override
    public void shutdown() {
        // The receiver is released and the flag cleared, so a later initialize can run again.
        // _provider itself is not reset to null.
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
        }
        if (_provider != null)
            _provider.shutdown();
        _initialized = false;
    }
    //endregion

    public boolean isProviderAvailable() {
        return _provider != null;
    }

    //region Resources
    public ExternalResource[] getAllResources() {
        // A new empty array each time there is no provider, never null.
        return _provider != null ? _provider.getAllResources() : new ExternalResource[0];
    }

    public ExternalResource[] getResourcesForCategory(String category) {
        return _provider != null ? _provider.getResourcesForCategory(category) : new ExternalResource[0];
    }

    public ExternalResource[] getResourcesForCategory(Category category) {
        return _provider != null ? _provider.getResourcesForCategory(category) : new ExternalResource[0];
    }

    public ExternalResource[] getResourcesForType(String type) {
        return _provider != null ? _provider.getResourcesForType(type) : new ExternalResource[0];
    }

    public ExternalResource[] getResourcesForAuthor(String author) {
        return _provider != null ? _provider.getResourcesForAuthor(author) : new ExternalResource[0];
    }

    public ExternalResource[] getResourcesForFilter(String filter) {
        return _provider != null ? _provider.getResourcesForFilter(filter) : new ExternalResource[0];
    }

    public Category[] getResourceCategories() {
        return _provider != null ? _provider.getCategories() : new Category[0];
    }

    public Map<String, List<Category>> getResourceCategoriesGroupedByType() {
        // With no provider a new, empty HashMap is returned.
        return _provider != null ? _provider.getCategoriesGroupedByType() : new HashMap<>();
    }

    public String[] getResourceCategoryTypeDisplayOrder(Map<String, List<Category>> categoriesByType) {
        return _provider != null ? _provider.getCategoryTypeDisplayOrder(categoriesByType) : new String[0];
    }

    /**
     * The resources whose Bible links cover the position, its chapter, book or testament.
     */
    public ExternalResource[] getResourcesForPosition(BiblePosition position) {
        // The extension index returns the item ids stored for this provider's name and SUB_TYPE.
        // Ids the provider cannot resolve are dropped, so the result can be shorter than
        // getResourceCountPosition. A null position gives an empty array.
        List<ExternalResource> resources = new ArrayList<>();
        BibleExtensionManager extensionManager = BibleExtensionManager.manager();
        if (_provider != null && extensionManager != null && position != null) {
            for (String id : extensionManager.getSourceExtensionsStringFieldForPosition(_provider.getName(), SUB_TYPE,
                    BibleExtension.dbColumns.KEY_ITEM_ID, position)) {
                ExternalResource resource = _provider.getResourceFromId(id);
                if (resource != null)
                    resources.add(resource);
            }
        }
        return resources.toArray(new ExternalResource[0]);
    }

    public List<ExternalResource> getResourcesForPosition2(BiblePosition position) {
        // Arrays.asList returns a fixed-size view of the array, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(getResourcesForPosition(position));
    }

    public int getResourceCountPosition(BiblePosition position) {
        BibleExtensionManager extensionManager = BibleExtensionManager.manager();
        if (_provider == null || extensionManager == null)
            return 0;
        // Counts index records without resolving them, so ids the provider no longer knows are
        // included.
        return extensionManager.getSourceExtensionsCountForPosition(_provider.getName(), SUB_TYPE, position);
    }

    public boolean handlesBibleExtension(BibleExtension extension) {
        // The subtype is compared ignoring case, but the provider name must match exactly.
        return _provider != null && SUB_TYPE.equalsIgnoreCase(extension.get_subType())
                && _provider.getName().equals(extension.get_extensionSource());
    }

    /**
     * Opens the resource's details screen.
     */
    public void handleResourceClicked(String itemId, Context context) {
        // An unknown id opens nothing and reports nothing.
        if (_provider == null || _provider.getResourceFromId(itemId) == null)
            return;
        Intent intent = new Intent(context, ResourceStoreItemDetailsActivity.class);
        intent.putExtra("resourceID", itemId);
        context.startActivity(intent);
    }

    public void handlePromoCodeEntry(String promoCode, Activity activity) {
        if (_provider != null)
            _provider.handlePromoCodeEntry(promoCode, activity);
    }

    public void handlePromoItemSelected(ExternalResource resource, Activity activity) {
        if (_provider != null)
            _provider.handleUserSelectedPromoItem(resource, activity);
    }

    public JSONObject addCustomDataToPurchaseNotification(String sku, JSONObject custom) {
        // The custom data is returned unchanged when there is no provider.
        return _provider != null ? _provider.addCustomDataToPurchaseNotification(sku, custom) : custom;
    }
    //endregion

    //region Content
    /**
     * Saves the resource's content to its local file. Content that is not free needs its product
     * owned. The provider's own stream is used when it gives one, otherwise the content's download
     * link is fetched.
     */
    public void downloadResourceContent(final ExternalResource resource, final CallbackUIWithProgressAndResult<ExternalResource> callback) {
        // Runs as background work. The callback gets error 1 when there is nothing to download, 2
        // when a purchase is required and 3 for any failure during the transfer.
        doWork(() -> {
            ExternalResource.ContentLink content = resource.getContent();
            if (_provider == null || content == null || content.getLocalFilePath() == null) {
                handleCallbackError(callback, 1, "Nothing to download.");
                return;
            }

            BillingManager billingManager = BillingManager.manager();
            // The product is looked up for free items too, because it is handed to the provider's
            // content stream below.
            Product product = billingManager.getItem(resource);
            if (!resource.isFree() && !billingManager.isOwned(resource)) {
                handleCallbackError(callback, 2, "Purchase required.");
                return;
            }

            File target = new File(content.getLocalFilePath());
            // Bytes go to a ".part" sibling, for example "a.mp3.part" for "a.mp3", which is
            // renamed only after a complete copy. The target therefore never holds a partial
            // download.
            File partial = new File(target.getAbsolutePath() + ".part");
            HttpURLConnection connection = null;
            try {
                handleCallbackProgressStart(callback, resource);

                InputStream input = _provider.getResourceContentStream(resource.getId(), resource, product, new JSONObject());
                // A null stream means the provider has none of its own, and the content's download
                // link is fetched over HTTP instead.
                if (input == null) {
                    connection = NetworkUtils.createUrlConnection(content.getDownloadLink(), AppSettings.getString("userAgent"));
                    connection.connect();
                    // Any status other than 200 aborts the download, with the server's response
                    // message as the error.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        throw new ExternalResourceProvider.ResourceProviderException(connection.getResponseMessage());
                    // A catalogue size that is already positive is kept. Otherwise Content-Length
                    // is used, and when that is -1 (unknown) no progress is reported.
                    if (content.getSize() <= 0)
                        content.setSize(connection.getContentLength());
                    input = new BufferedInputStream(connection.getInputStream());
                }

                target.getParentFile().mkdirs();
                // Both streams are closed before the rename, whether the input came from the
                // provider or from the connection.
                try (InputStream in = input; OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[64 * 1024];
                    long total = 0;
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        total += count;
                        // Reported once per read of up to 64 KiB. For example, 32768 bytes of
                        // 131072 gives 32768 × 100 / 131072 = 25.0.
                        if (content.getSize() > 0)
                            handleCallbackWithProgress(callback, resource, (total * 100f) / content.getSize());
                    }
                }

                // A failed rename is raised as an exception, so the catch below deletes the
                // partial file and reports error 3.
                if (!partial.renameTo(target))
                    throw new ExternalResourceProvider.ResourceProviderException("Failed to store " + target.getName());
                handleCallbackWithResult(callback, resource);

            } catch (Exception e) {
                getLogger().error("Failed to download " + resource.getName() + ".", e);
                // Only the ".part" file is removed on failure; whatever was at the target stays.
                partial.delete();
                handleCallbackError(callback, 3, e.getMessage());
            } finally {
                // A connection exists only on the HTTP fallback path.
                if (connection != null)
                    connection.disconnect();
            }
        }, "resource download");
    }

    public void getStreamingLink(final Product product, final ExternalResource resource, final CallbackUIWithResult<String> callback) {
        doWork(() -> {
            try {
                // Any exception here, including a missing provider or missing content, reaches the
                // callback as error 1 with the exception's message.
                String url = _provider.getResourceUrl(product, resource, resource.getContent().getStreamingLink());
                handleCallbackWithResult(callback, url);
            } catch (Exception e) {
                handleCallbackError(callback, 1, e.getMessage());
            }
        }, "resource stream");
    }
    //endregion

    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving when there is no provider are ignored.
            if (_provider == null)
                return;
            if ("enteredForeground".equals(intent.getAction()))
                _provider.applicationEnteredForeground();
            else if ("enteredBackground".equals(intent.getAction()))
                _provider.applicationEnteredBackground();
        }
    }

    /**
     * The provider's requests, answered with the app's managers.
     */
    private class ProviderEvents extends ExternalResourceProvider.ExternalResourceProviderEvents {
        @Override
        public void onProviderInitialized(ExternalResourceProvider provider) {
            getLogger().info("Resource provider " + provider.getName() + " initialized.");
        }

        @Override
        public void onProviderResourceAvailable(ExternalResourceProvider provider, ExternalResource resource, boolean bReloaded) {
            // The purchase SKU is preferred over the rental SKU. A resource with neither gets no
            // billing product but is still indexed below.
            String sku = resource.getPurchaseSku() != null ? resource.getPurchaseSku() : resource.getRentalSku();
            if (sku != null) {
                Product product = BillingManager.manager().registerProduct(sku, resource.getName(), resource.getDescription(),
                        resource.isFree(), null, null, null, resource.getPurchaseSku(), resource.getRentalSku());
                product.setIsExternalResource(true);
                // Rental terms are copied only for rentable resources; other products keep their
                // defaults.
                if (resource.isRentable()) {
                    product.setRentable(true);
                    product.setRentalPeriodDays(resource.getRentalPeriodDays());
                    product.setRentalWatchPeriodHours(resource.getRentalWatchPeriodHours());
                }
            }

            BibleExtensionManager extensionManager = BibleExtensionManager.manager();
            // Each announced resource is added to the Bible extension index that
            // getResourcesForPosition reads from.
            if (extensionManager != null)
                extensionManager.registerExternalResource(resource);
        }

        @Override
        public void onProviderError(ExternalResourceProvider provider, String error) {
            getLogger().error("Resource provider " + provider.getName() + ": " + error);
        }

        @Override
        public void onProviderContentLoaded(ExternalResourceProvider provider) {
            // Prices are refreshed before listeners hear of the new catalogue.
            BillingManager.manager().refreshPrices(false);
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(new Intent(ACTION_RESOURCES_LOADED));
            // A restore after the broadcast, so its notice follows "resourcesLoaded".
            BillingManager.manager().restorePurchases(false);
        }

        @Override
        public void onProviderLoadingContent(ExternalResourceProvider provider) {
            getLogger().info("Resource provider " + provider.getName() + " loading.");
        }

        @Override
        public void onProviderDisplayRequestedResourcesForUserSelection(ExternalResourceProvider provider, Context context, String filter, String title, String message, boolean showUnpublishedContent) {
            // Opens the list screen with filter type "other" and prices hidden, showing the
            // provider's filter, title and message.
            Intent intent = new Intent(context, ResourceListActivity.class);
            intent.putExtra(ResourceListActivity.RESOURCE_FILTER_TYPE, "other");
            intent.putExtra(ResourceListActivity.RESOURCE_FILTER, filter);
            intent.putExtra(ResourceListActivity.TITLE, title);
            intent.putExtra(ResourceListActivity.MSG, message);
            intent.putExtra(ResourceListActivity.HIDE_PRICES, true);
            context.startActivity(intent);
        }

        @Override
        public void onProviderSetItemPurchased(ExternalResourceProvider provider, String sku, String orderId) {
            // Ownership comes from the store and the app server only.
            getLogger().info("Resource provider reports " + sku + " purchased (" + orderId + ").");
        }

        @Override
        public boolean onProviderDiscontinuedResource(ExternalResourceProvider provider, ExternalResource resource) {
            // A discontinued resource stays listed for those who own it.
            return BillingManager.manager().isOwned(resource);
        }

        @Override
        public <T extends AppContentItem> void onProviderGetAppContentItemList(final ExternalResourceProvider provider, String type, Class<T> clsItem) {
            // The item class is registered for the type before the list is requested, tying the
            // type to the class the provider asked for.
            AppContentItem.AppContentFactory.registerClass(clsItem, type);
            LoginManager.manager().getAppContentList(type, null, new CallbackWithResult<List<T>>() {
                @Override
                public void onSuccess(List<T> result) {
                    provider.availableAppContentItems(result);
                }

                @Override
                public void onError(int errorCode, String error) {
                    getLogger().error("Failed to list " + type + ": " + error);
                }
            });
        }

        @Override
        public <T extends AppContentItem> void onProviderGetAppContentItem(final ExternalResourceProvider provider, final T item) {
            // The fetch runs as background work. Start and progress are ignored, and on success
            // the item's local file is handed back to the provider.
            doWork(() -> LoginManager.manager().getAppContentItem(item, new CallbackWithProgressAndResult<T>() {
                @Override
                public void onStart(T result) {
                }

                @Override
                public void onProgress(T result, float progressPercent) {
                }

                @Override
                public void onSuccess(T result) {
                    provider.appContentDownloaded(result, result.getLocalFile());
                }

                @Override
                public void onError(int errorCode, String error) {
                    getLogger().error("Failed to download " + item.getName() + ": " + error);
                }
            }), "resource app content");
        }

        @Override
        public void onProviderDeleteSourceRecords(ExternalResourceProvider provider, String systemId, boolean bAllCategories) {
            BibleExtensionManager extensionManager = BibleExtensionManager.manager();
            // Nothing is deleted when there is no extension manager.
            if (extensionManager != null)
                extensionManager.deleteSourceRecords(systemId, bAllCategories);
        }

        @Override
        public void onProviderRegisterPurchasableProduct(String sku, String title, String description, String price, boolean bIsSubscription) {
            // Registered as not free, with the SKU as the purchase SKU and no rental SKU, and
            // marked as an external resource.
            Product product = BillingManager.manager().registerProduct(sku, title, description, false, null, null, null, sku, null);
            product.setIsExternalResource(true);
            product.setSubscription(bIsSubscription);
        }
    }
}
