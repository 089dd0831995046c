package com.jalrafen.audiobible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase screen: the products offered for purchase, each with its price on a buy button
 * that starts the store's purchase flow. The "SKU" extra puts that product first. When it was
 * passed and the product becomes owned, the screen closes with RESULT_OK. The "biblePosition" and
 * "noteURL" extras name what the purchase was asked for.
 */
public class PurchaseActivity extends BaseActivity {
    public static final String SKU = "SKU";
    public static final String BIBLE_POSITION = "biblePosition";
    public static final String NOTE_URL = "noteURL";

    private ViewGroup _itemsContainer;
    private TextView _emptyTextView;
    private BroadcastReceiver _billingReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_purchase);
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.purchase_title);
            setGAScreenName("Purchase");

            _itemsContainer = findViewById(R.id.purchase_items_container);
            _emptyTextView = findViewById(R.id.purchase_empty_text_view);

            // Purchases, restores and new prices all change what this screen shows.
            _billingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String sku = getIntent().getStringExtra(SKU);
                    if (!TextUtils.isEmpty(sku) && Managers.get(BillingManager.class).isOwned(sku)) {
                        PurchaseActivity.this.setResult(RESULT_OK);
                        finish();
                    } else {
                        load();
                    }
                }
            };
            IntentFilter filter = new IntentFilter("BillingProductPurchasedNotification");
            filter.addAction("BillingProductRestoredNotification");
            filter.addAction("BillingPricesUpdated");
            LocalBroadcastManager.getInstance(this).registerReceiver(_billingReceiver, filter);

            Managers.get(BillingManager.class).refreshPrices(false);
            load();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_billingReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_billingReceiver);
        }
    }

    /**
     * The products to offer, in display order. Owned and free products are never offered.
     */
    protected List<Product> getProducts() {
        BillingManager billingManager = Managers.get(BillingManager.class);
        List<Product> products = new ArrayList<>(billingManager.getVisibleItemsForPurchase(false));

        Product requested = billingManager.getItem(getIntent().getStringExtra(SKU));
        if (requested != null && !requested.isOwned() && !requested.isFree()) {
            products.remove(requested);
            products.add(0, requested);
        }

        return products;
    }

    private void load() {
        _itemsContainer.removeAllViews();

        List<Product> products = getProducts();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final Product product : products) {
            View view = inflater.inflate(R.layout.purchase_item, _itemsContainer, false);
            ((TextView) view.findViewById(R.id.purchase_item_title_text_view)).setText(product.getName());
            ((TextView) view.findViewById(R.id.purchase_item_description_text_view)).setText(product.getDescription());

            Button buyButton = view.findViewById(R.id.purchase_item_buy_button);
            // Until the store reports a price the button says Buy.
            buyButton.setText(TextUtils.isEmpty(product.getPurchasePrice()) ? getString(R.string.purchase_buy_now) : product.getPurchasePrice());
            buyButton.setOnClickListener(v -> Managers.get(BillingManager.class)
                    .requestPurchase(product, product.getPurchaseSku(), PurchaseActivity.this));

            _itemsContainer.addView(view);
        }

        _emptyTextView.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
