/*
 * Hosts the Bible player fragment and a start-side navigation drawer, and routes incoming intents
 * and app-wide events to them. onCreate inflates the layout, looks up the two fragments, and
 * registers one local broadcast receiver for several event actions. It then optionally checks for
 * new Bible content and handles the launch intent. Later intents from onNewIntent go through the
 * same processIntent dispatcher, which calls into the player fragment. A back press first closes
 * an open drawer, then gives the player fragment a chance to consume it.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.PlayerMenuFragment;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity hosts the Player and the Navigation drawer.
 */
public class BibleActivity extends BaseActivity {

	/**
	 * Intent actions that processIntent switches on; callers set one of these as the Intent action
	 * and add the matching extras below.
	 */
	public static final String ACTION_NEW_POSITION = "newPosition";
	public static final String ACTION_NEW_PLAYLIST = "newPlaylist";
	public static final String ACTION_EXIT_PLAYLIST = "exitPlaylist";

	/**
	 * Extra keys for ACTION_NEW_POSITION, each holding a BiblePosition parcelable.
	 */
	public static final String POSITION_START = "positionStart";
	public static final String POSITION_END = "positionEnd";

	/**
	 * Extra keys for ACTION_NEW_PLAYLIST; both index extras fall back to 0 when absent.
	 */
	public static final String PLAYLIST_UUID = "playlistUUID";
	public static final String PLAYLIST_SECTION = "playlistSection";
	public static final String PLAYLIST_SECTION_ITEM = "playlistSectionItem";

	private DrawerLayout _drawerLayout;
	private PlayerFragment _playerFragment;
	private PlayerMenuFragment _playerMenuFragment;
	private LocalBroadcastReceiver _localBroadcastReceiver;
	private Logger _logger;

	/**
	 * Creates the logger on first use and caches it in _logger for later calls.
	 */
	private Logger getLogger() {

		if (_logger == null) {
			_logger = LoggerFactory.getLogger(BibleActivity.class);
		}

		return _logger;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the activity is already finishing after the base setup, skip inflating the layout,
		// registering the receiver and handling the intent.
		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.activity_bible);
		setTitle("");
		setGAScreenName("Bible Player");

		// Fragment Management.
		FragmentManager fragmentManager = getSupportFragmentManager();

		_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The fragments are declared in the layout, so they can only be found by id after
		// setContentView has run.
		_playerFragment = (PlayerFragment) fragmentManager.findFragmentById(R.id.player_fragment);
		_playerMenuFragment = (PlayerMenuFragment) fragmentManager.findFragmentById(R.id.player_menu_fragment);

		// A single receiver instance is registered for every filter below, so onReceive tells
		// events apart by action, and onDestroy can unregister all of them with one call.
		_localBroadcastReceiver = new LocalBroadcastReceiver();

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(BibleApplication.getContext());
		localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedInNotification"));
		localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedOutNotification"));
		localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncStartedNotification"));
		localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncFinishedNotification"));

		localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredBackground"));
		localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
		localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("storageUnavailable"));

		// The content check runs before the launch intent is handled; its result arrives later
		// through a callback.
		checkForNewBibleContent();

		processIntent(getIntent());
	}

	/**
	 * Does nothing unless the autoCheckForNewBibleContent setting is on (default false). Otherwise
	 * it asks LoginManager for the content list and, if any item is new, shows a dialog offering
	 * to open BiblesActivity.
	 */
	private void checkForNewBibleContent() {
		if (!UserSettings.getBoolean("autoCheckForNewBibleContent", false)) {
			return;
		}

		getLogger().info("Bible Activity started. Checking for new Bible content.");
		LoginManager loginManager = Managers.get(LoginManager.class);
		loginManager.getAppContentList("application/fs.bible", null, new ManagerHelper.CallbackUIWithResult<List<BibleAppContentItem>>() {
			@Override
			public void onSuccess(final List<BibleAppContentItem> content) {
				// The reply can arrive after the user has left, and a dialog needs a live activity
				// window.
				if (isFinishing()) {
					return;
				}

				if (content == null) {
					return;
				}

				Library library = Managers.get(Library.class);

				if (library == null) {
					return;
				}

				getLogger().info("Check Bible content returned.");

				// The loop stops at the first item that is either not installed or has a higher
				// version number. For example, installed version 2 against listed version 3 sets
				// the flag, while equal versions keep the search going.
				boolean newContentAvailable = false;
				// Look for Bible content that is missing or newer than the installed version.
				for (BibleAppContentItem item : content) {
					final Bible bible = library.getBible(item.getId());
					if (bible == null || bible.getVersion() < item.getVersionNumber()) {
						newContentAvailable = true;
						getLogger().info("New Bible content available.");
						break;
					}
				}

				// Show alert about new Bible content.
				if (newContentAvailable) {
					new AlertDialog.Builder(BibleActivity.this)
							.setTitle(getString(R.string.new_bible_content_available_for_download))
							.setOnCancelListener(dialog -> getLogger().info("User didn't want to view the new Bible content."))
							.setNegativeButton(getString(R.string.close), (dialog, which) -> getLogger().info("User didn't want to view the new Bible content."))
							.setPositiveButton(getString(R.string.string_view), (dialog, which) -> {
								getLogger().info("User chose to view the Bible new content.");
								Intent intent = new Intent(BibleActivity.this, BiblesActivity.class);
								startActivity(intent);
							}).setMultiChoiceItems(new String[]{getString(R.string.user_settings_general_category_auto_bible_check)},
							new boolean[]{UserSettings.getBoolean("autoCheckForNewBibleContent", false)},
							(dialog, which, isChecked) -> {
								// Each toggle is saved at once, so unchecking the box turns off
								// the check on the next onCreate even if the dialog is then
								// closed.
								UserSettings.setBoolean("autoCheckForNewBibleContent", isChecked);
							}).show();
				}
			}

			@Override
			public void onError(final int code, final String message) {
				// Errors are only logged; the user sees nothing.
				getLogger().warn(String.format(Locale.US, "Error checking for new Bible content: %d : %s", code, message));
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {

		// An open drawer consumes the back press before anything else.
		if (hideNavigationDrawer()) {
			return;
		}

		// The default back behaviour runs only when the player fragment reports that it did not
		// handle the press.
		if (!_playerFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Intents delivered to an existing instance take the same path as the launch intent in
		// onCreate.
		processIntent(intent);
	}

	private void processIntent(Intent intent) {

		String action = intent.getAction();

		// Intents without an action, such as a plain launch, change nothing.
		if (action == null) {
			return;
		}

		switch (action) {

			case ACTION_NEW_POSITION: {
				BiblePosition start = intent.getParcelableExtra(POSITION_START);
				BiblePosition end = intent.getParcelableExtra(POSITION_END);
				// A range keeps verse at 0; a single position takes its verse from start. For
				// example, start at verse 5 with no end gives jumpToPosition(start, null, 5).
				int verse = 0;

				if (end == null) {
					verse = start.verse;
				}

				_playerFragment.jumpToPosition(start, end, verse);
			}
			break;

			case ACTION_NEW_PLAYLIST: {
				String uuid = intent.getStringExtra(PLAYLIST_UUID);
				int sectionIndex = intent.getIntExtra(PLAYLIST_SECTION, 0);
				int sectionItemIndex = intent.getIntExtra(PLAYLIST_SECTION_ITEM, 0);

				_playerFragment.jumpToPlaylist(uuid, sectionIndex, sectionItemIndex);
			}
			break;

			case ACTION_EXIT_PLAYLIST: {
				// Takes no extras; the player fragment handles leaving the playlist.
				_playerFragment.exitPlaylist();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// One unregister call removes the receiver from every filter it was registered with in
		// onCreate.
		localBroadcastManager.unregisterReceiver(_localBroadcastReceiver);
	}

	/**
	 * Returns true only if this call opened the drawer, and false when it was already open.
	 */
	public boolean showNavigationDrawer() {
		if (!_drawerLayout.isDrawerOpen(GravityCompat.START)) {
			_drawerLayout.openDrawer(GravityCompat.START);
			return true;
		}

		return false;
	}

	/**
	 * Returns true only if this call closed the drawer; onBackPressed relies on this to consume
	 * the press.
	 */
	public boolean hideNavigationDrawer() {
		if (_drawerLayout.isDrawerOpen(GravityCompat.START)) {
			_drawerLayout.closeDrawer(GravityCompat.START);
			return true;
		}
		return false;
	}

	/**
	 * An inner class so it can use the activity as the context for toasts and string lookups.
	 */
	private class LocalBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			switch (action) {

				case "UserloggedInNotification": {
					// We're in the background?  Leave.
					if (BibleApplication.isInBackground()) {
						return;
					}

					String email = intent.getStringExtra("UserLoggedinEventEmailAddress");
					// A missing email becomes an empty string, so the formatted message never
					// shows null. The logout case reads the same extra key.
					email = (email == null) ? "" : email;
					Toast.makeText(BibleActivity.this, getString(R.string.user_logged_in_toast, email), Toast.LENGTH_SHORT).show();
				}
				break;

				case "UserloggedOutNotification": {
					// We're in the background?  Leave.
					if (BibleApplication.isInBackground()) {
						return;
					}

					String email = intent.getStringExtra("UserLoggedinEventEmailAddress");
					email = (email == null) ? "" : email;
					Toast.makeText(BibleActivity.this, getString(R.string.user_logged_out_toast, email), Toast.LENGTH_SHORT).show();
				}
				break;

				case "ContentSyncStartedNotification": {
					// We're in the background?  Leave.
					if (BibleApplication.isInBackground()) {
						return;
					}

					// Sync notifications carry no extras; only a fixed message is shown.
					Toast.makeText(BibleActivity.this, getString(R.string.syncing_content_started_toast), Toast.LENGTH_SHORT).show();
				}
				break;

				case "ContentSyncFinishedNotification": {
					// We're in the background?  Leave.
					if (BibleApplication.isInBackground()) {
						return;
					}

					Toast.makeText(BibleActivity.this, getString(R.string.syncing_content_finished_toast), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
}
