/*
 * Tracks which store products the user owns, rents or subscribes to, and keeps that state in step
 * with the platform store, the app's account server and a local product database. initialize loads
 * saved purchase data, registers the packaged products, listens for login, logout and foreground
 * broadcasts and requests prices; postInitialize then restores purchases and starts the
 * subscription check. Store callbacks and server results pass through ProcessRegisteredItems,
 * setProductPurchased and setProductRented, which save each change, push ownership down to
 * included items and register it with the account server. Ownership queries walk the
 * included-items graph, so an item counts as owned when an owned product includes it. Code that
 * reads or changes the shared product map synchronizes on the map object.
 */
package com.jalrafen.audiobible.data.billing;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.PurchaseActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.LoginManagerHelper;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.billing.BaseStore;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type parameters tie this manager to BillingManagerEventSync listeners and to the
 * BillingStatusNotifier built in createNotifier, which every notify call below goes through.
 */
public class BillingManager extends ManagerHelper<BillingManager.BillingManagerEventSync, BillingStatusNotifier> implements IManager
{
    /**
     * Guards initialize and shutdown, so a repeated call to either does nothing.
     */
    private boolean _bInitialized;
    /**
     * Cleared whenever a price request is sent. Set when the store delivers prices, or when
     * arePricesLoaded finds any priced item.
     */
    private boolean _bPricesLoaded;

    /**
     * Keyed by product id and also by purchase sku and rental sku, so one Product can sit under up
     * to three keys and show up more than once in values(). The map object is also the lock for
     * every synchronized block here.
     */
    private Map<String, Product> _products;
    private LocalBroadcastReceiver _localBroadcastReceiver;
    private ProductDatabase _productDatabase;

    /**
     * Created lazily by getStore. It stays null if creating it throws, so callers that go through
     * getStore check for null.
     */
    private BaseStore _store = null;

    /**
     * When false, initialize requests no prices and postInitialize neither restores purchases nor
     * adds the login listener.
     */
    private final boolean _canMakePurchases;
    /**
     * Static, so the timestamps are shared by every instance. Starting at 0 means the first
     * subscriptionCheck runs both the list fetch and the expiry check.
     */
    private static long lastExpirationCheck = 0L;
    private static long lastListRetrieval = 0L;

    /**
     * Set to true each time a subscription product is registered from server data or from the
     * saved subscription list.
     */
    private boolean bSubscriptionContentAvailable;

    /**
     * The two restore flags are set as each source finishes and are reset together by
     * notifyPurchasesRestored once both are true.
     */
    private boolean _restoreAppStoreCompleted;
    private boolean _restoreAppServerCompleted;

    public static BillingManager manager() {return Managers.get(BillingManager.class);}

    @Override
    protected BillingStatusNotifier createNotifier() {return new BillingStatusNotifier();}

    /**
     * Creates the database on first use. initialize calls load on it before any product is
     * registered.
     */
    private ProductDatabase getProductDatabase()
    {
        if (_productDatabase == null)
            _productDatabase = new ProductDatabase();

        return _productDatabase;
    }

    /**
     * Latches to true as soon as any unowned, non-free product has a purchase price. Only the
     * private refreshPrices sets it back to false.
     */
    public boolean arePricesLoaded()
    {
        if (!_bPricesLoaded && getPricedItems().size() > 0)
            _bPricesLoaded = true;

        return _bPricesLoaded;
    }

    /**
     * The flag is final, so whether this instance may request prices and restore purchases is
     * fixed when it is built.
     */
    public BillingManager(boolean bCanMakePurchases) {
        _canMakePurchases = bCanMakePurchases;
    }

    /**
     * Goes through getStore, so the first call may create and initialize the store.
     */
    public String getStoreName()
    {
        return getStore().getStoreName();
    }

    /**
     * Lazily creates the map that holds every registered product and also serves as its lock.
     */
    private Map<String, Product> getProducts() {
        if (_products == null)
            _products = new HashMap<String, Product>();

        return _products;
    }

    /**
     * The no-argument form allows purchases.
     */
    public  BillingManager() {
        this(true);
    }

    /**
     * Does nothing unless initialize has run and purchases are allowed. The login listener only
     * acts on device item registrations; its other overrides just call the base class. After
     * adding the listener, it restores purchases without toasts and runs the throttled
     * subscription check.
     */
    @Override
    public void postInitialize()
    {
        if (isInitialized() && _canMakePurchases)
        {
            LoginManager.manager().addEventSync(new LoginManagerHelper.LoginEventSync() {

                @Override
                public void onUserLogin(String emailAddress) {
                    super.onUserLogin(emailAddress);
                }

                @Override
                public void onUserLogout(String emailAddress) {
                    super.onUserLogout(emailAddress);
                }

                @Override
                public void OrganizationUpdated() {
                    super.OrganizationUpdated();
                }

                @Override
                public void onItemsRegistered(List<RegisteredItem> registeredItems) {
                    super.onItemsRegistered(registeredItems);
                }

                @Override
                public void onDeviceItemsRegistered(List<RegisteredItem> registeredItems) {
                    // Device items are processed with notifications off and marked as device app
                    // products, which keeps them out of clearNonAppStorePurchases on logout.
                    ProcessRegisteredItems(registeredItems, false, true);
                }
            });

            // false is also passed on as showNotifications for server items, so this start-up
            // restore shows no toasts.
            restorePurchases(false);
            subscriptionCheck();
        }
    }

    @Override
    public boolean isInitialized() {return _bInitialized;}

    /**
     * The order matters. The database is loaded first because registerProduct reads saved purchase
     * info for each product. An old store is stopped so the next getStore builds a fresh one. The
     * receiver is registered before prices are requested. The initialized flag is set last.
     */
    @Override
    public void initialize()
    {
        if (!isInitialized())
        {
            getLogger().info("Billing manager initialized.");

            // Must come before loadPackageData: each registerProduct call copies the saved
            // purchase state from this database into the product.
            getProductDatabase().load();

            // register the products defined by the package data
            loadPackageData();

            // shutdown our store if we were using one
            if (null != _store) {
                _store.stop();
                _store = null;
            }

            // A single receiver handles all three actions and dispatches on the intent action in
            // onReceive.
            _localBroadcastReceiver = new LocalBroadcastReceiver();
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
            broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedInNotification"));
            broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedOutNotification"));
            broadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));

            // With false, free products are skipped and only skus that have no price yet are
            // requested.
            if (_canMakePurchases)
                refreshPrices(false);

            _bInitialized = true;
        }
    }

    /**
     * Stops the store, unregisters the receiver and clears the flag so that initialize can run
     * again later.
     */
    @Override
    public void shutdown()
    {
        if (_bInitialized) {
            getStore().stop();
            _store = null;

            LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;

            _bInitialized = false;
        }
    }

    /**
     * Intentionally empty. This manager does its work from callbacks and broadcasts, not from
     * periodic updates.
     */
    @Override
    public void doUpdate()
    {
    }

    /**
     * Each package is registered with its store_id as both its id and its purchase sku, with no
     * rental sku and not free. The second pass runs after every package is in the map, so
     * loadPurchaseInfo can push an owned package's state onto included packages that were
     * registered after it in the first pass. registerProduct reuses an existing product by sku, so
     * the second pass updates the same objects.
     */
    private void loadPackageData()
    {
        PackageData packageData = new PackageData();
        packageData.load(true);

        List<PackageData.Package> packageList = packageData.getPackages();
        for (PackageData.Package thisPackage : packageList)
        {
            registerProduct(thisPackage.store_id, thisPackage.name, thisPackage.description, false, thisPackage.includedItems, thisPackage.hideIfAnyOwnedItems, thisPackage.showIfAnyOwned, thisPackage.store_id,null);
        }
        for (PackageData.Package thisPackage : packageList)
        {
            registerProduct(thisPackage.store_id, thisPackage.name, thisPackage.description, false, thisPackage.includedItems, thisPackage.hideIfAnyOwnedItems, thisPackage.showIfAnyOwned, thisPackage.store_id, null);
        }

        // Registers the pseudo-product that isOwned checks directly, without applying the bible
        // license rules.
        registerProduct("show_unpublished", "show_unpublished", "show_unpublished", false, null, null, null, "show_unpublished", null);
    }

    /**
     * Builds the store from the storeClass setting, then attaches the event bridge, context, app
     * id and public key before calling initialize. If createStore throws, null is returned. If a
     * later step throws, the object already assigned to _store is returned as it is. In both cases
     * the error is only logged.
     */
    private BaseStore getStore()
    {
        if (null == _store) {
            try {
                _store = BaseStore.createStore(AppSettings.getString("storeClass"));
                _store.setEventSync(new StoreEventSync());
                _store.setContext(BibleApplication.getContext());
                _store.setEnabled(true);
                _store.setAppID(AppSettings.getString("appID"));
                _store.setStoreKey(AppSettings.getString("publicKey"));
                _store.initialize();
            } catch (Exception ex) {
                getLogger().error("getStore() :" + ex.getLocalizedMessage());
            }
        }

        return _store;
    }

    /**
     * Adds the product under its id, rental sku and purchase sku. For each key the first
     * registration wins and an existing entry is never replaced. For example, id "bundle" with
     * purchase sku "bundle" and rental sku "bundle.rent" gives two keys that point to the same
     * object. The saved purchase state is then loaded into the product and passed down to its
     * included items.
     */
    public Product registerProduct(Product product)
    {
        synchronized (getProducts()) {
            if (!getProducts().containsKey(product.getId()))
                getProducts().put(product.getId(), product);

            if (product.getRentalSku() != null && !(product.getRentalSku().isEmpty()) && !getProducts().containsKey(product.getRentalSku()))
                getProducts().put(product.getRentalSku(), product);

            if (product.getPurchaseSku() != null && !(product.getPurchaseSku().isEmpty()) && !getProducts().containsKey(product.getPurchaseSku()))
                getProducts().put(product.getPurchaseSku(), product);
        }

        // Runs outside the lock, because loadPurchaseInfo may call getItem, registerAppItem and
        // the database.
        loadPurchaseInfo(product);

        return product;
    }

    /**
     * Public entry point for reloading a product's saved purchase state and passing it on to
     * included items.
     */
    public void loadPurchaseData(Product product)
    {
        loadPurchaseInfo(product);
    }

    /**
     * Runs on logout. It revokes ownership and rental for every product that was not included with
     * the app, not bought from the app store and not a device app product, and clears the receipt
     * and token. A product listed under several keys is reset on its first visit; later visits
     * skip it because it is no longer owned or rented.
     */
    private void clearNonAppStorePurchases()
    {
        synchronized (getProducts()) {
            for (Product theProduct : getProducts().values()) {
                if ((theProduct.isOwned() || theProduct.isRented()) && !theProduct.isIncludedWithApp() && !theProduct.wasBoughtFromAppStore() && !theProduct.isDeviceAppProduct()) {
                    theProduct.setOwned(false);
                    theProduct.setRented(false);
                    theProduct.setReceipt("");
                    theProduct.setDownloadToken("");

                    savePurchaseInfo(theProduct);
                }
            }
        }

        // Listeners are told once, even when nothing was revoked.
        getNotifier().notifyPurchasesReset();
    }

    public void savePurchaseInfo(Product product)
    {
        getProductDatabase().updatePurchaseInfo(product);
    }

    /**
     * Overwrites the product's purchase fields with saved data, then cascades ownership to
     * included items before the expiry check. An expired subscription is marked unowned in memory
     * only, because this method does not save it.
     */
    private void loadPurchaseInfo(Product product)
    {
        getProductDatabase().getPurchaseInfo(product);

        updateSubItemOwnedState(product);

        if (product.isSubscription() && product.isExpired())
            product.setOwned(false);

        if (product.isRented()) {
            getLogger().info("Loading purchase info for rental: " + product.getRentalDates());
        }
    }

    /**
     * Only non-subscription products that are owned or rented pass their state down. Each included
     * item that is not already owned takes the parent's rental window, receipt, flags and token,
     * and is then saved and registered with the server. Items already owned are left alone, so a
     * direct purchase is never overwritten by a bundle's rental.
     */
    private void updateSubItemOwnedState(Product product)
    {
        if (!product.isSubscription() && (product.isOwned() || product.isRented()))
        {
            for (String s : product.getIncludedItems())
            {
                // update the ownership state of this item because it is included with another product
                // that is owned or rented
                Product thisProduct = getItem(s);
                // Included ids with no registered product are skipped. This is why loadPackageData
                // registers the packages twice.
                if (thisProduct != null && !thisProduct.isOwned()) {
                    thisProduct.setRented(product.isRented());
                    // The rental date only moves forward. With item 100 and parent 200 the item
                    // becomes 200; with item 300 it stays at 300.
                    if (product.getRentalDateMS() > thisProduct.getRentalDateMS())
                        thisProduct.setRentalDateMS(product.getRentalDateMS());

                    thisProduct.setRentalPeriodDays(product.getRentalPeriodDays());
                    thisProduct.setRentalWatchPeriodHours(product.getRentalWatchPeriodHours());
                    // The included item is marked owned even when the parent is only rented.
                    // Whether it is rented comes from the setRented call above.
                    thisProduct.setOwned(true);
                    thisProduct.setReceipt(product.getReceipt());
                    thisProduct.setBoughtFromAppStore(product.wasBoughtFromAppStore());
                    thisProduct.setIncludedWithApp(product.isIncludedWithApp());
                    thisProduct.setDownloadToken(product.getDownloadToken());
                    savePurchaseInfo(thisProduct);

                    String sku = thisProduct.getPurchaseSku();
                    if (thisProduct.isRented()) {
                        // we prefer the item's rental sku, but if it is empty, substitute the parent's sku
                        sku = TextUtils.isEmpty(thisProduct.getRentalSku()) ? product.getRentalSku() : thisProduct.getRentalSku();
                    }

                    // Registered under the sku that matches how it was obtained: the purchase sku
                    // if owned, otherwise the rental sku.
                    registerAppItem(thisProduct, sku);
                }
            }
        }
    }

    /**
     * Reuses the product already registered under sku, so calling this again updates it in place.
     * Name, description, free flag and both skus are always overwritten, and a null rentalSku
     * clears the rental sku. Null lists leave the existing included, hide and show lists as they
     * are.
     */
    public Product registerProduct(String sku, String name, String description,  Boolean isFree, List<String> includedItems, List<String> hideIfAnyOwnedList, List<String> showIfAnyOwnedList, String purchaseSku, String rentalSku) {
        Product prod = getItem(sku);
        if (null == prod)
            prod = new Product();

        prod.setName(name);
        prod.setId(sku);
        prod.setDescription(description);
        prod.setFree(isFree);
        prod.setPurchaseSku(purchaseSku);
        prod.setRentalSku(rentalSku);

        if (null != includedItems)
            prod.setIncludedItems(includedItems);

        if (null != hideIfAnyOwnedList)
            prod.setHideIfAnyOwnedList(hideIfAnyOwnedList);

        if (null != showIfAnyOwnedList)
            prod.setShowIfAnyOwnedList(showIfAnyOwnedList);

        return registerProduct(prod);
    }

    // Maps a package id that is not a registered product to its store id: either the store id from the
    // package data, or the package id with the sku_prefix setting prepended.
    public String getStoreId(String packageId)
    {
        // Registered products and null or empty ids are returned unchanged. For example, with
        // sku_prefix "com.app" and no different store id, "genesis" becomes "com.app.genesis". A
        // store id that equals the package id, ignoring case, counts as no mapping, so the prefix
        // is still added.
        if (packageId != null && !packageId.isEmpty() && null == getItem(packageId))
        {
            boolean bIncludePrefix = true;

            PackageData packageData = new PackageData();
            if (packageData.load(false)) {
                String storeId = packageData.getStoreIDFromPackageID(packageId);
                if (null != storeId && !storeId.isEmpty() && !storeId.equalsIgnoreCase(packageId)) {
                    bIncludePrefix = false;
                    packageId = storeId;
                }
            }

            if (bIncludePrefix) {
                String prefix = AppSettings.getString("sku_prefix");
                if (!TextUtils.isEmpty(prefix))
                    packageId = prefix + "." + packageId;
            }
        }

        return packageId;
    }

    /**
     * Looks up the purchase sku first and falls back to the rental sku. Returns null when neither
     * sku is registered or the map is empty.
     */
    public Product getItem(ExternalResource resource) {
        synchronized (getProducts()) {
            Product prod = null;

            if (null != getProducts() && getProducts().size() > 0) {
                if (resource.getPurchaseSku() != null)
                    prod = getProducts().get(resource.getPurchaseSku());

                if (prod == null && resource.getRentalSku() != null)
                    prod = getProducts().get(resource.getRentalSku());
            }

            return prod;
        }
    }

    /**
     * A plain HashMap lookup, so it is case-sensitive, while most sku comparisons elsewhere in
     * this class ignore case.
     */
    public Product getItem(String sku) {
        synchronized (getProducts()) {
            return null != getProducts() && getProducts().size() > 0 ? getProducts().get(sku) : null;
        }
    }

    /**
     * Free products count as owned. A product registered under several keys appears once per key.
     */
    public List<Product> getOwnedItems() {
        List<Product> result = new ArrayList<Product>();
        synchronized (getProducts()) {
            for (Product thisProduct : getProducts().values()) {
                if (thisProduct.isOwned() || thisProduct.isFree()) {
                    result.add(thisProduct);
                }
            }
            return result;
        }
    }

    /**
     * The complement of getOwnedItems. It lists every product that is neither owned nor free,
     * including unpriced ones, once per map key.
     */
    public List<Product> getPurchasableItems()
    {
        List<Product> result = new ArrayList<Product>();
        synchronized (getProducts())
        {
            for (Product thisProduct : getProducts().values())
            {
                if (!thisProduct.isOwned() && !thisProduct.isFree())
                {
                    result.add(thisProduct);
                }
            }
            return result;
        }
    }

    /**
     * Starts from the priced items and then drops those hidden by the hide and show lists.
     * External resources are kept only when requested or when flagged for the bible purchase
     * screen.
     */
    public List<Product> getVisibleItemsForPurchase(boolean bIncludeExternalItems)
    {
        List<Product> pricedItems = getPricedItems();
        List<Product> filteredItems = new ArrayList<Product>();

        for (Product thisProduct : pricedItems)
        {
            // unless external items are requested, skip external items not flagged for the purchase activity
            if (!bIncludeExternalItems && thisProduct.isExternalResource() && !thisProduct.isShowInBiblePurchaseActivity())
                continue;

            if (!isHideFromPurchaseList(thisProduct))
                filteredItems.add(thisProduct);
        }

        return filteredItems;
    }

    /**
     * Any owned sku in the hide list hides the product, and that check runs before the show list.
     * A non-empty show list then needs at least one owned sku for the product to stay visible. An
     * empty show list, or a null product, leaves it visible. isOwned applies the current bible's
     * license rules here.
     */
    public boolean isHideFromPurchaseList(Product p)
    {
        if (p != null)
        {
            for (String s : p.getHideIfAnyOwnedList())
            {
                if (isOwned(s))
                    return true;
            }

            if (p.getShowIfAnyOwnedList().size() > 0)
            {
                for (String s : p.getShowIfAnyOwnedList())
                {
                    if (isOwned(s))
                        return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Needs a non-empty purchase price. A product that has only a rental price is not included.
     */
    public List<Product> getPricedItems()
    {
        List<Product> result = new ArrayList<Product>();
        synchronized (getProducts()) {
            for (Product thisProduct : getProducts().values()) {
                if (!thisProduct.isOwned() && !thisProduct.isFree() && thisProduct.getPurchasePrice() != null && thisProduct.getPurchasePrice().length() > 0) {
                    result.add(thisProduct);
                }
            }
            return result;
        }
    }

    /**
     * Finds the product that actually grants sku. If sku itself is unowned and not free,
     * containers that list it are searched and the first owned one is returned, following
     * containers of containers. For example, if a chapter sits in a book and the book sits in an
     * owned bible, the bible is returned. Otherwise the product itself, or null, is returned.
     */
    public Product getAuthorizingProduct(String sku)
    {
        Product product = getItem(sku);

        if (null != product && !product.isOwned() && !product.isFree())
        {
            synchronized (getProducts())
            {
                for (Product thisProduct : getProducts().values())
                {
                    for (String s : thisProduct.getIncludedItems())
                    {
                        if (s.equalsIgnoreCase(sku))
                        {
                            if (thisProduct.isOwned())
                                return thisProduct;
                            else
                            {
                                Product outerProduct = getAuthorizingProduct(thisProduct.getId());
                                if (null != outerProduct)
                                    return outerProduct;

                                // Only the first matching entry in this container is considered.
                                // The scan then moves to the next product.
                                break;
                            }
                        }
                    }
                }
            }
        }

        return product;
    }

    /**
     * Ownership through either sku is enough.
     */
    public boolean isOwned(ExternalResource resource)
    {
        boolean bOwned = false;

        if (resource.getPurchaseSku() != null)
            bOwned = _isItemOwned(resource.getPurchaseSku(), null);

        // if they don't own it by purchase sku, fall back to the rental sku
        if (!bOwned && resource.getRentalSku() != null)
            bOwned = _isItemOwned(resource.getRentalSku(), null);

        return bOwned;
    }

    /**
     * The show_unpublished, promotion. and special. skus are checked only against product
     * ownership. For any other sku, if the current bible needs no license the result is true for
     * every sku. If it does need one, the sku must be owned directly or through a container, or
     * the bible must hold its own license. A null sku ends on the last line and yields false.
     */
    public boolean isOwned(String sku)
    {
        if (sku != null)
        {
            if (sku.equalsIgnoreCase("show_unpublished") || sku.startsWith("promotion.") || sku.startsWith("special."))
                return _isItemOwned(sku, null);

            Bible bible = Library.manager().getCurrentBible();
            if (bible.requiresLicense())
            {
                if (_isItemOwned(sku, null))
                    return true;

                // otherwise the bible's own license decides
                return bible.hasLicense();
            }
            else
                return true;
        }

        return sku != null && sku.length() > 0 ? _isItemOwned(sku, null) : false;
    }

    /**
     * A sku is owned when its product is owned or free, or when any owned product includes it,
     * searched up through containers. checkedProducts records visited ids so that cycles end: if A
     * includes B and B includes A and neither is owned, checking B visits A, finds A already
     * recorded and stops with false. A sku with no registered product is never owned, even if a
     * product lists it.
     */
    private boolean _isItemOwned(String sku, Map<String, Boolean> checkedProducts)
    {
        if (sku != null)
        {
            if (checkedProducts == null)
                checkedProducts = new HashMap<String, Boolean>();

            checkedProducts.put(sku, true);

            Product product = getItem(sku);

            if (null != product)
            {
                if (product.isOwned() || product.isFree())
                    return true;

                synchronized (getProducts())
                {
                    for (Product thisProduct : getProducts().values())
                    {
                        for (String s : thisProduct.getIncludedItems())
                        {
                            if (s.equalsIgnoreCase(sku))
                            {
                                if (thisProduct.isOwned())
                                    return true;
                                else
                                {
                                    // check the containing product recursively, skipping products already visited
                                    if (!checkedProducts.containsKey(thisProduct.getId()) && _isItemOwned(thisProduct.getId(), checkedProducts))
                                        return true;

                                    // Only the first matching entry in each container counts. The
                                    // scan then moves on to the next product.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Does nothing if the product is null or the store could not be created. Otherwise it hands
     * off to the store and logs a store "details" analytics event.
     */
    public void requestPurchase(Product product, String sku, Context context)
    {
        if (product != null)
        {
            BaseStore store = getStore();
            if (store != null)
            {
                store.requestPurchase(product, sku, context);
                AnalyticsTracker.Tracker().sendEventWithCategory("store", "details", product.getName(), 0L);
            }
        }
    }

    /**
     * An unknown sku gives a null product, so the request is silently dropped.
     */
    public void requestPurchase(String sku, Context context)
    {
        requestPurchase(getItem(sku), sku, context);
    }

    /**
     * Used only to format subscription expiry times for the log. The US locale keeps day and month
     * names fixed, whatever the device language.
     */
    private static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Applies purchase records from the account server. Unknown promotion and special skus become
     * owned products. For subscriptions, the server's expiry decides between unowned and
     * restored-as-purchased. Rentals matched by rental sku merge the server's rental window and
     * are cleared if expired. Everything else goes to setProductRestored. That call does nothing
     * beyond setting the receipt and token when item.sku matches neither sku of the product, for
     * example when it matched only the id.
     */
    private void ProcessRegisteredItems(List<RegisteredItem> registeredItemsArray, boolean showNotifications, boolean isDeviceAppProduct)
    {
        if (null != registeredItemsArray)
        {
            for (RegisteredItem item : registeredItemsArray)
            {
                Product appProduct = getItem(item.sku);

                // unknown promotion and special items are registered as owned products under their sku
                if ((null == appProduct) && (item.sku.startsWith("promotion.") || item.sku.startsWith("special.")))
                {
                    // registerProduct already sets these fields. The setters below restate them
                    // and then mark the product owned with the server's token and receipt.
                    appProduct = this.registerProduct(item.sku, item.sku, item.sku, false, null, null, null, item.sku, null);
                    appProduct.setId(item.sku);
                    appProduct.setPurchaseSku(item.sku);
                    appProduct.setName(item.sku);
                    appProduct.setDescription(item.sku);
                    appProduct.setOwned(true);
                    appProduct.setDownloadToken(item.downloadToken);
                    appProduct.setReceipt(item.receipt);
                }

                if (appProduct != null)
                {
                    // update device app product status. items that come from our device app server should be flagged as such
                    if (!appProduct.isDeviceAppProduct())
                        appProduct.setDeviceAppProduct(isDeviceAppProduct);

                    appProduct.setDownloadToken(item.downloadToken);
                    appProduct.setReceipt(item.receipt);

                    if(appProduct.isSubscription())
                    {
                        appProduct.setExpirationMS(item.expirationMS);
                        // Formats the expiry as day name, date and 12-hour time with zone, for the
                        // log line only.
                        String date = getDate(appProduct.getExpirationMS(), "EEE, dd MMM yyyy hh:mm:ss z");
                        getLogger().info(String.format(Locale.US, "%s expires on %s", appProduct.getId(), date));
                        // An expired subscription is saved as unowned. Otherwise it goes through
                        // the restored path, which does not notify the server again.
                        if (appProduct.isExpired())
                        {
                            appProduct.setOwned(false);
                            savePurchaseInfo(appProduct);
                        }
                        else
                            setProductPurchased(appProduct, true, showNotifications);
                    }
                    else
                        if (appProduct.isRentable() && appProduct.getRentalSku() != null && appProduct.getRentalSku().equalsIgnoreCase(item.sku))
                        {
                            appProduct.setRented(item.rented);

                            // The rental purchase date only moves forward.
                            if (item.rentedDateMS > appProduct.getRentalDateMS())
                                appProduct.setRentalDateMS(item.rentedDateMS);

                            // take the registered start time if it is unset or newer than the local one
                            if (item.rentalStartedMS == 0 || item.rentalStartedMS > appProduct.getRentalStartedMS())
                                appProduct.setRentalStartedMS(item.rentalStartedMS);

                            // A zero from the server leaves the local watch window as it is. The
                            // long is truncated to an int.
                            if (item.rentalWatchHours > 0)
                                appProduct.setRentalWatchPeriodHours((int)item.rentalWatchHours);

                            if (item.rentalPeriodDays > 0)
                                appProduct.setRentalPeriodDays((int)item.rentalPeriodDays);

                            // An expired rental loses both ownership and rental status and its
                            // receipt and token, and is saved. A live one is restored through its
                            // rental sku.
                            if (appProduct.isRentalExpired())
                            {
                                appProduct.setRented(false);
                                appProduct.setOwned(false);
                                appProduct.setReceipt("");
                                appProduct.setDownloadToken("");

                                savePurchaseInfo(appProduct);
                            }
                            else
                                setProductRestored(item.sku, item.receipt, item.downloadToken, showNotifications);
                        }
                        else
                            setProductRestored(item.sku, item.receipt, item.downloadToken, showNotifications);
                }
            }
        }
    }

    /**
     * Restores from three sources. The store's restore finishes in onRestoreFinished. Device items
     * are requested with no callback. App items are requested with a callback. The server flag is
     * set on success, on error and when no user is logged in, so the combined restore notice can
     * still fire. bForceRestore also decides whether server items show toasts.
     */
    public void restorePurchases(final boolean bForceRestore)
    {
        BaseStore store = getStore();
        if (store != null)
            store.restoreTransactions(bForceRestore);

        LoginManager.manager().getRegisteredDeviceAppItems(null);

        try {
            LoginManager.manager().getRegisteredAppItems(new ManagerHelper.CallbackUIWithResult<List<RegisteredItem>>() {
                @Override
                public void onSuccess(List<RegisteredItem> result) {
                    ProcessRegisteredItems(result, bForceRestore, false);
                    _restoreAppServerCompleted = true;
                    // Set before notifying, so notifyPurchasesRestored can see that this source is
                    // done.
                    notifyPurchasesRestored();
                }

                @Override
                public void onError(int nErrorCode, String bodyString) {
                    getLogger().error("Error restoring purchases from app server : (" + nErrorCode + ") : " + bodyString);
                    _restoreAppServerCompleted = true;
                    notifyPurchasesRestored();
                }
            });
        }
        catch (UserNotLoggedInException ex)
        {
            // Not being logged in still counts as a finished server restore.
            getLogger().info("User not logged into app account, purchase restore from server not attempted: " + ex.getLocalizedMessage());
            _restoreAppServerCompleted = true;
            notifyPurchasesRestored();
        }
    }

    private void notifyPurchasesRestored()
    {
        // once both the app store and the app server restores are complete, notify once and reset the flags;
        // until then, notify for whichever source has completed
        if (_restoreAppStoreCompleted && _restoreAppServerCompleted)
        {
            // The per-source notices are not sent on this path, so the source that finishes second
            // triggers only the combined notice.
            getNotifier().notifyAllProductsRestored();
            _restoreAppStoreCompleted = false;
            _restoreAppServerCompleted = false;
        }
        else
        {
            if (_restoreAppStoreCompleted)
                getNotifier().notifyAppStorePurchasesRestored();

            if (_restoreAppServerCompleted)
                getNotifier().notifyAppServerPurchasesRestored();
        }
    }

    /**
     * Collects every sku that has no price yet, skipping free products unless bForceAll is set.
     * Rental skus of products that are currently rented are skipped. Duplicates are dropped, which
     * also covers products stored under several keys. For example, a product with an empty
     * purchase price and a rental price already set asks only for its purchase sku. Nothing is
     * sent when no sku qualifies.
     */
    public void refreshPrices(boolean bForceAll)
    {
        List<String> productIds = null;

        synchronized (getProducts()) {
            if (null != getProducts() && getProducts().size() > 0) {
                for (Product product : getProducts().values()) {
                    if (!bForceAll && product.isFree())
                        continue;

                    if (productIds == null)
                        productIds = new ArrayList<String>();

                    if (!product.isRented() && product.getRentalSku() != null && !product.getRentalSku().isEmpty() && (product.getRentalPrice() == null || product.getRentalPrice().isEmpty()) && !productIds.contains(product.getRentalSku()))
                        productIds.add(product.getRentalSku());

                    if (product.getPurchaseSku() != null && !product.getPurchaseSku().isEmpty() && (product.getPurchasePrice() == null || product.getPurchasePrice().isEmpty()) && !productIds.contains(product.getPurchaseSku()))
                        productIds.add(product.getPurchaseSku());
                }
            }
        }

        if (productIds != null && productIds.size() > 0)
            refreshPrices(productIds);
    
    }

    /**
     * Clears the loaded flag before the request, so arePricesLoaded reports false until prices
     * arrive or a priced item is found.
     */
    private void refreshPrices(final List<String> productIds)
    {
        _bPricesLoaded = false;
        BaseStore store = getStore();

        if (store != null)
            store.refreshPrices(productIds, true);
    }

    /**
     * Handles a new, not restored, purchase. The rental sku is compared first, so when both skus
     * are equal the product is treated as rented. A sku that matches neither only updates the
     * receipt and token.
     */
    public void setProductPurchased(String sku, String receipt, String downloadToken, Boolean showNotifications)
    {
        Product appProduct = getItem(sku);

        if (null != appProduct) {
            appProduct.setReceipt(receipt);
            appProduct.setDownloadToken(downloadToken);

            if (sku.equalsIgnoreCase(appProduct.getRentalSku()))
                setProductRented(appProduct, false, showNotifications);
            else if (sku.equalsIgnoreCase(appProduct.getPurchaseSku()))
                setProductPurchased(appProduct, false, showNotifications);
        }
    }

    /**
     * Same dispatch as the public setProductPurchased, but down the restored path, which skips
     * notifying the server.
     */
    private void setProductRestored(String sku, String receipt, String downloadToken, Boolean showNotifications)
    {
        Product appProduct = getItem(sku);

        if (null != appProduct) {
            appProduct.setReceipt(receipt);
            appProduct.setDownloadToken(downloadToken);

            if (sku.equalsIgnoreCase(appProduct.getRentalSku()))
                setProductRented(appProduct, true, showNotifications);
            else if (sku.equalsIgnoreCase(appProduct.getPurchaseSku()))
                setProductPurchased(appProduct, true, showNotifications);
        }
    }

    /**
     * A product with included items acts as a rental bundle. It is itself marked neither owned nor
     * rented and is not saved, and each included item takes its rental window, receipt and token
     * and is rented recursively. A product with no included items is marked rented, saved,
     * registered under its rental sku and reported. Note that the rented leaf is not marked owned
     * here.
     */
    private void setProductRented(final Product appProduct, final boolean restored, final Boolean showNotifications)
    {
        if (appProduct.getIncludedItems().size() > 0)
        {
            appProduct.setOwned(false);
            appProduct.setRented(false);

            for (String s : appProduct.getIncludedItems())
            {
                Product item = getItem(s);

                if (item != null) {
                    item.setRentable(true);
                    item.setRented(true);

                    // A newer bundle rental restarts the viewing clock. With item date 100 and
                    // bundle date 200, the item gets 200 and a start time of 0. An item that is
                    // already newer keeps its own dates.
                    if (item.getRentalDateMS() < appProduct.getRentalDateMS()) {
                        item.setRentalDateMS(appProduct.getRentalDateMS());
                        item.setRentalStartedMS(0L);
                    }

                    item.setRentalWatchPeriodHours(appProduct.getRentalWatchPeriodHours());
                    item.setRentalPeriodDays(appProduct.getRentalPeriodDays());
                    item.setDownloadToken(appProduct.getDownloadToken());
                    item.setReceipt(appProduct.getReceipt());

                    setProductRented(item, restored, showNotifications);
                }
            }
        }
        else
        {
            appProduct.setRented(true);
            savePurchaseInfo(appProduct);
            // Subscriptions do not push their state down to included items.
            if (!appProduct.isSubscription()) {
                updateSubItemOwnedState(appProduct);
            }
            registerAppItem(appProduct, appProduct.getRentalSku());

            if (showNotifications)
                displayToast(String.format("Rental: %s", appProduct.getName()));

            if (restored)
                getNotifier().notifyProductRestored(appProduct, appProduct.getRentalSku());
            else
            {
                getNotifier().notifyProductPurchased(appProduct, appProduct.getRentalSku());
                // notifyServerOfPurchase sends only for products bought from the app store,
                // because false is passed for the force flag.
                notifyServerOfPurchase(appProduct, appProduct.getRentalSku(), false);
            }
        }
    }

    /**
     * Marks the product owned and not rented, saves it, cascades to included items unless it is a
     * subscription, and registers it under its purchase sku. Restored products get the restored
     * toast and notice. New purchases get the purchased toast, the purchase notice and a server
     * report.
     */
    private void setProductPurchased(final Product appProduct, final boolean restored, final Boolean showNotifications)
    {
        appProduct.setOwned(true);
        appProduct.setRented(false);
        savePurchaseInfo(appProduct);
        if (!appProduct.isSubscription()) {
            updateSubItemOwnedState(appProduct);
        }
        registerAppItem(appProduct, appProduct.getPurchaseSku());

        if (restored)
        {
            if (showNotifications)
                displayToast(String.format("%s %s", BibleApplication.getContext().getString(R.string.product_restored_toast), appProduct.getName()));

            getNotifier().notifyProductRestored(appProduct, appProduct.getPurchaseSku());
        }
        else
        {
            if (showNotifications)
                displayToast(String.format("%s %s", BibleApplication.getContext().getString(R.string.product_purchased_toast), appProduct.getName()));

            getNotifier().notifyProductPurchased(appProduct, appProduct.getPurchaseSku());
            notifyServerOfPurchase(appProduct, appProduct.getPurchaseSku(), false);
        }
    }

    /**
     * Registers the product with the account server. On success, each returned item that is
     * registered locally and has no download token takes the server's token, is saved, and passes
     * it on to its included items. Items that already have a token keep it. Inside onSuccess the
     * local product variable hides the parameter; onError logs the parameter's id.
     */
    private void registerAppItem(final Product product, final String skuPurchased)
    {
        LoginManager.manager().registerAppItem(product, skuPurchased, new ManagerHelper.CallbackWithResult<List<RegisteredItem>>() {
            @Override
            public void onSuccess(List<RegisteredItem> result) {

                if (null != result) {
                    for (RegisteredItem registeredItem : result) {
                        Product product = getItem(registeredItem.sku);
                        if (product != null) {
                            String downloadToken = product.getDownloadToken();
                            if (downloadToken == null || downloadToken.length() == 0) {
                                product.setDownloadToken(registeredItem.downloadToken);
                                savePurchaseInfo(product);
                                if (!product.isSubscription()) {
                                    updateSubItemOwnedState(product);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(int nErrorCode, String errorString) {
                getLogger().warn("Error registering app item: " + product.getId() + " : " + errorString);
            }
        });
    }

    /**
     * Toasts are suppressed on TV devices and when the purchase flow setting is off.
     */
    private void displayToast(final String msg)
    {
        if (!DeviceUtils.isTv() && AppSettings.showPurchaseFlow())
            Toast.makeText(BibleApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports the purchase only for app store purchases, unless forced; callers here pass false.
     * The work runs through doWork under the given name. A JSONException while building the
     * payload drops the whole report. A failure to add the client id only logs, and the report is
     * still sent. Any network or parse error is logged and not retried.
     */
    private void notifyServerOfPurchase(final Product item, final String sku, final boolean bForceNotification)
    {
        if (item.wasBoughtFromAppStore() || bForceNotification)
        {

            doWork(() -> {
                JSONObject regObj = new JSONObject();
                try {
                    regObj.put("Receipt", item.getReceipt());
                    regObj.put("Sku", sku);
                    regObj.put("DeviceType", Build.DEVICE + " [" + Build.MODEL + " (" + Build.PRODUCT + ")]");
                    regObj.put("DeviceID", PAAManager.getInstallId());
                    regObj.put("DeviceOS", System.getProperty("os.version") + " (" + Build.VERSION.RELEASE + ") API v" + Build.VERSION.SDK_INT);
                    regObj.put("AppVersion", AppSettings.getString("webServiceAppName") + " v" + AppSettings.getString("currentVersion"));
                    regObj.put("AppID", LoginManager.getAppLoginServerID());
                    regObj.put("Store", getStore().getStoreName());

                    if (ResourceManager.manager() != null && ResourceManager.manager().isProviderAvailable()) {
                        // The resource manager may add fields or return a different JSON object,
                        // which then replaces the payload.
                        regObj = ResourceManager.manager().addCustomDataToPurchaseNotification(sku, regObj);
                    }

                    try {
                        if (LoginManager.manager().isLoggedIn()) {
                            regObj.put("ClientID", LoginManager.manager().getUserSession().getClientID());
                        }
                    } catch (Exception ex) {
                        getLogger().error("Error adding user session info: " + ex.getLocalizedMessage());
                    }
                } catch (JSONException e) {
                    getLogger().error("Error reporting purchase to server: " + e.getLocalizedMessage());
                    regObj = null;
                }

                if (null != regObj) {
                    // Posts to the RegisterPurchase path under the webServiceEndpoint setting.
                    String urlService = String.format("%s/RegisterPurchase", AppSettings.getString("webServiceEndpoint"));
                    try {
                        HttpURLConnection conn = NetworkUtils.openUrlPOSTConnection(urlService, AppSettings.getString("userAgent"), regObj);

                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String results = FileUtils.read(conn.getInputStream());
                            if (results != null) {
                                JSONObject jsonObject = new JSONObject(results);
                                // Throws if "Response" is missing or is not an object. The catch
                                // below then logs it as a reporting error.
                                JSONObject responseObject = (JSONObject) jsonObject.get("Response");
                                getLogger().info("Product registration response: " + responseObject);
                            }
                        } else {
                            getLogger().error(String.format(Locale.US, "Error reporting purchase to server: %s", conn.getResponseMessage()));
                        }
                    } catch (Exception ex) {
                        getLogger().error("Error reporting purchase to server: " + ex.getLocalizedMessage());
                    }
                }
            }, "notifyServerOfPurchase");
        }
    }

    /**
     * Whether a position is free is decided only by the current bible.
     */
    public boolean isFree(BiblePosition position)
    {
        return Managers.get(Library.class).getCurrentBible().isBookFree(position);
    }

    public boolean isFree(Book book)
    {
        return isFree(Managers.get(Library.class).getCurrentBible().getPosition(book));
    }

    public boolean isFree(Chapter chapter)
    {
        return isFree(Managers.get(Library.class).getCurrentBible().getPosition(chapter));
    }

    /**
     * Access is allowed when the bible needs no license, when the book is free, when the bible
     * holds its own license, or when the license id is owned as a product. The checks stop at the
     * first one that is true.
     */
    public boolean canJumpToBiblePosition(BiblePosition position)
    {
        Bible bible = Managers.get(Library.class).getCurrentBible();
        bible.getBook(position);

        return !bible.requiresLicense() || bible.isBookFree(position) || bible.hasLicense() || manager().isOwned(bible.getLicenseID());
    }

    /**
     * Returns at once with false when the audio is not owned. The dialog stays open on its own
     * and, if the user confirms, opens PurchaseActivity for that sku. The context has to be one
     * that can show a dialog, such as an Activity.
     */
    public boolean checkAudioOwned(final Context context, final String audioID)
    {
        if (!isOwned(audioID))
        {
            // offer to open the purchase screen for the audio
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.player_audio_purcahse_required_prompt_title))
                    .setMessage(context.getString(R.string.audio_purchase_required_generic_prompt))
                    .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {})
                    .setPositiveButton(context.getString(R.string.view_price_string), (dialog, which) -> {
                        Intent intent = new Intent(context, PurchaseActivity.class);
                        intent.putExtra("SKU", audioID);
                        context.startActivity(intent);
                    }).create().show();

            return false;
        }

        return true;
    }

    /**
     * Shows the purchase prompt when study text is not allowed.
     */
    public boolean checkStudyAllowed(final Context context, final BiblePosition bp, final String requestUrl)
    {
        return checkStudyAllowed(context, bp, requestUrl, false);
    }

    /**
     * With bByPassPrompt set, the dialog is skipped but false is still returned. The result never
     * depends on the user's choice in the dialog.
     */
    public boolean checkStudyAllowed(final Context context, final BiblePosition bp, final String requestUrl, final boolean bByPassPrompt)
    {
        if (!Managers.get(BillingManager.class).canDisplayStudyText(bp))
        {
            if (!bByPassPrompt)
            {
                // offer to open the purchase screen for the study material
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.purchase_study_bible_purchase_required_prompt_title))
                        .setMessage(context.getString(R.string.purchase_study_notes_prompt_message))
                        .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {})
                        .setPositiveButton(context.getString(R.string.view_price_string), (dialog, which) -> {
                            // The bible is looked up when the button is tapped, so the sku passed
                            // on is the related material of the bible current at that moment.
                            Bible bible = Managers.get(Library.class).getCurrentBible();
                            Intent intent = new Intent(context, PurchaseActivity.class);
                            intent.putExtra("biblePosition", bp);
                            intent.putExtra("noteURL", requestUrl);
                            intent.putExtra("SKU", bible.getRelatedMaterialId());
                            context.startActivity(intent);
                        }).create().show();
            }

            return false;
        }

        return true;
    }

    /**
     * Study text is blocked only when the bible has related material that is not owned. In that
     * case a null position is refused, a position whose book is found is allowed only if free, and
     * a position with no matching book is allowed. isOwned returns true when the bible needs no
     * license, so study text is then always allowed.
     */
    public boolean canDisplayStudyText(BiblePosition position)
    {
        Bible bible = Managers.get(Library.class).getCurrentBible();

        if (!TextUtils.isEmpty(bible.getRelatedMaterialId()) && !isOwned(bible.getRelatedMaterialId()))
        {
            if (position == null)
                return false;

            if (bible.getBook(position) != null)
                return isFree(position);
        }

        return true;
    }

    /**
     * Reacts to the three actions registered in initialize. Any other action is ignored.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getAction();

            if (msg != null)
            {
                switch (msg)
                {
                    case "UserloggedInNotification":
                        getLogger().info("user login");
                        // Restoring on login also brings in server purchases tied to the new
                        // account. The library then refreshes its license data.
                        restorePurchases(false);
                        Library.manager().updateLicenseInfo(null);
                        break;

                    case "UserloggedOutNotification":
                        getLogger().info("user logout");
                        // clear all purchases that did not come from the app store, were not included with the app
                        // and are not device app products
                        clearNonAppStorePurchases();
                        Library.manager().clearLicenses();

                        LoginManager.manager().getRegisteredDeviceAppItems(null);
                        break;

                    case "enteredForeground":
                        // Throttled by subscriptionCheck's static timestamps, so frequent
                        // foreground events do not refetch each time.
                        subscriptionCheck();
                        break;
                }
            }
        }
    }

    /**
     * Turns store callbacks into changes to the product map. It also answers the store's product
     * lookups from the map.
     */
    private class StoreEventSync extends BaseStore.StoreEvents {

        @Override
        public void onProductPurchased(Product item, String sku)
        {
            getLogger().info("Product purchased : " + sku);

            // An unknown sku registers the store's own Product object, which then picks up any
            // saved state through loadPurchaseInfo.
            Product appProduct = getItem(sku);
            if (appProduct == null)
                appProduct = registerProduct(item);

            // Marking it as bought from the app store means it survives logout and is reported to
            // the server.
            appProduct.setBoughtFromAppStore(true);
            appProduct.setReceipt(item.getReceipt());
            appProduct.setSubscription(item.isSubscription());
            appProduct.setRented(item.isRented());
            appProduct.setRentalDateMS(item.getRentalDateMS());
            appProduct.setRentalStartedMS(item.getRentalStartedMS());

            AnalyticsTracker.Tracker().sendEventWithCategory("store", "purchase", item.getName(), 0L);

            // Subscriptions are saved and then validated by the account server, which sets expiry
            // and ownership. For other products, a matching rental sku is checked before the
            // purchase sku. A sku that matches neither changes nothing beyond the fields copied
            // above.
            if (appProduct.isSubscription())
            {
                savePurchaseInfo(appProduct);
                validateReceipt(false, true, appProduct);
            }
            else if (appProduct.getRentalSku() != null &&  appProduct.getRentalSku().equalsIgnoreCase(sku))
                setProductPurchased(appProduct.getRentalSku(), appProduct.getReceipt(), appProduct.getDownloadToken(), true);
            else if (appProduct.getPurchaseSku() != null && appProduct.getPurchaseSku().equalsIgnoreCase(sku))
                setProductPurchased(appProduct.getPurchaseSku(), appProduct.getReceipt(), appProduct.getDownloadToken(), true);
        }

        /**
         * Restored skus that are not registered are ignored. Non-subscriptions are restored with
         * an empty download token, which registerAppItem can later fill in from the server.
         */
        @Override
        public void onProductRestored(String sku, String receipt, boolean subscription)
        {
            getLogger().info("Product restored : " + sku);

            Product item = getItem(sku);

            if (item != null)
            {
                item.setBoughtFromAppStore(true);
                item.setReceipt(receipt);
                item.setSubscription(subscription);

                AnalyticsTracker.Tracker().sendEventWithCategory("store", "restore", item.getName(), 0L);

                if (item.isSubscription())
                {
                    savePurchaseInfo(item);
                    validateReceipt(true, true, item);
                }
                else
                    setProductRestored(sku, receipt, "", true);
            }
        }

        @Override
        public void onProductRestoreStarted(boolean bForced)
        {
            getLogger().info("onProductRestoreStarted");

            // The toast obeys the same TV and purchase-flow checks as every other toast here.
            displayToast(BibleApplication.getContext().getString(R.string.restoring_purchases_toast));
        }

        @Override
        public void onRestoreFinished()
        {
            getLogger().info("Restore finished");

            // Marks the store side as done. The combined notice fires only once the server side is
            // done too.
            _restoreAppStoreCompleted = true;
            notifyPurchasesRestored();
        }

        @Override
        public void onPurchaseCanceled(Product item, String reason)
        {
            if (item != null)
                getLogger().info("Purchase canceled :" + item.getId() + " : " + reason);
        }

        @Override
        public void onPurchaseError(Product item, String error)
        {
            if (item != null)
                getLogger().info("Purchase error :" + item.getId() + " : " + error);
        }

        @Override
        public void onStoreInitialized()
        {
            getLogger().info("Store initialized");
        }

        @Override
        public void onStoreError(String error)
        {
            getLogger().info("Store error" + error);
        }

        @Override
        public Product onGetProductFromSku(String sku)
        {
            return getItem(sku);
        }

        /**
         * Prices are keyed by sku. A price goes to the purchase price or the rental price,
         * depending on which sku of the product matches the key. Name and description are filled
         * from store data only when empty, and only that change causes a save, so prices alone are
         * kept in memory. The subscription flag follows the "type" field. Listeners are notified
         * once per non-empty batch.
         */
        @Override
        public void onProductPricesReceived(Map<String, Map<String, String>> prices)
        {
            // Set before processing, so arePricesLoaded reports true even if every sku in the
            // batch is unknown.
            _bPricesLoaded = true;

            for (Map.Entry entry : prices.entrySet())
            {
                Product item = getItem((String) entry.getKey());

                if (item != null)
                {
                    boolean bItemChanged = false;
                    Map<String, String> priceData = (Map<String, String>) entry.getValue();

                    if (!TextUtils.isEmpty(item.getPurchaseSku()) && item.getPurchaseSku().equalsIgnoreCase((String) entry.getKey()))
                        item.setPurchasePrice(priceData.get("price"));

                    if (!TextUtils.isEmpty(item.getRentalSku()) && item.getRentalSku().equalsIgnoreCase((String) entry.getKey()))
                        item.setRentalPrice(priceData.get("price"));

                    if (item.getName() == null || item.getName().length() == 0)
                    {
                        bItemChanged = true;
                        item.setName(priceData.get("title"));
                    }

                    if (item.getDescription() == null || item.getDescription().length() == 0)
                    {
                        bItemChanged = true;
                        item.setDescription(priceData.get("description"));
                    }

                    item.setSubscription(priceData.get("type").equalsIgnoreCase("subs") || priceData.get("type").equalsIgnoreCase("subscription"));

                    if (bItemChanged)
                        savePurchaseInfo(item);
                }
                else
                    getLogger().error("Received price for unknown product :" + (String) entry.getKey());
            }

            if (prices.size() > 0)
                getNotifier().notifyPricesUpdated();
        }
    }

    /**
     * Private preferences that map each subscription id to its included item ids joined by ';'.
     * They persist across launches, so checkForExpiredSubscriptions can rebuild subscriptions
     * without the server list.
     */
    private SharedPreferences getAvailableSubscriptions()
    {
        return BibleApplication.getContext().getSharedPreferences("availableSubscriptions", Context.MODE_PRIVATE);
    }

    /**
     * Stores and registers one subscription from the server list. A missing subscriptionId or
     * includedItems throws JSONException, which is printed and leaves nothing stored.
     * showOnBuyPage defaults to false. The product is saved before registerProduct, whose
     * loadPurchaseInfo then reads the database back into it.
     */
    private void addSubscription(JSONObject subscription)
    {
        try {
            boolean bShowOnBuyPage;
            String subscriptionId = subscription.getString("subscriptionId");
            getLogger().info("Available Subscription:" + subscriptionId);

            bShowOnBuyPage = subscription.optBoolean("showOnBuyPage", false);

            JSONArray items = subscription.getJSONArray("includedItems");
            List<String> subItemList = new ArrayList<>();
            StringBuilder includedItemsString = new StringBuilder();
            int length = items.length();
            // The index is advanced inside the condition, so ';' goes only between ids. For
            // example, ["a","b","c"] becomes "a;b;c" and a single id gets no separator.
            for(int index = 0; index < length; ) {
                String id = items.getString(index);
                subItemList.add(id);
                includedItemsString.append(id);
                if(++index < length) {
                    includedItemsString.append(';');
                }
            }

            getAvailableSubscriptions().edit().putString(subscriptionId, includedItemsString.toString()).apply();

            Product subProduct = getItem(subscriptionId);
            if(null == subProduct)
            {
                subProduct = new com.jalrafen.billing.Product();
                subProduct.setId(subscriptionId);
                subProduct.setPurchaseSku(subscriptionId);
            }
            subProduct.setSubscription(true);
            subProduct.setIncludedItems(subItemList);
            subProduct.setShowInBiblePurchaseActivity(bShowOnBuyPage);
            savePurchaseInfo(subProduct);
            bSubscriptionContentAvailable = true;
            registerProduct(subProduct);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every saved subscription from preferences and re-registers it. An empty saved
     * string splits into one empty id. An expired subscription is marked unowned and sent for
     * validation, which refreshes its expiry from the server. Prices are requested after each
     * subscription, and refreshPrices asks only for skus that still have no price.
     */
    private void checkForExpiredSubscriptions()
    {
        getLogger().info("checking for expired subscriptions");

        for (String subId : getAvailableSubscriptions().getAll().keySet())
        {
            List<String> itemList = new ArrayList<>(Arrays.asList(getAvailableSubscriptions().getString(subId, "").split(";")));
            Product subProduct = getItem(subId);

            if (null == subProduct)
            {
                subProduct = new com.jalrafen.billing.Product();
                subProduct.setId(subId);
            }
            subProduct.setPurchaseSku(subId);
            subProduct.setSubscription(true);
            subProduct.setIncludedItems(itemList);
            registerProduct(subProduct);
            bSubscriptionContentAvailable = true;
            registerProduct(subProduct);

            if (subProduct.isExpired())
            {
                subProduct.setOwned(false);
                // Passing restored=true means that if the server still reports it as active, it
                // comes back through the restored path without a new server report.
                validateReceipt(true, false, subProduct);
            }

            refreshPrices(false);
        }
    }

    /**
     * Applies only to subscriptions, and only when forced or already expired. The server reply
     * names the item through "itemId", which may be a different product from the one sent. That
     * item takes the new expiry and is either saved as unowned or marked purchased with
     * notifications on. Errors are logged only.
     */
    private void validateReceipt(final boolean restored, final boolean force, final Product product)
    {
        if (product.isSubscription() && (force || product.isExpired()))
        {
            getLogger().info("validating receipt");
            LoginManager loginManager = LoginManager.manager();
            if (null != loginManager)
                loginManager.validateReceipt(product, new ManagerHelper.CallbackUIWithResult<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        getLogger().info(String.format("Receipt validated: %s", result.toString()));
                        Product owningItem = getItem(result.optString("itemId"));
                        if (owningItem != null) {
                            owningItem.setExpirationMS(result.optLong("expirationDateMS"));
                            if (owningItem.isExpired()) {
                                owningItem.setOwned(false);
                                savePurchaseInfo(owningItem);
                            } else {
                                setProductPurchased(owningItem, restored, true);
                            }
                        } else
                            getLogger().warn(String.format("Unknown item: %s", result));
                    }

                    @Override
                    public void onError(int nErrorCode, String bodyString) {
                        getLogger().info(String.format(Locale.US, "Error validating receipt: %d : %s", nErrorCode, bodyString));
                    }
                });
        }
    }

    /**
     * Fetches the server's subscription list and adds each entry. A malformed entry is skipped
     * without stopping the rest. If any entries came back, prices are refreshed including free
     * products. Errors are ignored.
     */
    private void retrieveAvailableContent()
    {
        getLogger().info("checking for subscription content");
        LoginManager loginManager = LoginManager.manager();
        if (null != loginManager)
            loginManager.getAvailableSubscriptionsList(new ManagerHelper.CallbackWithResult<JSONArray>() {
                @Override
                public void onSuccess(JSONArray result) {

                    if (result != null)
                    {
                        int count = result.length();

                        for (int i = 0; i < count; i++) {
                            try {
                                JSONObject item = result.getJSONObject(i);
                                addSubscription(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (count > 0)
                            refreshPrices(true);
                    }
                }

                @Override
                public void onError(int nErrorCode, String bodyString) { }
            });
    }

    /**
     * Fetches the subscription list at most every three hours and checks expiry at most every six,
     * measured with the static timestamps. For example, with lastListRetrieval at 0 the first call
     * always fetches. The list timestamp is set before the request, so a failed fetch is not
     * retried until the interval has passed.
     */
    private void subscriptionCheck()
    {
        long now = System.currentTimeMillis();

        final long nListPollInterval = 3 * (60 * 60 * 1000); //3 hours
        if ((now - nListPollInterval) > lastListRetrieval)
        {
            lastListRetrieval = now;
            retrieveAvailableContent();
        }

        final long nSubExpirationInterval = 6 * (60 * 60 * 1000); //6 hours

        if ((now - nSubExpirationInterval) > lastExpirationCheck)
        {
            checkForExpiredSubscriptions();
            // Set after the check runs, unlike the list timestamp, which is set before its
            // asynchronous request.
            lastExpirationCheck = now;
        }
    }

    /**
     * Listener base class with empty defaults, so a subscriber overrides only the callbacks it
     * needs. The string constants are public names grouped under the same type.
     */
    public abstract static class BillingManagerEventSync extends EventSync
    {
        public static final String BILLING_PRODUCT_PURCHASED = "BillingProductPurchasedNotification";
        public static final String BILLING_PRODUCT_RESTORED = "BillingProductRestoredNotification";
        public static final String BILLING_PRODUCT_FIELD = "BillingProductField";

        public static final String BILLING_ALL_PRODUCTS_RESTORED = "BillingAllProductsRestoredNotification";
        public static final String BILLING_APP_STORE_PRODUCTS_RESTORED = "BILLING_APP_STORE_PRODUCTS_RESTORED";
        public static final String BILLING_APP_SERVER_PRODUCTS_RESTORED = "BILLING_APP_SERVER_PRODUCTS_RESTORED";

        public static final String BILLING_PRODUCT_SKU = "BillingProductSku";

        public static final String BILLING_PRICES_UPDATED = "BillingPricesUpdated";

        public static final String BILLING_PURCHASES_RESET = "BillingPurchasesReset";

        public void onProductPurchased(Product product, String sku) { }
        public void onProductRestored(Product product, String sku) { }

        public void onAppStorePurchasesRestored() {}
        public void onAppServerPurchasesRestored() {}
        public void onAllProductsRestored() { }

        public void onPricesUpdated() { }

        public void onPurchasesReset() { }
    }
}
