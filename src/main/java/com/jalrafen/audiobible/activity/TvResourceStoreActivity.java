package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.TvResourcesFragment;

/**
 * The resource store on TV: "My Purchases" and one row per store category, as the TV home shows
 * it when the store is not inline. The "category" extra names the store that was picked.
 */
public class TvResourceStoreActivity extends TvActivity {
    public static final String CATEGORY = "category";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generic_fragment_without_toolbar);

        String category = getIntent().getStringExtra(CATEGORY);
        setGAScreenName(category != null ? String.format("TV Store: %s", category) : "TV Store");

        // On recreation the fragment comes back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new TvResourcesFragment())
                    .commit();
        }
    }
}
