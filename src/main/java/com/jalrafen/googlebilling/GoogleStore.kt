/*
 * Connects a BaseStore to Google Play Billing so the app can load prices, buy one-time products
 * and restore earlier purchases. initialize opens the BillingClient connection, and each other
 * request checks isReady before it queries Play. Purchase results come back through
 * onPurchasesUpdated, which relies on requestedPurchaseSku having been set by requestPurchase.
 * Both purchases and restores end either in consumeRental, for rental SKUs that must be consumed
 * before they can be bought again, or in acknowledgePurchase, for everything else. The flags
 * _bRestoringPurchases and _bQueryingForPrices stop a second restore or price query from starting
 * while one is still waiting on its async callback.
 */
package com.jalrafen.googlebilling

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.jalrafen.billing.BaseStore
import com.jalrafen.billing.Product
import com.jalrafen.googlebilling.util.Base64
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Use this class to connect to and buy things from the Google Play Store.
 */
class GoogleStore : BaseStore(), CoroutineScope, PurchasesUpdatedListener {

    /**
     * The getter builds a new Job on every access, so each launch runs on the IO dispatcher under
     * its own fresh parent job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()
    /**
     * Set just before the billing flow is launched, then read and cleared in onPurchasesUpdated so
     * the result can be mapped back to a Product.
     */
    private var requestedPurchaseSku: String? = null // used to track the sku being requested
    /**
     * Set true while queryPurchasesAsync is in flight and reset in that callback's finally block;
     * restoreTransactions returns at once while it is true.
     */
    private var _bRestoringPurchases = false
    /**
     * Guards refreshPrices in the same way and is cleared in the query callback's finally block.
     */
    private var _bQueryingForPrices = false
    /**
     * Counts delayed retries made while the client is not ready; refreshPrices stops scheduling
     * new ones once it reaches 3.
     */
    private var _refreshPricesRetry = 0
    var billingClient: BillingClient? = null

    override fun initialize() {
        // enablePendingPurchases is set when the client is built, and this store is registered as
        // the listener that receives every purchase update.
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    logger.info("Billing service connected.")
                    // Listeners hear about initialization only when setup returns OK; any other
                    // code is logged, and isReady then makes the other methods refuse their work.
                    notifyStoreInitialized()
                } else {
                    logger.error("Error connecting to billing: " + billingResult.responseCode + " : " + billingResult.debugMessage)
                }
            }
            // Only a log entry is written; later calls find isReady false and take their not-ready
            // branches.
            override fun onBillingServiceDisconnected() {
                logger.info("Billing service disconnected.")
            }
        })
    }

    override fun stop() {
        billingClient?.endConnection()
    }

    /**
     * Requires context to be an Activity, because it is cast to one when the flow is launched; if
     * billingClient is null, nothing happens.
     */
    override fun requestPurchase(product: Product, sku: String, context: Context) {
        billingClient?.let { billingClient ->
            if (billingClient.isReady) {
                // Queries details for just this one SKU as an in-app product, because launching
                // the flow needs a ProductDetails object.
                val skuDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(listOf(sku).map { productId ->
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    })
                    .build()

                billingClient.queryProductDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Only the first returned detail is used; if Play returns no details, no
                        // flow starts and no listener is notified.
                        skuDetailsList?.getOrNull(0)?.let { skuDetails ->
                            // kick off the purchase flow
                            val flowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(
                                    listOf(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(skuDetails)
                                            .build()
                                    )
                                )
                                .build()

                            // Assigned before the flow starts so that onPurchasesUpdated can tell
                            // which product the result belongs to.
                            requestedPurchaseSku = sku
                            launch {
                                // Moves onto the main thread, since Play Billing launches its
                                // purchase UI from there, while the details callback may arrive on
                                // another thread.
                                withContext(Dispatchers.Main) {
                                    billingClient.launchBillingFlow(context as Activity, flowParams)
                                }
                            }
                        }
                    } else {
                        logger.error("Error requesting sku details for purchase: " + billingResult.debugMessage)
                    }
                }
            } else {
                logger.error("Error requesting sku details for purchase: billing client not ready")
            }
        }
    }

    /**
     * When bForceRestore is false, the restore runs only if continueWithRestore agrees; a restore
     * already in progress makes the call return without notifying anyone.
     */
    override fun restoreTransactions(bForceRestore: Boolean) {
        if (_bRestoringPurchases)
            return

        billingClient?.let { billingClient ->
            if (!billingClient.isReady) {
                // Restore-finished is reported before the store error, so listeners waiting on a
                // restore are released even though no query ran.
                logger.error("Error Google Play Billing not initialized")
                notifyRestoreFinished()
                notifyStoreError("Play Store not available.")
            } else if (bForceRestore || continueWithRestore()) {
                notifyProductRestoreStarted(bForceRestore)
                _bRestoringPurchases = true

                // Consume and acknowledge calls made inside this callback are themselves async, so
                // their restore or purchase notifications can arrive after notifyRestoreFinished.
                billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                ) { billingResult, purchases ->
                    try {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            logger.info("restoring purchases from play store.")
                            for (purchase in purchases) {
                                logger.info("Restoring " + purchases.size + " purchases from the google store.")
                                // Only the first product of each purchase is handled, and
                                // purchases with no product are skipped.
                                val sku = purchase.products.getOrNull(0)
                                sku?.let {
                                    logger.info("Restoring: $it")
                                    val product = getProductFromSku(sku)

                                    // handle consumable rentals - we automatically consume to re rent
                                    if (product.isRentable && sku.equals(product.rentalSku, ignoreCase = true)) {
                                        logger.info("Restoring rental purchase - need to mark as consumed.")
                                        consumeRental(product, purchase)
                                    } else {
                                        acknowledgePurchase(purchase, product, true)
                                    }
                                }
                            }
                        } else {
                            logger.error("Error retrieving purchases: " + billingResult.responseCode + " : " + billingResult.debugMessage)
                        }
                    } finally {
                        // Runs in finally so that even a thrown exception clears the guard and
                        // reports the end of the restore.
                        _bRestoringPurchases = false
                        notifyRestoreFinished()
                    }
                }
            }
        }
    }

    /**
     * Consuming the token lets the same rental SKU be bought again, and the product is marked
     * rented only once Play returns OK.
     */
    private fun consumeRental(product: Product, purchase: Purchase) {
        billingClient?.let { billingClient ->
            billingClient.consumeAsync(ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            ) { billingResult, _ ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    product.isRented = true
                    // The rental date comes from the Play purchase time, and the start time is
                    // reset to 0 to show the rental has not begun yet.
                    product.setRentalDateMS(purchase.purchaseTime)
                    product.setRentalStartedMS(0L)
                    logger.info("Rental marked as consumed.")
                    notifyProductPurchase(product, product.rentalSku)
                } else {
                    logger.info("Failed trying to consume purchase: " + product.rentalSku + " : " + billingResult.debugMessage)
                }
            }
        }
    }

    /**
     * resetCheck true restarts the retry count. For example, a call while not ready posts retries
     * at 5, 10 and 15 seconds with resetCheck false, and stops when the counter reaches 3.
     */
    override fun refreshPrices(skus: List<String>, resetCheck: Boolean) {
        if (_bQueryingForPrices) {
            return
        }

        if (resetCheck) {
            _refreshPricesRetry = 0
        }

        billingClient?.let { billingClient ->
            if (!billingClient.isReady) {
                logger.error("refreshPrices called before billing client initialized.")
                if (_refreshPricesRetry < 3) {
                    _refreshPricesRetry += 1
                    // The retry is posted on the main looper after 5000 ms and calls this method
                    // again, so the guard and readiness checks run again.
                    Handler(Looper.getMainLooper()).postDelayed({
                        refreshPrices(skus, false)
                    }, 5000)
                }
                return
            }

            // Set only after the readiness check, so waiting retries never block a new call.
            _bQueryingForPrices = true

            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(skus.map { sku ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                })
                .build()

            billingClient.queryProductDetailsAsync(params) { billingResult, productList ->
                val localizedPrices = hashMapOf<String, Map<String, String>>()
                try {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        logger.info("querying for prices.")
                        for (details in productList) {
                            // Products without one-time offer details, such as those with no
                            // formatted price, are left out of the result map.
                            details.oneTimePurchaseOfferDetails?.formattedPrice?.let { price ->
                                val prodDetails = hashMapOf<String, String>()
                                prodDetails["price"] = price
                                prodDetails["sku"] = details.productId
                                prodDetails["title"] = details.title
                                prodDetails["description"] = details.description
                                prodDetails["type"] = details.productType
                                // Keys the map by product ID; each entry holds the price, sku,
                                // title, description and type strings.
                                localizedPrices[details.productId] = prodDetails
                            }
                        }
                    } else {
                        logger.info("Error querying for prices: " + billingResult.debugMessage)
                    }
                    // Called on error as well, so listeners always get a map, which is empty when
                    // the query failed.
                    notifyPricesReceived(localizedPrices)
                } finally {
                    _bQueryingForPrices = false
                }
            }
        }
    }

    /**
     * Same store name that getEncodedReceipt writes into the receipt's Store field.
     */
    override fun getStoreName(): String {
        return "GooglePlay"
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        // The product is looked up before the pending SKU is cleared; the cleared SKU means a
        // later update with no new request looks up null.
        val product = getProductFromSku(requestedPurchaseSku)
        requestedPurchaseSku = null
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> processPurchase(billingResult, purchases)
            BillingClient.BillingResponseCode.USER_CANCELED -> notifyProductCanceled(
                product,
                context.getString(R.string.user_purchase_canceled)
            )
            // Forces a restore so an owned but unprocessed purchase is acknowledged and delivered,
            // while the new purchase attempt is still reported as canceled. If a restore is
            // already running, the forced one is skipped.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // get previous purchase and acknowledge if not yet done and provide product to user
                // this path will execute if we have the purchase already but for some reason didn't
                // process it.
                restoreTransactions(true)
                notifyProductCanceled(product, context.getString(R.string.purchase_already_owned))
            }
            else -> notifyProductCanceled(product, billingResult.debugMessage)
        }
    }

    /**
     * restored chooses between the restored notification, which includes the encoded receipt, and
     * the purchase notification. Both are keyed by product.getPurchaseSku().
     */
    private fun acknowledgePurchase(purchase: Purchase, product: Product, restored: Boolean) {
        // Already acknowledged purchases are reported right away; the others are reported from the
        // acknowledge callback once Play answers.
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)

            launch {
                withContext(Dispatchers.IO) {
                    billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build()) {
                        if (restored) {
                            notifyProductRestored(product.getPurchaseSku(), getEncodedReceipt(purchase), false)
                        } else {
                            notifyProductPurchase(product, product.getPurchaseSku())
                        }
                    }
                }
            }
        } else {
            if (restored) {
                notifyProductRestored(product.getPurchaseSku(), getEncodedReceipt(purchase), false)
            } else {
                notifyProductPurchase(product, product.getPurchaseSku())
            }
        }
    }

    /**
     * The same OK check as onPurchasesUpdated is repeated here, so this path also logs errors if
     * it is called with any other result.
     */
    private fun processPurchase(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

            purchases?.let {
                for (purchase in it) {
                    // don't try and complete non purchased...
                    if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                        // Skips pending or otherwise unfinished purchases, so they get no receipt,
                        // acknowledgement or notification on this pass.
                        continue
                    }

                    val receipt = getEncodedReceipt(purchase)
                    val sku = purchase.products.getOrNull(0)
                    sku?.let {
                        val product = getProductFromSku(sku)
                        // The receipt and the app-store flag are stored on the product before
                        // either branch runs, so listeners see them in their notifications. The
                        // receipt can be null if encoding failed.
                        product.setReceipt(receipt)
                        product.setBoughtFromAppStore(true)

                        // handle consumable rentals
                        if (product.isRentable && sku.equals(product.rentalSku, ignoreCase = true)) {
                            logger.info("Rental successful.")
                            consumeRental(product, purchase)
                        } else {
                            // handle purchase
                            logger.info("Purchase successful.")
                            acknowledgePurchase(purchase, product, false)
                        }
                    }
                }
            }
        } else {
            logger.error("Purchase error: " + billingResult.responseCode + " : " + billingResult.debugMessage)
        }
    }

    /**
     * Builds a JSON object from the purchase's first product and Play purchase fields, plus appID,
     * then turns its string bytes into Base64 through the package's helper. Returns null when the
     * purchase has no product or the JSON cannot be built.
     */
    fun getEncodedReceipt(purchase: Purchase): String? {
        // create an encoded receipt - data from the vendor (google play) unknown by us,
        // can contain payload so can use josn - but should encode.
        val sku = purchase.products.getOrNull(0)
        sku?.let {
            val orderId = purchase.orderId
            val packageName = purchase.packageName
            val purchaseTime = purchase.purchaseTime
            val purchaseState = purchase.purchaseState.toLong()
            val developerPayload = purchase.developerPayload
            val purchaseToken = purchase.purchaseToken

            try {
                val purchData = JSONObject()
                purchData.put("Product", sku)
                purchData.put("Store", "GooglePlay")
                purchData.put("PurchaseTime", purchaseTime)
                purchData.put("PurchaseName", sku)
                purchData.put("ProductID", appID)
                // Falls back to the purchase token when the developer payload is empty, so
                // DevPayload is never left blank.
                purchData.put("DevPayload", developerPayload.ifEmpty { purchaseToken })
                purchData.put("purchaseToken", purchaseToken)
                purchData.put("orderID", orderId)
                purchData.put("packageName", packageName)
                purchData.put("purchaseState", purchaseState)
                // toByteArray uses UTF-8 by default in Kotlin, so the encoded bytes are the UTF-8
                // form of the JSON text.
                return Base64.encode(purchData.toString().toByteArray())
            } catch (e: JSONException) {
                logger.error("Error processing purchase " + e.localizedMessage)
            }
        }
        return null
    }

}
