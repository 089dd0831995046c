/*
 * Common base for the app's activities. At creation, start and restart it checks that the shared
 * managers exist; if they don't, it finishes itself and, when it is the task root, relaunches
 * InitActivity. It also drops the window title, adopts a layout's toolbar as the action bar
 * whenever content is set, and applies the keep-screen-on user setting on each resume. While
 * resumed it reports the screen name given to setGAScreenName to the analytics tracker. The last
 * theme passed to setTheme is kept so setDisplayHomeAsUpEnabled can use a close icon for
 * popup-themed activities on tablets.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.NetworkManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;

import org.slf4j.LoggerFactory;

public class BaseActivity extends LanguageAwareActivity {

    /**
     * Stays -1 until setTheme is called; compared with the popup style in
     * setDisplayHomeAsUpEnabled.
     */
    private int _theme = -1;
    private String _googleAnalyticsScreenName;
    private Toolbar _toolbar;

    public void setGAScreenName(String name) {
        _googleAnalyticsScreenName = name;
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(resid);
        _theme = resid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before super.onCreate, but finish does not end this method, so super.onCreate
        // still runs and subclasses see isFinishing() as true.
        checkInit();

        super.onCreate(savedInstanceState);

        // The title feature is requested only when absent; the layout's toolbar serves as the
        // action bar instead.
        if (!getDelegate().hasWindowFeature(Window.FEATURE_NO_TITLE)) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume, so a change to the setting takes effect when the user comes
        // back to any screen.
        if (UserSettings.getBoolean("disableAutoScreenLock")) {
            if (getWindow() != null) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            if (getWindow() != null) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }

        // A null or empty name clears the tracker's screen, so activities that never call
        // setGAScreenName report none.
        if (_googleAnalyticsScreenName != null && !_googleAnalyticsScreenName.isEmpty()) {
            AnalyticsTracker.Tracker().setScreenName(_googleAnalyticsScreenName);
        } else {
            AnalyticsTracker.Tracker().setScreenName(null);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so a backgrounded screen is not left as the current one.
        AnalyticsTracker.Tracker().setScreenName(null);
    }

    @Override
    protected void onStart() {
        checkInit();
        super.onStart();
    }

    @Override
    protected void onRestart() {
        checkInit();
        super.onRestart();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView variant then looks for R.id.toolbar; checkForToolbar adopts only
        // the first toolbar found, and later calls keep it.
        super.setContentView(layoutResID);
        checkForToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        checkForToolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        checkForToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation behaves exactly like Back.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void setSubTitle(CharSequence subTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subTitle);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean b) {

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(b);

            // The up arrow becomes the close icon only when a toolbar was adopted, setTheme last
            // received AppTheme_Popup, and the device is a tablet.
            if (
                _toolbar != null &&
                _theme == R.style.AppTheme_Popup &&
                DeviceUtils.isTablet()
            ) {
                _toolbar.setNavigationIcon(R.drawable.ic_close);
            }

        }
    }

    public boolean getDisplayHomeAsUpEnabled() {
        final ActionBar actionBar = getSupportActionBar();
        // True only when the DISPLAY_HOME_AS_UP bit is set in the display options; false when
        // there is no action bar.
        return actionBar != null && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP;
    }

    public void hideToolbar(boolean hide) {
        // Requires that setContentView has already adopted a toolbar.
        _toolbar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    private void checkInit() {

        // The non-short-circuit & evaluates every lookup. The result is true only if each manager
        // is registered, except ResourceManager, which may be absent when the useOnDemandCatalog
        // app setting is on.
        boolean isInitialized = (Managers.get(NetworkManager.class) != null) &
                (Managers.get(StorageManager.class) != null) &

                (Managers.get(BillingManager.class) != null) &

                (Managers.get(Library.class) != null) &
                (Managers.get(UserContentManager.class) != null) &
                (Managers.get(HistoryManager.class) != null) &
                (Managers.get(LoginManager.class) != null) &

                (Managers.get(SyncManager.class) != null) &
                (Managers.get(TrackerManager.class) != null) &

                (Managers.get(BibleExtensionManager.class) != null) &

                (AppSettings.getBoolean("useOnDemandCatalog") || Managers.get(ResourceManager.class) != null) &
                (Managers.get(SermonsManager.class) != null) &
                (Managers.get(CastManager.class) != null);

        // Both the per-manager lookups and Managers.areInitialized must pass. Otherwise the
        // activity finishes, and only a task-root activity starts InitActivity, so a screen with
        // others below it just closes.
        if (!isInitialized || !Managers.areInitialized()) {
            if (isTaskRoot()) {
                LoggerFactory.getLogger(BaseActivity.class).info("Managers not initialized. Restarting.");
                Intent intent = new Intent(BaseActivity.this, InitActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    public void checkForToolbar() {
        // Searches only while no toolbar is held, so each activity keeps at most one.
        if (_toolbar == null) {
            _toolbar = findViewById(R.id.toolbar);
            if (_toolbar != null) {
                setSupportActionBar(_toolbar);
            }
        }
    }

}
