/*
 * Abstract base for app-store billing back ends, created by reflection from a class name and
 * configured through setters for context, store key, app ID, enabled flag and event listener.
 * Subclasses implement initialize, stop, price refresh, purchase and restore, and report results
 * through the notify methods. Each notify method posts the matching StoreEvents callback to the
 * main looper, so listeners run on the UI thread whatever thread the store works on. Product
 * lookup runs the other way, asking the listener synchronously to map a SKU to a Product.
 * continueWithRestore lets a one-time initial restore go ahead.
 */
package com.jalrafen.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseStore {

    /**
     * Needs the fully qualified name of a BaseStore subclass with an accessible no-argument
     * constructor. Any exception, such as an unknown class, a class of the wrong type or a failing
     * constructor, is logged and null is returned, so callers must check the result.
     */
    public static BaseStore createStore(String theStoreClassName)
    {
        BaseStore store = null;
        try
        {
            store = (BaseStore) Class.forName(theStoreClassName).newInstance();

        }
        catch (Exception e)
        {
            _logger.error("createStore", e);
        }
        return store;
    }

    private static final Logger _logger = LoggerFactory.getLogger("App Store");
    private boolean _bEnabled;
    /**
     * While this listener is null, every notify call does nothing and getProductFromSku returns
     * null.
     */
    private StoreEvents _eventSync;
    private String _publicKey = "";
    private String _appID = "";
    private Context _context;

    protected BaseStore() {

    }

    public Logger getLogger() {
        return _logger;
    }

    public boolean isEnabled() {
        return _bEnabled;
    }

    public void setEnabled(boolean bEnabled) {
        this._bEnabled = bEnabled;
    }

    public void setEventSync(StoreEvents eventSync) {
        this._eventSync = eventSync;
    }

    public void setContext(Context context) {
        this._context = context;
    }

    public Context getContext() {
        return _context;
    }

    public void setStoreKey(String key) {
        // A null key is stored as an empty string, so getStoreKey returns empty rather than null.
        _publicKey = "";
        if (key != null)
            _publicKey = key;
    }

    public String getStoreKey() {
        return _publicKey;
    }

    public void setAppID(String theID) {
        this._appID = theID;
    }

    public String getAppID() {
        return _appID;
    }

    abstract public String getStoreName();

    public abstract void initialize();

    public abstract void stop();

    public abstract void refreshPrices(List<String> list, boolean bRestore);

    public abstract void requestPurchase(Product theProduct, String theSku, Context theContext);

    public abstract void restoreTransactions(boolean bFinish);

    /**
     * The preference flag is set on the first call that finds it unset, so only that call returns
     * true. Later calls, and any call that throws, return false.
     */
    protected boolean continueWithRestore() {
        // see if a restore has ever been performed, only do it if not performed yet
        boolean result = false;
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean restorePerformed = preferences.getBoolean("app_store_initial_restore_performed_check", false);
            if(!restorePerformed) {
                result = true;
                // apply writes to disk asynchronously but updates the in-memory value at once, so
                // a second call in the same process already reads true.
                preferences.edit().putBoolean("app_store_initial_restore_performed_check", true).apply();

                getLogger().info("initial restore requested");
            }
        }
        catch (Exception e) {
            getLogger().error("continueWithRestore", e);
        }

        return result;
    }


    // event notifications are delivered on the main thread
    public void notifyProductPurchase(final Product theProduct, final String receipt) {
        // Each notification creates a Handler on the main looper and posts to it. The callback
        // runs after this method returns, even when it is called from the main thread.
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(() -> _eventSync.onProductPurchased(theProduct, receipt));
    }

    public void notifyProductRestored(final String sku, final String receipt, final boolean bPurchased) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(() -> _eventSync.onProductRestored(sku, receipt, bPurchased));
    }

    public void notifyProductRestoreStarted(final boolean bStarted) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(() -> _eventSync.onProductRestoreStarted(bStarted));
    }

    public void notifyProductCanceled(final Product theProduct, final String receipt) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(() -> _eventSync.onPurchaseCanceled(theProduct, receipt));
    }

    public void notifyProductError(final Product theProduct, final String message) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(() -> _eventSync.onPurchaseError(theProduct, message));
    }

    public void notifyStoreInitialized() {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(() -> _eventSync.onStoreInitialized());
    }

    public void notifyStoreError(final String message) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(() -> _eventSync.onStoreError(message));

    }

    public void notifyPricesReceived(final Map<String, Map<String, String>> values) {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(() -> _eventSync.onProductPricesReceived(values));
    }

    public void notifyRestoreFinished() {
        if (_eventSync != null)
            new Handler(Looper.getMainLooper()).post(() -> _eventSync.onRestoreFinished());
    }


    /**
     * Unlike the notify methods, this calls the listener directly on the caller's thread and
     * returns its answer. The result is null when no listener is set or the listener's default is
     * used.
     */
    public Product getProductFromSku(String sku) {
        Product result = null;

        if(_eventSync != null)
            result = _eventSync.onGetProductFromSku(sku);

        return result;
    }

    /**
     * Every callback has an empty default body, and onGetProductFromSku returns null by default,
     * so a listener overrides only the events it needs.
     */
    public static abstract class StoreEvents {
        public void onStoreInitialized() {};

        public void onProductRestored(String sku, String receipt, boolean bPurchased) {};

        public void onProductRestoreStarted(boolean bStarted) {};

        public void onProductPurchased(Product theProduct, String receipt) {};

        public void onPurchaseError(Product theProduct, String message) {};

        public void onPurchaseCanceled(Product theProduct, String message) {};

        public void onStoreError(String message) {};

        public void onProductPricesReceived(Map<String, Map<String, String>> map) {};

        public void onRestoreFinished() {};

        public Product onGetProductFromSku(String sku) {return null;};

    }
}
