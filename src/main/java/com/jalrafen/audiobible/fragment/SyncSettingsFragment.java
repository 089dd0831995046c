/*
 * Sync settings screen: preferences from sync_settings, stored under "user_settings", plus a
 * toggle, a sync-now button and a last-sync label that live in the host activity's layout rather
 * than in this fragment. The toggle writes contentSyncEnabled, and turning it off resets the last
 * sync timestamps. The button forces both the content SyncManager and TrackerSyncer when a network
 * is connected. updateOptionsStates enables the seven option preferences and the button only while
 * sync is on and neither syncer is running. A broadcast receiver registered in onAttach and
 * removed in onDetach reruns it on settings changes and on sync start and finish.
 */
package com.jalrafen.audiobible.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tracker.TrackerSyncer;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;

public class SyncSettingsFragment extends PreferenceFragmentCompat {

    /**
     * Looked up in onCreatePreferences, which runs after onAttach, so broadcasts can arrive while
     * these are still null; the update methods check for that.
     */
    private ToggleButton _syncToggle;
    private Button _syncNowButton;
    private TextView _lastSyncTimeTextView;
    private LocalBroadcastReceiver _localBroadcastReceiver;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // When the activity is finishing nothing is set up and the views stay null, so later
        // broadcasts make the update methods return early.
        if(requireActivity().isFinishing()) {
            return;
        }

        getPreferenceManager().setSharedPreferencesName("user_settings");

        addPreferencesFromResource(R.xml.sync_settings);

        // The views come from the activity's layout, so the activity must contain these ids; a
        // missing toggle makes findViewById return null and setChecked throw.
        _lastSyncTimeTextView = requireActivity().findViewById(R.id.last_sync_time);

        _syncNowButton = requireActivity().findViewById(R.id.sync_button);
        _syncToggle = requireActivity().findViewById(R.id.sync_toggle);

        boolean bContentSyncEnabled = UserSettings.getBoolean("contentSyncEnabled", false);
        _syncToggle.setChecked(bContentSyncEnabled);
        // The click arrives after the toggle has flipped, so isChecked is already the new state
        // that gets saved.
        _syncToggle.setOnClickListener(v -> {
            UserSettings.setBoolean("contentSyncEnabled", _syncToggle.isChecked());

            boolean enabled = UserSettings.getBoolean("contentSyncEnabled");
            if(!enabled) {
                // Reset the last sync timestamps
                Managers.get(SyncManager.class).resetLastSyncTimestamps();
            }
        });

        // Both syncers are forced to update existing data; offline, only the network dialog with
        // the sync error message appears.
        _syncNowButton.setOnClickListener(v -> {
            if (NetworkUtils.isConnected()) {
                Managers.get(SyncManager.class).synchronize(SyncManager.SyncType.ForceExistingToUpdate);
                TrackerSyncer.INSTANCE.synchronize(TrackerSyncer.SyncType.ForceExistingToUpdate);
            } else {
                NetworkUtils.displayNetworkNotAvailableDialog(requireActivity(), requireActivity().getString(R.string.unable_to_perform_sync_error));
            }
        });

        // Fills the label and enabled states once at creation; later changes arrive through the
        // broadcast receiver.
        updateLastSyncTime();
        updateOptionsStates();
    }

    /**
     * Enable/disable all the preferences (sync options) and the sync button
     * based on whether sync is enabled and no sync is currently running.
     */
    private void updateOptionsStates() {
        if(_syncNowButton == null) {
            return;
        }

        SyncManager syncMgr = Managers.get(SyncManager.class);
        TrackerSyncer trackerSyncMgr = TrackerSyncer.INSTANCE;
        // The non-short-circuit | queries both syncers, and the result equals ||: syncing if
        // either one is running.
        boolean bIsSyncing = syncMgr.isSyncing() | trackerSyncMgr.isSyncing();

        boolean bContentSyncEnabled = UserSettings.getBoolean("contentSyncEnabled", false);
        boolean bEnableOptions = false;

        // Options are enabled only when sync is on and idle; e.g. enabled but syncing gives false,
        // and disabled gives false either way.
        if(bContentSyncEnabled && !bIsSyncing) {
            bEnableOptions = true;
        }

        // findPreference returns null for a key not in sync_settings, so each option is only
        // updated if present.
        Preference contentSyncGroupPlaylistsPreferenceOption = findPreference("contentSyncPlaylists");

        if(contentSyncGroupPlaylistsPreferenceOption != null) {
            contentSyncGroupPlaylistsPreferenceOption.setEnabled(bEnableOptions);
        }

        Preference contentSyncGroupHighlightsPreferenceOption = findPreference("contentSyncHighlights");

        if(contentSyncGroupHighlightsPreferenceOption != null) {
            contentSyncGroupHighlightsPreferenceOption.setEnabled(bEnableOptions);
        }

        Preference contentSyncGroupReadingPositionsPreferenceOption = findPreference("contentSyncReadingPosition");

        if(contentSyncGroupReadingPositionsPreferenceOption != null) {
            contentSyncGroupReadingPositionsPreferenceOption.setEnabled(bEnableOptions);
        }

        Preference contentSyncGroupNotesPreferenceOption = findPreference("contentSyncNotes");

        if(contentSyncGroupNotesPreferenceOption != null) {
            contentSyncGroupNotesPreferenceOption.setEnabled(bEnableOptions);
        }

        Preference contentSyncGroupBookmarksPreferenceOption = findPreference("contentSyncBookmarks");

        if(contentSyncGroupBookmarksPreferenceOption != null) {
            contentSyncGroupBookmarksPreferenceOption.setEnabled(bEnableOptions);
        }

        Preference contentSyncGroupTagsPreferenceOption = findPreference("contentSyncTags");

        if(contentSyncGroupTagsPreferenceOption != null) {
            contentSyncGroupTagsPreferenceOption.setEnabled(bEnableOptions);
        }

        Preference contentSyncGroupTrackersPreferenceOption = findPreference("contentSyncTrackers");

        if(contentSyncGroupTrackersPreferenceOption != null) {
            contentSyncGroupTrackersPreferenceOption.setEnabled(bEnableOptions);
        }

        _syncNowButton.setEnabled(bEnableOptions);

        // The label still changes while syncing even though the button is disabled then, so the
        // user can see that a sync is under way.
        if(bIsSyncing) {
            _syncNowButton.setText(requireActivity().getString(R.string.sync_now_button_text_when_currently_syncing));
        } else {
            _syncNowButton.setText(requireActivity().getString(R.string.sync_now_button_text));
        }
    }

    private void updateLastSyncTime() {
        if(_lastSyncTimeTextView != null) {
            _lastSyncTimeTextView.setText(SyncManager.INSTANCE.getLastSyncTime());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // One receiver instance serves all five actions; a new one is made on each attach.
        _localBroadcastReceiver = new LocalBroadcastReceiver();

        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(context);
        localBroadcastMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("userSettingsChanged"));
        localBroadcastMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncStartedNotification"));
        localBroadcastMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("ContentSyncFinishedNotification"));
        localBroadcastMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("TrackerSyncStartedNotification"));
        localBroadcastMgr.registerReceiver(_localBroadcastReceiver, new IntentFilter("TrackerSyncFinishedNotification"));
    }

    @Override
    public void onDetach() {
        // A single unregister call removes the receiver from all five filters registered in
        // onAttach.
        LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(requireActivity());
        localBroadcastMgr.unregisterReceiver(_localBroadcastReceiver);

        super.onDetach();
    }


    /**
     * Non-static so it can call the fragment's update methods directly.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action != null) {
                switch (action) {
                    // Settings changes and sync starts only change enabled states; finish events
                    // also refresh the last sync time before updating states.
                    case "userSettingsChanged":
                    case "TrackerSyncStartedNotification":
                    case "ContentSyncStartedNotification":
                        updateOptionsStates();
                        break;

                    case "ContentSyncFinishedNotification":
                    case "TrackerSyncFinishedNotification":
                        updateLastSyncTime();
                        updateOptionsStates();
                        break;
                }
            }
        }
    }
}
