/*
 * Owns one MediaSession for the TV player: it is created in initialize and released in shutdown.
 * Every setter does nothing while no session exists, so callers may use them before initialize or
 * after shutdown. The player feeds state, metadata and a callback into the session and activates
 * it.
 */
package com.jalrafen.audiobible.data.tvmediasession;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import com.jalrafen.audiobible.manager.IManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The media session of the TV Bible player, so the remote's media keys and the system's "now
 * playing" card reach it.
 */
public class TvMediaSessionManager implements IManager {

    private final Logger _logger = LoggerFactory.getLogger(TvMediaSessionManager.class);
    private final Context _context;
    private MediaSession _mediaSession;

    public TvMediaSessionManager(Context context) {
        // The application context outlives any activity that constructs this manager, and the
        // session and PendingIntent use it.
        _context = context.getApplicationContext();
    }

    @Override
    public boolean isInitialized() {
        return _mediaSession != null;
    }

    @Override
    public void initialize() {
        // isInitialized only checks that the session is non-null, so repeated initialize calls
        // create no second session.
        if (!isInitialized()) {
            _logger.info("Initializing TV media session.");
            _mediaSession = new MediaSession(_context, "TvMediaSession");
            // A fresh session starts in STATE_NONE with only play allowed.
            setPlaybackState(PlaybackState.STATE_NONE, 0, PlaybackState.ACTION_PLAY);
        }
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void doUpdate() {
    }

    @Override
    public void shutdown() {
        if (_mediaSession != null) {
            _mediaSession.release();
            // Clearing the field after release lets a later initialize build a new session.
            _mediaSession = null;
        }
    }

    public void setActive(boolean active) {
        if (_mediaSession != null)
            _mediaSession.setActive(active);
    }

    public void setCallback(MediaSession.Callback callback) {
        if (_mediaSession != null)
            _mediaSession.setCallback(callback);
    }

    /**
     * The activity the system opens from the session.
     */
    public void setMediaSessionActivity(Class<?> activityClass) {
        if (_mediaSession != null) {
            Intent intent = new Intent(_context, activityClass);
            // FLAG_IMMUTABLE is required when targeting Android 12 or later; FLAG_UPDATE_CURRENT
            // refreshes an existing intent with request code 0.
            _mediaSession.setSessionActivity(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    public void setPlaybackState(int state, long position, long actions) {
        if (_mediaSession != null) {
            // Playback speed is fixed at 1.0, so the system advances the position at the normal
            // rate.
            _mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(actions)
                    .setState(state, position, 1.0f)
                    .build());
        }
    }

    public void updateMetadata(String title, String text) {
        if (_mediaSession != null) {
            // The title goes under both the display and the plain title keys; text is only the
            // display subtitle.
            _mediaSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, text)
                    .build());
        }
    }
}
