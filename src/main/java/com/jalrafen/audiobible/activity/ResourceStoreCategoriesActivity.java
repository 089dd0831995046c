package com.jalrafen.audiobible.activity;

import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoriesFragment;

/**
 * The store categories on their own screen, limited to the resources the user owns ("My
 * Purchases"), as the menu's purchased-resources action opens it.
 */
public class ResourceStoreCategoriesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_generic_fragment);
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.my_purchases_title);

            // After recreation the fragment comes back from the saved state.
            if (savedInstanceState == null) {
                Bundle arguments = new Bundle();
                arguments.putBoolean(ResourceStoreCategoriesFragment.ARGS_SHOW_PURCHASES_ONLY, true);

                ResourceStoreCategoriesFragment fragment = new ResourceStoreCategoriesFragment();
                fragment.setArguments(arguments);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, fragment)
                        .commit();
            }
        }
    }
}
