/*
 * Shows a five-column grid of resources for the category named in the intent, and opens the
 * details screen with a resource's id when one is clicked. When the category equals the localized
 * My Purchases title, it lists every resource that is owned, or free and downloaded.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.TvItemPresenter;
import com.jalrafen.resourcelib.ExternalResource;

public class TvResourceCategoryActivity extends TvBrowseActivity {
    public static final String RESOURCE_CATEGORY = "category";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFragmentClass(VerticalGridSupportFragment.class);

        String category = getIntent().getStringExtra(RESOURCE_CATEGORY);
        // Without a category extra, nothing is loaded and the screen has no title.
        if (category != null) {
            setTitle(category);
            setGridColumnCount(5);

            load(category);
        }
    }

    @Override
    protected void onItemClicked(Object item) {
        // The cast holds because load puts only ExternalResource items in the adapter.
        ExternalResource externalResource = (ExternalResource)item;

        Intent intent = new Intent(this, TvResourceDetailsActivity.class);
        intent.putExtra("id", externalResource.getId());

        startActivity(intent);
    }

    private void load(String category) {
        ResourceManager resManager = Managers.get(ResourceManager.class);
        BillingManager billingManager = Managers.get(BillingManager.class);

        ArrayObjectAdapter arrayObjectAdapter = new ArrayObjectAdapter(new TvItemPresenter(TvItemPresenter.STYLE_SQUARE, false));

        ExternalResource[] resList;
        // The comparison ignores case and uses the localized string, so a category whose name
        // matches that title is shown as purchases.
        if (category.equalsIgnoreCase(getString(R.string.my_purchases_title))) {
            // My Purchases
            resList = resManager.getAllResources();
            for (ExternalResource externalResource : resList) {
                // A free resource counts only once it is downloaded; an owned resource counts
                // whether downloaded or not.
                if ((externalResource.isFree() && externalResource.getContent().isDownloaded()) ||
                    billingManager.isOwned(externalResource))
                    arrayObjectAdapter.add(externalResource);
            }
        } else {
            // Specific category
            resList = resManager.getResourcesForCategory(category);
            for (ExternalResource externalResource : resList) {
                arrayObjectAdapter.add(externalResource);
            }
        }

        setAdapter(arrayObjectAdapter);
    }


}
