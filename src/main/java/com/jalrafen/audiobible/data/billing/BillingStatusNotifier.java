/*
 * Fans out billing status changes to two audiences: receivers inside the app process, through
 * LocalBroadcastManager intents, and the event syncs registered on the inherited EventNotifier.
 * Each public method builds an intent with a fixed action string and adds product and SKU extras
 * for the per-product events. It broadcasts the intent through the application context, then hands
 * notifyEvent a callback that invokes the matching BillingManagerEventSync method. The class keeps
 * no fields of its own.
 */
package com.jalrafen.audiobible.data.billing;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.util.EventNotifier;
import com.jalrafen.billing.Product;

// Notifies listeners of changes in billing status, both via local broadcasts and registered event syncs
public final class BillingStatusNotifier extends EventNotifier<BillingManager.BillingManagerEventSync>
{
    /**
     * Receivers read the product and SKU from the extras keyed BillingProductField and
     * BillingProductSku, and event syncs get the same two objects.
     */
    public void notifyProductPurchased(final Product product, final String sku) {
        Intent purchasedIntent = new Intent("BillingProductPurchasedNotification");
        purchasedIntent.putExtra("BillingProductField", product);
        purchasedIntent.putExtra("BillingProductSku", sku);
        // LocalBroadcastManager queues the intent for delivery on the main thread, so the event
        // syncs called just after may run before broadcast receivers see it.
        LocalBroadcastManager catastrophicFailureBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        catastrophicFailureBroadcastManager.sendBroadcast(purchasedIntent);

        // The lambda captures product and sku, so every registered sync receives the same
        // references.
        notifyEvent(eventSync -> eventSync.onProductPurchased(product, sku));
    }

    /**
     * Same extras as the purchase notice, but under a separate action so receivers can tell a
     * restore from a new purchase.
     */
    public void notifyProductRestored(final Product product, final String sku) {
        Intent restoredIntent = new Intent("BillingProductRestoredNotification");
        restoredIntent.putExtra("BillingProductField", product);
        restoredIntent.putExtra("BillingProductSku", sku);

        LocalBroadcastManager catastrophicFailureBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        catastrophicFailureBroadcastManager.sendBroadcast(restoredIntent);

        notifyEvent(eventSync -> eventSync.onProductRestored(product, sku));
    }

    /**
     * Store-side and server-side restores have separate actions and callbacks, and carry no
     * extras.
     */
    public void notifyAppStorePurchasesRestored() {
        Intent restoredIntent = new Intent("BILLING_APP_STORE_PRODUCTS_RESTORED");
        LocalBroadcastManager catastrophicFailureBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        catastrophicFailureBroadcastManager.sendBroadcast(restoredIntent);
        notifyEvent(BillingManager.BillingManagerEventSync::onAppStorePurchasesRestored);
    }

    public void notifyAppServerPurchasesRestored() {
        Intent restoredIntent = new Intent("BILLING_APP_SERVER_PRODUCTS_RESTORED");
        LocalBroadcastManager catastrophicFailureBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        catastrophicFailureBroadcastManager.sendBroadcast(restoredIntent);
        notifyEvent(BillingManager.BillingManagerEventSync::onAppServerPurchasesRestored);
    }

    /**
     * Carries no extras, so receivers must look up product state themselves.
     */
    public void notifyAllProductsRestored() {
        Intent restoredIntent = new Intent("BillingAllProductsRestoredNotification");
        LocalBroadcastManager catastrophicFailureBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        catastrophicFailureBroadcastManager.sendBroadcast(restoredIntent);
        notifyEvent(BillingManager.BillingManagerEventSync::onAllProductsRestored);
    }

    public void notifyPricesUpdated() {
        Intent pricesUpdatedIntent = new Intent("BillingPricesUpdated");
        LocalBroadcastManager catastrophicFailureBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        catastrophicFailureBroadcastManager.sendBroadcast(pricesUpdatedIntent);
        notifyEvent(BillingManager.BillingManagerEventSync::onPricesUpdated);
    }

    /**
     * Uses its own action and the onPurchasesReset callback, with no extras attached.
     */
    public void notifyPurchasesReset() {
        Intent resetIntent = new Intent("BillingPurchasesReset");
        LocalBroadcastManager catastrophicFailureBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
        catastrophicFailureBroadcastManager.sendBroadcast(resetIntent);
        notifyEvent(BillingManager.BillingManagerEventSync::onPurchasesReset);
    }
}
