/*
 * Hosts the resource store as three tabs: store browsing, purchases and now playing. A ViewPager2
 * holds the tab pages and a TabLayout shows the tabs, kept in step by TabLayoutMediator. Intent
 * extras set the title and are forwarded as fragment arguments, along with an optional Bible
 * position. The activity supplies the toolbar menu itself and invalidates it on each tab change,
 * so onPrepareMenu can show the first menu item only on the first tab.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.TabFragmentAdapter;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoriesFragment;
import com.jalrafen.audiobible.fragment.ResourceStoreCategoriesOnlyFragment;
import com.jalrafen.audiobible.fragment.ResourceStoreItemDetailsFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class ResourceStoreActivity extends BaseActivity implements MenuProvider, TabLayout.OnTabSelectedListener
{
    /**
     * Key of an optional Parcelable position that is forwarded to the store and purchases
     * fragments as "position".
     */
    public final static String BIBLE_POSITION = "biblePosition";

    public final static String SHOW_RELATED_CONTENT_ONLY = "showRelatedContentOnly";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.getBooleanExtra(SHOW_RELATED_CONTENT_ONLY, false))
            setTitle(R.string.related_content_string);
        else
            setTitle(R.string.store_title);
        setContentView(R.layout.activity_resource_store);
        setDisplayHomeAsUpEnabled(true);
        // Registering as MenuProvider makes onCreateMenu, onPrepareMenu and onMenuItemSelected
        // handle this activity's toolbar menu.
        addMenuProvider(this);

        final ViewPager2 viewPager2 = findViewById(R.id.resource_store_view_pager);
        if (viewPager2 != null)
        {
            TabFragmentAdapter tabFragmentAdapter = new TabFragmentAdapter(getSupportFragmentManager(), getLifecycle());
            // Tab order matters: onPrepareMenu treats position 0 as the store tab.
            tabFragmentAdapter.addTabFragment(createCategoriesFragment(), getString(R.string.store_title));
            tabFragmentAdapter.addTabFragment(createPurchasesFragment(), getString(R.string.my_purchases_title));
            tabFragmentAdapter.addTabFragment(createNowPlayingFragment(), getString(R.string.resource_store_now_playing));
            viewPager2.setAdapter(tabFragmentAdapter);

            final TabLayout tabLayout = findViewById(R.id.episodes_tab_layout);
            if (tabLayout != null)
            {
                tabLayout.addOnTabSelectedListener(this);

                // The mediator labels each tab with the title its fragment was added under.
                new TabLayoutMediator(tabLayout, viewPager2,
                        (tab, position) ->
                        {
                            tab.setText(tabFragmentAdapter.getPageTitle(position));
                        }).attach();
            }
        }
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu)
    {
        MenuProvider.super.onPrepareMenu(menu);

        final ViewPager2 viewPager2 = findViewById(R.id.resource_store_view_pager);
        int tabPosition = viewPager2.getCurrentItem();

        // The first item of the inflated menu is visible only while the first tab is selected.
        menu.getItem(0).setVisible(tabPosition == 0);
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.resource_store_actions, menu);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.action_search)
        {
            startActivity(new Intent(this, ResourceStoreSearchActivity.class));
            return true;
        }

        return false;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        // Makes the menu prepare again, so the item's visibility follows the newly selected tab.
        invalidateMenu();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {

    }

    private Fragment createCategoriesFragment()
    {
        // The "resourceStoreCategorieOnly" setting swaps the first tab for a categories-only
        // fragment that gets no arguments.
        if (AppSettings.getBoolean("resourceStoreCategorieOnly"))
            return createCategoriesOnlyFragment();
        else
            return createCategoriesWithItemsFragment();
    }

    private Fragment createCategoriesWithItemsFragment()
    {
        Bundle storeFragmentBundle = null;

        Intent intent = getIntent();
        // Arguments are attached only when a position extra is present; otherwise the fragment
        // gets none, and the related-content flag is not forwarded either.
        if (intent.hasExtra(BIBLE_POSITION))
        {
            storeFragmentBundle = new Bundle();
            storeFragmentBundle.putParcelable("position", intent.getParcelableExtra(BIBLE_POSITION));
            storeFragmentBundle.putBoolean("showRelatedContentOnly", intent.getBooleanExtra(SHOW_RELATED_CONTENT_ONLY, false));
        }

        ResourceStoreCategoriesFragment fragment = new ResourceStoreCategoriesFragment();
        if (storeFragmentBundle != null)
            fragment.setArguments(storeFragmentBundle);

        return fragment;
    }

    private Fragment createCategoriesOnlyFragment()
    {
        return new ResourceStoreCategoriesOnlyFragment();
    }

    private Fragment createPurchasesFragment()
    {
        Intent intent = getIntent();

        Bundle storeFragmentBundle = new Bundle();
        storeFragmentBundle.putBoolean("showPurchasesOnly", true);
        // Unlike the store tab, the purchases tab always gets arguments; the position is null when
        // the extra is absent.
        storeFragmentBundle.putParcelable("position",
                intent.getParcelableExtra(BIBLE_POSITION));
        storeFragmentBundle.putBoolean("showRelatedContentOnly", intent.getBooleanExtra(SHOW_RELATED_CONTENT_ONLY, false));

        ResourceStoreCategoriesFragment fragment = new ResourceStoreCategoriesFragment();
        fragment.setArguments(storeFragmentBundle);

        return fragment;
    }

    private Fragment createNowPlayingFragment()
    {
        Bundle bundle = new Bundle();
        // The details fragment receives only this flag, with no resource id.
        bundle.putBoolean("showNowPlaying", true);

        ResourceStoreItemDetailsFragment fragment = new ResourceStoreItemDetailsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }
}
