package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoryItemsFragment;

/**
 * The resources of one store category. The extras are handed to the fragment as its arguments:
 * "resourceCategory" (a category name, or "all" or "position"), "showRelatedContentOnly",
 * "showOwnedContentOnly" and "relatedPosition".
 */
public class ResourceStoreCategoryItemsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_generic_fragment);
            setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();
            String category = intent.getStringExtra(ResourceStoreCategoryItemsFragment.ARGS_RESOURCE_CATEGORY);
            // The two pseudo-categories get a readable title; a real category shows its name.
            if (category == null || category.isEmpty() || category.equals("all")) {
                setTitle(R.string.store_title);
            } else if (category.equals("position")) {
                setTitle(R.string.related_content_string);
            } else {
                setTitle(category);
            }

            // After recreation the fragment comes back from the saved state.
            if (savedInstanceState == null) {
                ResourceStoreCategoryItemsFragment fragment = new ResourceStoreCategoryItemsFragment();
                fragment.setArguments(intent.getExtras() != null ? intent.getExtras() : new Bundle());

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, fragment)
                        .commit();
            }
        }
    }
}
