package com.jalrafen.audiobible.activity;

import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Testament;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.billing.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase screen on TV, opened from the Bible reader. With mode "audio" it offers the current
 * Bible's testament audio and the products that include it; any other mode offers every product
 * the purchase screen lists.
 */
public class TvBiblePurchaseActivity extends PurchaseActivity {
    public static final String MODE = "mode";
    public static final String MODE_AUDIO = "audio";

    @Override
    protected List<Product> getProducts() {
        if (!MODE_AUDIO.equals(getIntent().getStringExtra(MODE))) {
            return super.getProducts();
        }

        BillingManager billingManager = Managers.get(BillingManager.class);
        Bible bible = Managers.get(Library.class).getCurrentBible();
        List<Product> products = new ArrayList<>();
        if (bible == null) {
            return products;
        }

        for (Testament testament : bible.getTestaments()) {
            String audioID = testament.getAudioID();
            if (audioID == null || billingManager.isOwned(audioID)) {
                continue;
            }

            Product audioProduct = billingManager.getItem(audioID);
            if (audioProduct != null && !audioProduct.isFree() && !products.contains(audioProduct)) {
                products.add(audioProduct);
            }

            // Bundles that include this testament's audio are offered after it.
            for (Product product : billingManager.getPurchasableItems()) {
                if (!products.contains(product) && product.getIncludedItems() != null) {
                    for (String item : product.getIncludedItems()) {
                        if (item.equalsIgnoreCase(audioID)) {
                            products.add(product);
                            break;
                        }
                    }
                }
            }
        }

        return products;
    }
}
