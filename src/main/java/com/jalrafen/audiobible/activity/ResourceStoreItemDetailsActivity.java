package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.ResourceStoreItemDetailsFragment;

/**
 * Details, buy, download and play for one resource ("resourceID", optionally "hideBuy"), or for
 * the resource now playing ("showNowPlaying"). The extras are the fragment's arguments.
 */
public class ResourceStoreItemDetailsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_generic_fragment);
            setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();
            if (intent.getBooleanExtra(ResourceStoreItemDetailsFragment.ARGS_SHOW_NOW_PLAYING, false)) {
                setTitle(R.string.resource_store_now_playing);
            } else {
                setTitle(R.string.store_title);
            }

            // After recreation the fragment comes back from the saved state.
            if (savedInstanceState == null) {
                ResourceStoreItemDetailsFragment fragment = new ResourceStoreItemDetailsFragment();
                fragment.setArguments(intent.getExtras() != null ? intent.getExtras() : new Bundle());

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, fragment)
                        .commit();
            }
        }
    }
}
