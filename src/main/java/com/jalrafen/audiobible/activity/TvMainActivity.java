/*
 * Runs the TV home screen: a row of tab buttons above a ViewPager2 of page fragments, where each
 * visible button's tag holds the page index it selects and onTabClick moves the pager and marks
 * that button selected and focused. Which pages and buttons exist depends on the on-demand catalog
 * setting and resource flags, so the page order in createAdapter and the tag numbers in onCreate
 * have to agree. D-pad Down on the tabs moves focus into the page, other keys go to the page
 * fragment while focus is inside it, and Back returns focus to the tabs before leaving. When login
 * is required, a missing login or a logout broadcast sends the user to the login intro screen.
 */
package com.jalrafen.audiobible.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.fragment.OnDemandLiveFragment;
import com.jalrafen.audiobible.fragment.OnDemandMyContentFragment;
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment;
import com.jalrafen.audiobible.fragment.OnDemandStoreFragment;
import com.jalrafen.audiobible.fragment.TVSchedulesFragment;
import com.jalrafen.audiobible.fragment.TvBibleFragment;
import com.jalrafen.audiobible.fragment.TvFragment;
import com.jalrafen.audiobible.fragment.TvLoginFragment;
import com.jalrafen.audiobible.fragment.TvMediaFragment;
import com.jalrafen.audiobible.fragment.TvResourcesFragment;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.widget.TvFocusHelper;

import java.util.ArrayList;

public class TvMainActivity extends TvActivity {
    private ViewPager2 viewPager;
    private View waitOverlay;
    private TextView waitOverlayMessageTextView;
    private Button odLiveButton;
    private Button odStoreButton;
    private Button odMyContentButton;
    private Button odSearchButton;
    private Button schedulesButton;
    private Button homeButton;
    private Button bibleButton;
    private Button accountButton;
    private Button currentButton;
    private Button defaultButton;
    private LocalBroadcastReceiver localBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the root of the task stays; an instance started on top of an existing task closes
        // at once and skips all setup.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // If logins are required, and we're not yet logged in, forward to the intro/login screen.
        if (AppSettings.getBoolean("loginrequiretouseapp") && !LoginManager.manager().isLoggedIn()) {
            // showLogin finishes this activity, yet the rest of onCreate still runs and builds the
            // screen.
            showLogin();
        }

        setContentView(R.layout.activity_tv_main);

        viewPager = findViewById(R.id.tv_main_view_pager);
        waitOverlay = findViewById(R.id.tv_main_wait_overlay);
        waitOverlayMessageTextView = findViewById(R.id.tv_main_wait_overlay_message_text_view);
        odLiveButton = findViewById(R.id.tv_main_od_live_button);
        odStoreButton = findViewById(R.id.tv_main_od_store_button);
        odMyContentButton = findViewById(R.id.tv_main_od_my_content_button);
        odSearchButton = findViewById(R.id.tv_main_od_search_button);
        schedulesButton = findViewById(R.id.tv_main_schedules_button);
        homeButton = findViewById(R.id.tv_main_home_button);
        bibleButton = findViewById(R.id.tv_main_bible_button);
        accountButton = findViewById(R.id.tv_main_account_button);
        // The adapter is built once homeButton is found, since the home page keeps it as its
        // header focus view.
        viewPager.setAdapter(createAdapter());

        // With the on-demand catalog, homeButton is hidden and the name is then pointed at
        // odStoreButton, so later selection resets, focus checks and the default-tab choice act on
        // the store button.
        if (AppSettings.getBoolean("useOnDemandCatalog")) {
            homeButton.setVisibility(View.GONE);
            homeButton = odStoreButton;

            // Tags follow createAdapter's page order: with schedules shown, pages are live 0,
            // store 1, my content 2, search 3, schedules 4, Bible 5, login 6, so accountButton's
            // tag 6 opens the login fragment.
            odLiveButton.setTag(0);
            odStoreButton.setTag(1);
            odMyContentButton.setTag(2);
            odSearchButton.setTag(3);

            if (getResources().getBoolean(R.bool.tv_show_schedules_tab)) {
                schedulesButton.setTag(4);
                bibleButton.setTag(5);
                accountButton.setTag(6);
            } else {
                schedulesButton.setVisibility(View.GONE);
                bibleButton.setTag(4);
                accountButton.setTag(5);
            }
        } else {
            odLiveButton.setVisibility(View.GONE);
            odStoreButton.setVisibility(View.GONE);
            odMyContentButton.setVisibility(View.GONE);
            odSearchButton.setVisibility(View.GONE);
            schedulesButton.setVisibility(View.GONE);

            // Without the catalog there are three pages: media or resources at 0, Bible at 1,
            // login at 2.
            homeButton.setTag(0);
            bibleButton.setTag(1);
            accountButton.setTag(2);
        }

        if (getResources().getBoolean(R.bool.tv_start_at_bible)) {
            defaultButton = bibleButton;
        } else {
            defaultButton = homeButton;
        }

        localBroadcastReceiver = new LocalBroadcastReceiver();
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, new IntentFilter("UserloggedOutNotification"));

        showDefaultTab();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The receiver is null when onCreate returned early for a non-root instance.
        if (localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns focus to the selected tab; only a Back pressed while that tab already
        // has focus leaves the activity.
        if (!currentButton.isFocused()) {
            currentButton.requestFocus();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        RecyclerView.Adapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            // Looks up the stored fragment instance for the visible page.
            Fragment currentFragment = ((TvFragmentPagerAdapter)viewPager.getAdapter()).getItem(viewPager.getCurrentItem());

            // Down on a tab hands focus to the page's default view; while focus is inside the
            // page, its TvFragment gets each key first, and unhandled keys fall through to the
            // default handling.
            if (areTabsFocused() && keyCode == KeyEvent.KEYCODE_DPAD_DOWN && currentFragment instanceof TvFocusHelper) {
                ((TvFocusHelper)currentFragment).requestDefaultViewFocus();
                handled = true;
            } else if (!areTabsFocused() && currentFragment instanceof TvFragment) {
                handled = ((TvFragment)currentFragment).onKeyDown(keyCode, event);
            }
        }

        return handled || super.onKeyDown(keyCode, event);
    }

    private void showLogin() {
        Intent videoOnDemandIntent = new Intent(this, TVRequiredLoginIntroActivity.class);
        startActivity(videoOnDemandIntent);
        // Finishing keeps this screen off the back stack, so Back from the intro does not return
        // here.
        finish();
    }

    private boolean areTabsFocused() {
        boolean tabsFocused = false;

        // Compares the focused view by identity with the tab buttons; homeButton may be the store
        // button here.
        View focused = getCurrentFocus();

        if (focused == odLiveButton || focused == odStoreButton || focused == odMyContentButton ||
            focused == odSearchButton || focused == schedulesButton || focused == homeButton ||
            focused == bibleButton || focused == accountButton) {
            tabsFocused = true;
        }

        return tabsFocused;
    }

    public void onTabClick(View v) {
        // The tag is the Integer page index set in onCreate.
        setCurrentItem((Integer)v.getTag(), (Button)v);
    }

    public void showOverlay(boolean show) {
        showOverlay(show, null);
    }

    public void showOverlay(boolean show, String message) {
        waitOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        // A null message clears any earlier text.
        waitOverlayMessageTextView.setText(message);
    }

    private void showDefaultTab() {
        if (AppSettings.getBoolean("useOnDemandCatalog")) {
            // With the catalog, the app opens on the live tab, page 0.
            onTabClick(odLiveButton);
        } else if (getResources().getBoolean(R.bool.tv_start_at_bible)) {
            onTabClick(bibleButton);
        } else {
            onTabClick(homeButton);
        }
    }

    private boolean isShowingDefaultTab() {
        return currentButton == defaultButton;
    }

    private void setCurrentItem(int position, Button button) {
        // Passing false switches to the page without the scrolling animation; every button is
        // deselected before the chosen one is selected and focused.
        viewPager.setCurrentItem(position, false);
        odLiveButton.setSelected(false);
        odStoreButton.setSelected(false);
        odMyContentButton.setSelected(false);
        odSearchButton.setSelected(false);
        schedulesButton.setSelected(false);
        homeButton.setSelected(false);
        bibleButton.setSelected(false);
        accountButton.setSelected(false);
        currentButton = button;
        currentButton.setSelected(true);
        currentButton.requestFocus();
    }

    private FragmentStateAdapter createAdapter() {
        boolean onDemandEnabled = AppSettings.getBoolean("useOnDemandCatalog");
        boolean showSchedules = getResources().getBoolean(R.bool.tv_show_schedules_tab);
        boolean showResourceStore = getResources().getBoolean(R.bool.tv_has_resource_store);
        boolean showInline = getResources().getBoolean(R.bool.tv_show_resource_store_inline);

        // Page order here must match the tag numbers given in onCreate.
        TvFragmentPagerAdapter adapter = new TvFragmentPagerAdapter(getSupportFragmentManager(), getLifecycle());

        // Add the fragments.
        if (onDemandEnabled) {
            adapter.add(new OnDemandLiveFragment());
            adapter.add(new OnDemandStoreFragment());
            adapter.add(new OnDemandMyContentFragment());
            adapter.add(new OnDemandSearchFragment());

            if (showSchedules) {
                adapter.add(new TVSchedulesFragment());
            }
        } else if (showResourceStore && !showInline) {
            // onCreate calls this before reassigning homeButton, so the page keeps the real home
            // button as its header focus view.
            adapter.add(new TvResourcesFragment().setHeaderFocusView(homeButton));
        } else {
            adapter.add(new TvMediaFragment().setHeaderFocusView(homeButton));
        }

        adapter.add(new TvBibleFragment());
        adapter.add(new TvLoginFragment());

        return adapter;
    }

    /**
     * Keeps the fragment instances it was given in a list; createFragment returns the stored
     * instance, so getItem in onKeyDown reaches the same fragment the pager shows.
     */
    private static class TvFragmentPagerAdapter extends FragmentStateAdapter {
        private final ArrayList<Fragment> fragments = new ArrayList<>();

        public TvFragmentPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        public void add(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            return getItem(position);
        }

        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the action ignoring case, and only forwards to login when the app requires
            // it.
            if ("UserloggedOutNotification".equalsIgnoreCase(intent.getAction())) {
                // Login is required to use the app, so send the user to the login intro screen.
                if (AppSettings.getBoolean("loginrequiretouseapp")) {
                    showLogin();
                }
            }
        }
    }
}
