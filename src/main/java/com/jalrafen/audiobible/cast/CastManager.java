/*
 * Connects the app's player to a Cast receiver. setMedia stores the current item, start time,
 * placeholder URL and callbacks, and loads the item on the session's RemoteMediaClient when a Cast
 * session exists. The session listener replays that stored item whenever a session starts or
 * resumes, so media chosen before connecting is sent once a device is picked. Play, pause, stop,
 * seek, duration and position only reach the receiver after a load has succeeded and set
 * _playbackStarted. Receiver status updates are turned into playing, paused, finished and error
 * callbacks, and initialize and shutdown attach and detach listeners on the main looper.
 */
package com.jalrafen.audiobible.cast;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

public class CastManager implements IManager {
    private final Context _context;
    private MediaRouter _mediaRouter;
    private CastContext _castContext;

    /**
     * Last media given to setMedia, kept so that a session that starts or resumes later can load
     * it again; stopMedia clears it.
     */
    private MediaItem _media;
    private long _mediaStartTime;
    private String _mediaPlaceholderUrl;
    /**
     * Receives load results and translated status updates; once stopMedia sets it to null, status
     * updates and load results are dropped.
     */
    private MediaCastCallbacks _mediaCallbacks;
    private boolean _isMediaLive;

    public CastManager(Context context) {
        _context = context;
    }

    @Override
    public void initialize() {
        // Do any necessary things in the UI thread
        new Handler(Looper.getMainLooper()).post(() -> {
            // On a TV or without Play services _castContext stays null, so every method that needs
            // it does nothing or returns 0.
            if (isCastingSupported()) {
                _castContext = CastContext.getSharedInstance(_context);
                _castContext.getSessionManager().addSessionManagerListener(_sessionManagerLister);
            }
        });
    }

    @Override
    public void postInitialize() { }

    @Override
    public boolean isInitialized() {
        // Reports ready at once, even though the posted setup in initialize may not have run yet,
        // so _castContext can still be null right after this returns true.
        return true;
    }

    @Override
    public void doUpdate() {
    }

    public boolean isCastingSupported() {
        // TV devices return false before Play services is even queried.
        if (DeviceUtils.isTv())
            return false;

        // Check to make sure this device supports casting.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(_context) == ConnectionResult.SUCCESS;
    }

    public boolean isCasting() {
        // The first call creates the router lazily and registers its callback.
        checkMediaRouter();

        // A route counts as casting only when it is neither the default route nor a Bluetooth
        // route.
        return !_mediaRouter.getSelectedRoute().isDefault() && !_mediaRouter.getSelectedRoute().isBluetooth();
    }

    public void startCasting(CastDevice device, Activity activity) {
        checkMediaRouter();
    }

    public void stopCasting() {
        // Nothing is sent unless a load has succeeded and there is a live session with a media
        // client.
        if (_playbackStarted && _castContext != null) {
            CastSession session = _castContext.getSessionManager().getCurrentCastSession();
            if (session != null) {
                RemoteMediaClient mediaClient = session.getRemoteMediaClient();
                if (mediaClient != null)
                    mediaClient.stop();
            }
        }
    }

    public void showCaptions(String language) {
    }

    public List<String> getAvailableCaptions() {
        return null;
    }

    public String getCurrentCaptions() {
        return null;
    }

    public boolean isShowingCaptions() {
        return false;
    }

    public boolean hasCaptions() {
        return false;
    }

    /**
     * The fields are stored before the session check, so with no session yet only the stored state
     * changes and a later session start or resume loads it.
     */
    public void setMedia(MediaItem media, long startTime, String placeholderImageUrl, MediaCastCallbacks callbacks) {
        _media = media;
        _mediaStartTime = startTime;
        _mediaPlaceholderUrl = placeholderImageUrl;
        _mediaCallbacks = callbacks;

        if (_castContext != null) {
            CastSession session = _castContext.getSessionManager().getCurrentCastSession();
            if (session != null) {
                RemoteMediaClient mediaClient = session.getRemoteMediaClient();
                if (mediaClient != null) {
                    // Only the URL and a buffered stream type go to the receiver; no metadata is
                    // attached.
                    MediaInfo mediaInfo = new MediaInfo.Builder(media.getURL())
                            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                            .build();

                    // startTime becomes the play position, which the Cast load options take in
                    // milliseconds.
                    MediaLoadOptions options = new MediaLoadOptions.Builder()
                            .setPlayPosition(startTime)
                            .build();

                    // Unregistering first keeps a single registration when setMedia runs again on
                    // the same client, as in a replay from the session listener, so each status
                    // update fires the callbacks once.
                    mediaClient.unregisterCallback(_remoteMediaCallback);
                    mediaClient.registerCallback(_remoteMediaCallback);
                    // The result checks a media error reason first, then a failed status, and only
                    // on success marks playback started and reports both started and playing;
                    // _mediaCallbacks is read when the result arrives, so a stopMedia in between
                    // suppresses all of it.
                    mediaClient.load(mediaInfo, options).setResultCallback(mediaChannelResult -> {
                        if (_mediaCallbacks != null) {
                            if (mediaChannelResult.getMediaError() != null) {
                                _mediaCallbacks.onMediaError(new Exception(mediaChannelResult.getMediaError().getReason()));
                            } else if (!mediaChannelResult.getStatus().isSuccess()) {
                                _mediaCallbacks.onMediaError(new Exception(mediaChannelResult.getStatus().toString()));
                            } else {
                                _playbackStarted = true;
                                _mediaCallbacks.onMediaPlaybackStarted();
                                _mediaCallbacks.onMediaPlaying();
                            }
                        }
                    });
                }
            }
        }
    }

    public void setMediaIsLive(boolean isLive) {
        _isMediaLive = isLive;
    }

    public void playMedia() {
        if (_playbackStarted && _castContext != null) {
            CastSession session = _castContext.getSessionManager().getCurrentCastSession();
            if (session != null) {
                RemoteMediaClient mediaClient = session.getRemoteMediaClient();
                if (mediaClient != null)
                    mediaClient.play();
            }
        }
    }

    public void pauseMedia() {
        if (_playbackStarted && _castContext != null) {
            CastSession session = _castContext.getSessionManager().getCurrentCastSession();
            if (session != null) {
                RemoteMediaClient mediaClient = session.getRemoteMediaClient();
                if (mediaClient != null)
                    mediaClient.pause();
            }
        }
    }

    /**
     * Only local state is cleared: the receiver keeps playing and _playbackStarted stays set, but
     * no session will replay this item and no more callbacks are made.
     */
    public void stopMedia() {
        _media = null;
        _mediaStartTime = 0;
        _mediaCallbacks = null;
    }

    /**
     * Returns 0 until a load has succeeded or when there is no session or client.
     */
    public long getMediaDuration() {
        if (_playbackStarted && _castContext != null) {
            CastSession session = _castContext.getSessionManager().getCurrentCastSession();
            if (session != null) {
                RemoteMediaClient mediaClient = session.getRemoteMediaClient();
                if (mediaClient != null)
                    return mediaClient.getStreamDuration();
            }
        }

        return 0;
    }

    /**
     * The client estimates the position from the last reported status, so it can drift slightly
     * from the receiver.
     */
    public long getMediaPosition() {
        if (_playbackStarted && _castContext != null) {
            CastSession session = _castContext.getSessionManager().getCurrentCastSession();
            if (session != null) {
                RemoteMediaClient mediaClient = session.getRemoteMediaClient();
                if (mediaClient != null)
                    return mediaClient.getApproximateStreamPosition();
            }
        }

        return 0;
    }

    /**
     * Despite its name, startTime here is the seek target, and the seek is skipped unless a load
     * has succeeded.
     */
    public void setMediaPosition(long startTime) {
        if (_playbackStarted && _castContext != null) {
            CastSession session = _castContext.getSessionManager().getCurrentCastSession();
            if (session != null) {
                RemoteMediaClient mediaClient = session.getRemoteMediaClient();
                if (mediaClient != null) {
                    MediaSeekOptions options = new MediaSeekOptions.Builder()
                            .setPosition(startTime)
                            .build();

                    mediaClient.seek(options);
                }
            }
        }
    }

    /**
     * Builds the router once; the selector limits it to routes for the Cast application id given
     * here.
     */
    private void checkMediaRouter() {
        if (_mediaRouter == null) {
            MediaRouteSelector mediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
                    .build();

            _mediaRouter = MediaRouter.getInstance(_context);
            _mediaRouter.addCallback(mediaRouteSelector, _mediaRouterCallback);
        }
    }

    /**
     * The bodies are empty; the registration links the selector to the router until shutdown
     * removes it.
     */
    private final MediaRouter.Callback _mediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
        }
    };

    /**
     * Only the started and resumed events act; both replay the stored media.
     */
    private final SessionManagerListener<Session> _sessionManagerLister = new SessionManagerListener<Session>() {
        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionStarted(Session session, String sessionId) {
            // For example, media picked while playing locally at 30000 ms is loaded on the new
            // device at 30000 ms once the session starts.
            if (_media != null) {
                setMedia(_media, _mediaStartTime, _mediaPlaceholderUrl, _mediaCallbacks);
            }
        }

        @Override
        public void onSessionStartFailed(Session session, int error) {
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionEnded(Session session, int error) {
        }

        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            if (_media != null) {
                setMedia(_media, _mediaStartTime, _mediaPlaceholderUrl, _mediaCallbacks);
            }
        }

        @Override
        public void onSessionResumeFailed(Session session, int error) {
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
        }
    };

    /**
     * Set only by a successful load in setMedia and never cleared in this class; it gates play,
     * pause, stop, seek, duration and position.
     */
    private boolean _playbackStarted = false;
    private final RemoteMediaClient.Callback _remoteMediaCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            // _castContext is set here, because this callback is only registered from setMedia
            // after its null check.
            CastSession session = _castContext.getSessionManager().getCurrentCastSession();
            if (session == null)
                return;

            RemoteMediaClient mediaClient = session.getRemoteMediaClient();
            if (mediaClient == null)
                return;

            MediaStatus mediaStatus = mediaClient.getMediaStatus();
            if (mediaStatus == null)
                return;

            // BUFFERING and unknown states send no callback. An IDLE state is reported as
            // finished only when the idle reason is FINISHED, and as an error when it is ERROR.
            switch (mediaStatus.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_PAUSED:
                    onPaused();
                    break;

                case MediaStatus.PLAYER_STATE_PLAYING:
                    onPlaying();
                    break;

                case MediaStatus.PLAYER_STATE_IDLE:
                    if (mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
                        onFinished();
                    else if (mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_ERROR && _mediaCallbacks != null)
                        _mediaCallbacks.onMediaError(new Exception("Remote playback error"));
                    break;
            }
        }

        private void onPlaying() {
            if (_mediaCallbacks != null) {
                _mediaCallbacks.onMediaPlaying();
            }
        }

        private void onPaused() {
            if (_mediaCallbacks != null) {
                _mediaCallbacks.onMediaPaused();
            }
        }

        private void onFinished() {
            if (_mediaCallbacks != null) {
                _mediaCallbacks.onMediaFinished();
            }
        }
    };

    @Override
    public void shutdown() {
        // Like initialize, this runs in the UI thread, which the session manager and the router
        // require; managers are shut down from a background thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            // initialize may have left _castContext null on unsupported devices, so the listener
            // is only removed when it exists.
            if (_castContext != null)
                _castContext.getSessionManager().removeSessionManagerListener(_sessionManagerLister);

            if (_mediaRouter != null) {
                _mediaRouter.removeCallback(_mediaRouterCallback);
                // Clearing the router lets checkMediaRouter build and register a fresh one if the
                // manager is used again.
                _mediaRouter = null;
            }
        });
    }
}
