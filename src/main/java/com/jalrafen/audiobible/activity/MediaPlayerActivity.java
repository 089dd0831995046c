package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.app.MediaPlayerService;
import com.jalrafen.audiobible.app.MediaPlayerTelephonyHelper;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.util.WeakHandler;
import com.jalrafen.audiobible.view.FixedWebView;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastButtonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The player and seek bar callbacks below read and write the same fields as the lifecycle methods,
 * so a change to one flag such as _playbackStarted affects buttons, taps, errors and casting
 * together.
 */
@SuppressWarnings("unchecked")
public class MediaPlayerActivity extends BaseMediaActivity implements Player.Listener, SeekBar.OnSeekBarChangeListener {
    /**
     * Message codes for _handler: UPDATE_CONTROL_PANEL drives the 250 ms refresh loop in
     * updateControlPanel, and HIDE_CONTROL_PANEL is posted with a delay by showControlPanel.
     */
    private static final int UPDATE_CONTROL_PANEL = 0;
    private static final int HIDE_CONTROL_PANEL = 1;
    /**
     * With _sourceRetries counting from 0, three 404/410 failures in a row are retried and the
     * fourth is shown as an error.
     */
    private static final int MAX_SOURCE_RETRIES = 3;

    private final Logger _logger = LoggerFactory.getLogger(MediaPlayerActivity.class);
    /**
     * Taken from Managers in the constructor, so it is available before onCreate runs.
     */
    private final CastManager _castManager;

    /**
     * Optional page URL shown in the web view instead of the player in the audio layout, or after
     * a video fails before starting.
     */
    private String _placeHolderUrl;
    /**
     * Optional image URL, used when no page URL is given: a background image for audio, or loaded
     * into the web view for video.
     */
    private String _placeHolderImageUrl;

    /**
     * Only set when casting is supported; onResume and onPause check _mediaRouter for null before
     * registering or removing the callback.
     */
    private MediaRouter _mediaRouter;
    private MediaRouteSelector _mediaRouteSelector;
    private MediaRouter.Callback _mediaRouteCallback;

    /**
     * Ordered entries to play: an optional preroll first, then the item's stream or the lines of
     * its M3U list. It is written only on the main thread once the worker in preparePlaylist is
     * done.
     */
    private ArrayList<MediaPlaylistEntry> _playlist;
    /**
     * _playlistIsPreparing stops a second worker thread while one is running; _playlistPrepared
     * makes later service connections reuse the list instead of fetching it again.
     */
    private boolean _playlistIsPreparing;
    private boolean _playlistPrepared;
    /**
     * Index of the current entry; it is only ever advanced, by onMediaFinished, so a re-prepare
     * plays the same entry again.
     */
    private int _playlistIndex;
    /**
     * Start, end and length are in milliseconds; an end time of -1 means play to the end of the
     * stream, and a start time above 0 is sought to after each prepare of a non-preroll entry.
     */
    private long _startTime;
    private long _endTime;
    private long _mediaLength;
    /**
     * True from the first READY after a prepare until the entry ends or releasePlayer runs; it
     * gates the play button, tap handling, the cast position handover and the placeholder fallback
     * on error.
     */
    private boolean _playbackStarted;
    /**
     * Retries of a source that answered 404 or 410 since the player was last ready.
     */
    private int _sourceRetries;
    /**
     * UserSettings key, wrapped as __MPMediaKey:<extra>__, under which the last position is stored
     * on destroy; a null or empty key turns position saving off.
     */
    private String _startTimeKey;
    private boolean _liveFeed;
    /**
     * _updateRentalStart is true when the rentalId extra is non-empty and is cleared once the
     * start is reported, so the rental start is sent on the first READY only, unless that report
     * fails.
     */
    private String _rentalId;
    private boolean _updateRentalStart;
    /**
     * Language tags of the current entry's text tracks, in track order; an entry can be null when
     * a track has no language. Rebuilt on each prepare.
     */
    private ArrayList<String> _availableCaptions;
    /**
     * Checked row in the captions picker, where row 0 is off and row n selects _availableCaptions
     * entry n - 1.
     */
    private int _currentCaption;

    private ProgressBar _loadingIndicator;
    private View _controlPanel;
    private SeekBar _seekBar;
    private TextView _currentTimeTextView;
    private TextView _totalTimeTextView;
    private ImageButton _playButton;
    private ImageButton _subtitlesButton;

    /**
     * _userSeeking freezes the time display on the thumb position while dragging; _hideAfterSeek
     * remembers whether video was playing when the drag began so the panel can auto-hide
     * afterwards.
     */
    private boolean _userSeeking;
    private boolean _hideAfterSeek;

    private FixedWebView _mediaPlayerPlaceholder;
    /**
     * The surface frame, surface, subtitle view and gesture detector are only found in the video
     * layout and stay null for audio.
     */
    private AspectRatioFrameLayout _surfaceFrame;
    private SurfaceView _surfaceView;
    private SubtitleView _subtitleView;
    private GestureDetectorCompat _gestureDetector;

    /**
     * Binder of the playback service; null until onServiceConnected and again after disconnect or
     * destroy, so each player access checks it first.
     */
    private MediaPlayerService.VideoServiceBinder _service = null;
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private MediaPlayerTelephonyHelper _telephonyHelper = null;

    /**
     * On connection the binder is kept, the item's name is handed to the service and the playlist
     * is prepared; a dead binding or a null binding is ignored here.
     */
    private ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            _service = (MediaPlayerService.VideoServiceBinder)binder;
            _service.setCurrentTrackTitle(_mediaItem.getName());
            preparePlaylist();
        }

        @Override
        public void onBindingDied(ComponentName name) { }

        @Override
        public void onNullBinding(ComponentName name) { }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            _service = null;
        }
    };

    /**
     * Forwards the two message codes to the activity; a message that arrives after the owner is
     * gone, when getOwner returns null, is dropped.
     */
    private static class VideoPlayerHandler extends WeakHandler<MediaPlayerActivity> {
        public VideoPlayerHandler(MediaPlayerActivity owner) {
            super(owner);
        }

        @Override
        public void onHandleMessage(Message msg) {
            MediaPlayerActivity owner = getOwner();
            if (owner != null) {
                switch (msg.what) {
                    case UPDATE_CONTROL_PANEL:
                        owner.updateControlPanel();
                        break;
                    case HIDE_CONTROL_PANEL:
                        owner.hideControlPanel();
                        break;
                }
            }
        }
    }

    /**
     * Hands playback to the cast controller as soon as a route carrying a cast device is selected;
     * all other route events keep the default behaviour.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
            if (castDevice != null) {
                startMediaCastController();
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            super.onRouteUnselected(router, route, reason);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteChanged(router, route);
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            super.onRouteAdded(router, route);
        }
    }

    /**
     * Created with the activity so messages can be posted and removed from any lifecycle method.
     */
    private final Handler _handler = new VideoPlayerHandler(this);

    public boolean getPlaybackStarted() {
        return _playbackStarted;
    }

    public MediaPlayerService.VideoServiceBinder getService() {
        return _service;
    }

    public MediaPlayerActivity() {
        _castManager = Managers.get(CastManager.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ask the Bible audio to pause if it's playing
        stopBibleAudio();

        // If casting start the Cast controller activity
        if (((CastManager)Managers.get(CastManager.class)).isCasting()) {
            // The cast controller is started with this activity's own intent and this activity
            // finishes, so no layout, helper or service is set up here.
            startMediaCastController();
            return;
        }

        setGAScreenName("Media Player");

        Intent intent = getIntent();
        _placeHolderUrl = intent.getStringExtra("placeHolderURL");
        _placeHolderImageUrl = intent.getStringExtra("placeHolderImageURL");
        _liveFeed = intent.getBooleanExtra("liveFeed", false);
        _rentalId = intent.getStringExtra("rentalId");
        _updateRentalStart = (_rentalId != null && _rentalId.length() > 0);
        // A parcelled MediaItem takes precedence; otherwise one is built from the videoURL or
        // audioURL extras, and with neither the activity finishes.
        _mediaItem = (MediaItem)getIntent().getParcelableExtra("mediaItem");
        if (_mediaItem == null) {
            // Create new
            _mediaItem = createMediaItem();
            if (_mediaItem == null) {
                finish();
                return;
            }
        }

        _mediaUrl = _mediaItem.getURL();
        if (_mediaLength == 0) {
            _mediaLength = intent.getIntExtra("mediaLengthSeconds", 0) * 1000L;
        }
        if (_startTime == 0) {
            // A negative startTime extra is clamped to 0.
            _startTime = Math.max(intent.getIntExtra("startTime", 0) * 1000, 0);
        }
        if (_endTime == 0) {
            _endTime = intent.getIntExtra("endTime", 0) * 1000L;
        }
        // With no endTime extra both values are 0, so this branch also turns a missing end into
        // -1; a start of 30000 with an end of 20000 becomes -1 as well.
        if (_endTime >= 0 && _endTime <= _startTime) {
            // -1 times mean we're gonna play the whole stream
            // end time exists and start time exists.
            // Don't allow end time to be less than start time
            _endTime = -1;
            _logger.warn("end time < start time, setting to -1.");
        }

        if (_mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            _mediaUrl = parseVideoUrl(_mediaUrl);
            layoutForVideo();
        } else {
            layoutForAudio();
        }

        // Get params
        _startTimeKey = intent.getStringExtra("startTimeKey");
        if(!TextUtils.isEmpty(_startTimeKey)) {
            _startTimeKey = String.format("__MPMediaKey:%s__", _startTimeKey);
            long savedStartTime = UserSettings.getLong(_startTimeKey, 0);
            // A saved position is used only if it lies between start and end: with start 30000 and
            // end 90000, a saved 45000 resumes there while 95000 is ignored. An end of -1 or 0
            // leaves only the lower bound.
            if (savedStartTime >= _startTime && (_endTime <= 0 || savedStartTime < _endTime)) {
                _startTime = savedStartTime;
            }
        }
        // Check to see if this is a YouTube video
        if (YouTubeActivity.isYouTubeVideo(_mediaUrl)) {
            // YouTube links are handed to whichever app handles ACTION_VIEW, and this activity
            // closes before any service is bound.
            Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_mediaUrl));
            startActivity(videoIntent);
            finish();
            return;
        }

        // Get controls
        _loadingIndicator = findViewById(R.id.media_player_loading_indicator);
        _controlPanel = findViewById(R.id.media_player_control_panel);
        // Hidden until the first play or pause event shows it.
        _controlPanel.setVisibility(View.GONE);
        TextView _titleText = findViewById(R.id.media_player_title_text_view);
        _titleText.setText(_mediaItem.getName());
        _seekBar = findViewById(R.id.media_player_seek_bar);
        _seekBar.setOnSeekBarChangeListener(this);
        _currentTimeTextView = findViewById(R.id.media_player_current_time_text_view);
        _totalTimeTextView = findViewById(R.id.media_player_total_time_text_view);
        _playButton = findViewById(R.id.media_player_play_button);
        // Ignored until playback has started, so the button cannot toggle a player that is still
        // preparing.
        _playButton.setOnClickListener((view) -> {
            // Toggle playback state
            if (_service != null && _playbackStarted && _service.getExoPlayerInstance() != null) {
                _service.getExoPlayerInstance().setPlayWhenReady(!_service.getExoPlayerInstance().getPlayWhenReady());
            }
        });
        _subtitlesButton = findViewById(R.id.media_player_subtitles_button);
        _subtitlesButton.setOnClickListener((view) -> showCaptionsPicker());
        MediaRouteButton mediaRouteButton = findViewById(R.id.media_player_cast_button);
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
        // The selector covers the default Cast receiver and live audio routes; the router callback
        // itself is only registered while the activity is resumed.
        if (_castManager.isCastingSupported()) {
            _mediaRouter = MediaRouter.getInstance(getApplicationContext());
            // Create the Media route selector.
            _mediaRouteSelector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                    .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                    .build();

            _mediaRouteCallback = new MediaRouterCallback();
            mediaRouteButton.setRouteSelector(_mediaRouteSelector);
        }
        else {
            mediaRouteButton.setVisibility(View.GONE);
        }

        // Bind helpers
        _telephonyHelper = new MediaPlayerTelephonyHelper(this);
        _telephonyHelper.registerPhoneStateListener();

        // Bind and wait for service connection.
        Intent serviceIntent = new Intent(this, MediaPlayerService.class);
        // Playback cannot begin until onServiceConnected runs and prepares the playlist;
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopBibleAudio() {
        // Sent through LocalBroadcastManager, so only receivers registered in this process see the
        // request.
        Intent intent = new Intent("pauseBibleAudioRequestedEvent");
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
    }

    @Override
    protected void onPause()
    {
        // Route discovery stops while paused and is started again in onResume.
        if (_mediaRouter != null) {
            _mediaRouter.removeCallback(_mediaRouteCallback);
        }

        super.onPause();

        if (_service != null && _service.getExoPlayerInstance() != null) {
            // Video is paused when the activity leaves the foreground while audio keeps playing in
            // the service; in both cases the panel refresh loop stops.
            if (_mediaItem.getType() != MediaItem.MediaType.AUDIO) {
                // Pause
                if (_service.getExoPlayerInstance().getPlayWhenReady()) {
                    _service.getExoPlayerInstance().setPlayWhenReady(false);
                }
            }
            _handler.removeMessages(UPDATE_CONTROL_PANEL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (_mediaRouter != null) {
            _mediaRouter.addCallback(_mediaRouteSelector, _mediaRouteCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        }

        if (_service != null) {
            if (_mediaItem.getType() == MediaItem.MediaType.AUDIO) {
                // If audio, do a control panel update to 
                // ensure controls are accurate on resume
                updateControlPanel();
            }
            else {
                // Start playback
                startPlayback();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Save current position to user setting
        if(_service != null && _service.getExoPlayerInstance() != null && !TextUtils.isEmpty(_startTimeKey)
                && (_playlist == null || _playlist.isEmpty() || !_playlist.get(_playlistIndex).isPreroll)) {
            long secs = 0;
            if (_service.getExoPlayerInstance().getPlaybackState() != Player.STATE_ENDED) {
                // Only save if not ENDED
                secs = _service.getExoPlayerInstance().getCurrentPosition();
            }
            UserSettings.setLong(_startTimeKey, secs);
        }

        // Clean up resources.
        try {
            if(_service != null) {
                // The service's player is released before unbinding, and the finally block clears
                // both fields even if either call throws.
                _service.releasePlayer();
                unbindService(_serviceConnection);
            }
        } catch(Exception e) {
            _logger.error("Error closing service connection.", e);
        } finally {
            _serviceConnection = null;
            _service = null;
        }

        // Here releasePlayer only clears the started flag and pending handler messages.
        releasePlayer();

        if(_telephonyHelper != null) {
            _telephonyHelper.unregisterPhoneStateListener();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the video layout creates a detector, so in the audio layout touches go straight to
        // the default handling.
        if (_gestureDetector != null) {
            _gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs on every progress change, including the setProgress calls made by
        // updateControlPanel itself; while _userSeeking it only updates the current time label.
        if (_service != null) {
            updateControlPanel();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (_service != null && _service.getExoPlayerInstance() != null) {
            // Both pending messages are dropped below so the refresh loop cannot move the thumb
            // and the panel cannot hide during the drag.
            _userSeeking = true;
            _hideAfterSeek = (_mediaItem.getType() == MediaItem.MediaType.VIDEO && _service.getExoPlayerInstance().getPlayWhenReady());

            // Stop updating progress
            _handler.removeMessages(UPDATE_CONTROL_PANEL);

            // Stop auto-hide messaging.
            _handler.removeMessages(HIDE_CONTROL_PANEL);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clearing the flag before showControlPanel lets its updateControlPanel call restart the
        // refresh loop that was stopped when the drag began.
        _userSeeking = false;

        // Seek bar values are milliseconds because updateControlPanel sets the max to the duration
        // in ms, so the progress goes straight to seekTo; during a preroll the drag only moves the
        // thumb.
        if (_service != null && _service.getExoPlayerInstance() != null) {
            // Only seek if not playing the preroll
            if (!_playlist.get(_playlistIndex).isPreroll) {
                // Seek to updated position.
                _service.getExoPlayerInstance().seekTo(_seekBar.getProgress());
            }
        }

        // Show the panel again; auto-hide it if video was playing
        // when seeking started.
        showControlPanel((_hideAfterSeek ? 5 : 0));
        // Reset so the next drag decides again from the player state at that time.
        _hideAfterSeek = false;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        String stateString;
        // Only BUFFERING and READY change the views; IDLE only logs, and ENDED also advances the
        // playlist.
        switch (state) {
            case Player.STATE_IDLE:
                stateString = "idle";
                break;
            case Player.STATE_BUFFERING:
                stateString = "buffering";
                _loadingIndicator.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                _loadingIndicator.setVisibility(View.GONE);
                stateString = "ready";
                // Reaching READY clears the 404/410 retry count, so each new run of failures gets
                // three retries again.
                _sourceRetries = 0;
                // On a failed report the flag is set back, so the next READY sends the rental
                // start again.
                if (_updateRentalStart) {
                    _updateRentalStart = false;
                    LoginManager.manager().rentalStarted(_rentalId, new ManagerHelper.CallbackUIWithResult<Long>() {
                        @Override
                        public void onSuccess(Long value) {

                        }

                        @Override
                        public void onError(int reason, String message) {
                            _updateRentalStart = true;
                        }
                    });
                }

                // Playback has started...
                if (!_playbackStarted) {
                    // This runs once per prepare, since releasePlayer and onMediaFinished set
                    // _playbackStarted back to false.
                    onMediaPlaybackStarted();
                }

                // READY is reached both when playing and when paused, so the play-when-ready flag
                // decides which UI state to show.
                if(Objects.requireNonNull(_service.getExoPlayerInstance()).getPlayWhenReady()) {
                    onMediaPlaying();
                }
                else {
                    onMediaPaused();
                }
                break;
            case Player.STATE_ENDED:
                onMediaFinished();
                stateString = "ended";
                break;
            default:
                stateString = "unknown";
                break;
        }
        _logger.info("Player onStateChanged: " + stateString);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Fires whenever play-when-ready changes, such as from the play button, onPause or
        // preparePlayer; the button icon, panel and analytics timer follow it.
        if(playWhenReady) {
            onMediaPlaying();
        }
        else {
            onMediaPaused();
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        // Errors are handled in order: a placeholder before playback starts, a full re-prepare
        // when playback fell behind a live window, up to three re-prepare calls for HTTP 404 or
        // 410, and otherwise a dialog that finishes the activity.
        _logger.error("Media error: " + _mediaItem.getName() + " : " + _mediaUrl);
        _logger.error("Media error: " + error.getErrorCodeName() + " : " + error.getMessage());

        // Placeholder url?
        if (!_playbackStarted && showVideoPlaceholder()) {
            // showVideoPlaceholder has already swapped the surface for the placeholder, so the
            // error is only logged and the activity stays open.
            onMediaError(error, false);
            _logger.warn("Assuming stream not broadcasting.");
            return;
        }
        
        // Did playback fall behind the live window?  If so, try
        // resuming playback if playback have started already.
        if (_playbackStarted && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            onMediaError(error, false);
            _logger.warn("Attempting to resume playback");
            // preparePlayer rebuilds the source and seeks to _startTime again when it is above 0.
            preparePlayer();
            return;
        }

        if (error instanceof ExoPlaybackException) {
            ExoPlaybackException exoError = (ExoPlaybackException)error;
            switch (exoError.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    // Retry when the source answered with 404 or 410, a few times before the
                    // error is shown.
                    if (exoError.getSourceException() instanceof HttpDataSource.InvalidResponseCodeException &&
                            (((HttpDataSource.InvalidResponseCodeException) exoError.getSourceException()).responseCode == 404 ||
                             ((HttpDataSource.InvalidResponseCodeException) exoError.getSourceException()).responseCode == 410) &&
                            _sourceRetries++ < MAX_SOURCE_RETRIES) {
                        // The post-increment compares the old count: counts 0, 1 and 2 retry, and
                        // the fourth failure, at count 3, falls through to the dialog.
                        _logger.warn("Attempting to retry playback");
                        if(_service != null && _service.getExoPlayerInstance() != null) {
                            // prepare() re-opens the current source on the same player, so
                            // listeners and the surface stay attached.
                            _service.getExoPlayerInstance().prepare();
                        }
                        return;
                    }
                    break;
            }
        }

        // Assume genuine error...
        onMediaError(error, true);
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        // Display aspect is width times pixel ratio divided by height, e.g. 1440 × 1.0 / 1080 ≈
        // 1.33; a height of 0 falls back to 1 to avoid dividing by zero.
        float pixelWidthHeightRatio = videoSize.height == 0 ? 1 : (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height;
        _surfaceFrame.setAspectRatio(pixelWidthHeightRatio);
    }

    @Override
    public void onCues(@NonNull CueGroup cueGroup) {
        // The subtitle view exists only in the video layout.
        if (_subtitleView != null) {
            _subtitleView.setCues(cueGroup.cues);
        }
    }

    private void startMediaCastController()
    {
        // The launching intent, with all its extras, is reused for the cast controller; once
        // playing, its startTime is replaced by the current position in whole seconds, e.g. 83500
        // ms becomes 83.
        Intent castControllerIntent = getIntent().setClass(this, MediaCastControllerActivity.class);
        if (_service != null && _playbackStarted && _service.getExoPlayerInstance() != null) {
            castControllerIntent.putExtra("startTime", (int) (_service.getExoPlayerInstance().getCurrentPosition() / 1000L));
        }
        startActivity(castControllerIntent);
        finish();
    }

    /**
     * videoURL wins over audioURL, and null is returned when neither exists. A videoURL is parsed
     * here, which can fill _startTime, _endTime and _mediaLength before onCreate reads the
     * matching extras.
     */
    private MediaItem createMediaItem() {
        Intent intent = getIntent();

        String mediaTitle = intent.getStringExtra("mediaTitle");
        String captionsUrlString = intent.getStringExtra("captionsFileURL");
        MediaItem.MediaType type;
        String url;
        String videoUrl = intent.getStringExtra("videoURL");
        if (videoUrl != null) {
            type = MediaItem.MediaType.VIDEO;
            url = parseVideoUrl(videoUrl);
        }
        else if (intent.hasExtra("audioURL")) {
            type = MediaItem.MediaType.AUDIO;
            url = intent.getStringExtra("audioURL");
        }
        else {
            return null;
        }

        MediaItem mediaItem = new MediaItem();
        mediaItem.setType(type);
        mediaItem.setURL(url);
        mediaItem.setName(mediaTitle);
        mediaItem.setSubtitleFileUrl(captionsUrlString);
        return mediaItem;
    }

    private String parseVideoUrl(String videoUrl) {
        String url = videoUrl;
        if (videoUrl.startsWith("video")) {
            String protocol = "http://";
            if (videoUrl.startsWith("videos://")) {
                url = videoUrl.replace("videos://", "");
                protocol = "https://";
            }
            else {
                url = videoUrl.replace("video://", "");
            }
            // Parse times: "starttime[,endtime][:length]/path/to/video/stream"
            try {
                String params = url.substring(0, url.indexOf("/"));
                int secondsIndex = params.indexOf(":");
                if (secondsIndex > -1) {
                    _mediaLength = Long.parseLong(params.substring(secondsIndex + 1)) * 1000L;
                    params = params.substring(0, secondsIndex);
                }
                String[] times = params.split(",");
                if (times.length == 2) {
                    _startTime = Long.parseLong(times[0]) * 1000L;
                    _endTime = Long.parseLong(times[1]) * 1000L;
                }
                else {
                    _startTime = Long.parseLong(times[0]) * 1000L;
                }
                // Everything after the first slash is host and path. When there is no slash or a
                // time is not a number, the exception goes to the catch, which keeps the stripped
                // text whole behind the protocol; fields set before the failure keep their values.
                url = protocol + url.substring(url.indexOf("/") + 1);
            } catch (Exception e) {
                // For invalid url
                url = protocol + url;
            }
        }
        return url;
    }

    /**
     * Sets up the video layout, tap handling and system UI visibility handling.
     */
    private void layoutForVideo() {
        setContentView(R.layout.activity_media_player_video);
                
        // Tap to show/hide controls
        _gestureDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps before the first READY do nothing, so the panel stays hidden while loading.
                if (_playbackStarted) {
                    toggleControlPanelVisibility();
                }
                return true;
            }
        });
        _mediaPlayerPlaceholder = findViewById(R.id.media_player_placeholder);
        _mediaPlayerPlaceholder.getSettings().setJavaScriptEnabled(true);
        _surfaceFrame = findViewById(R.id.video_player_surface_frame);
        _surfaceView = findViewById(R.id.video_player_surface);
        // Keeps the screen on while the surface is shown.
        _surfaceView.setKeepScreenOn(true);
        _subtitleView = findViewById(R.id.video_player_subtitle_layout);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener((visibility) -> {
            // hideControlPanel hides the navigation bar; when the system brings it back, the flag
            // clears and the panel is shown again, auto-hiding after 5 s only if the player is set
            // to play.
            if ( (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                if (_service != null) {
                    showControlPanel((_service.getExoPlayerInstance() != null && _service.getExoPlayerInstance().getPlayWhenReady()) ? 5 : 0);
                }
            }
        });
    }
    /**
     * Sets the audio view to show a placeholder image for audio only playback.
     */
    private void layoutForAudio() {
        setContentView(R.layout.activity_media_player_audio);

        View vDescription = findViewById(R.id.audio_description_block);
        FSImageView vBackground = findViewById(R.id.player_background);

        _mediaPlayerPlaceholder = findViewById(R.id.media_player_placeholder);
        _mediaPlayerPlaceholder.getSettings().setJavaScriptEnabled(true);
        // Order of preference: placeholder page, then placeholder image, then a live-feed image or
        // the item's description.
        if (!TextUtils.isEmpty(_placeHolderUrl)) {
            vDescription.setVisibility(View.INVISIBLE);
            _mediaPlayerPlaceholder.setVisibility(View.VISIBLE);
            _mediaPlayerPlaceholder.loadUrl(_placeHolderUrl);
        }
        else if (!TextUtils.isEmpty(_placeHolderImageUrl)) {
            vDescription.setVisibility(View.INVISIBLE);
            vBackground.setImageURL(_placeHolderImageUrl);
        }
        else {
            _mediaPlayerPlaceholder.setVisibility(View.INVISIBLE);
            if (_liveFeed == true) {
                vDescription.setVisibility(View.INVISIBLE);
                vBackground.setImageResource(R.drawable.mp_live_audio_placeholder);
            }
            else {
                // The feedDescription extra wins over the item's own summary; with neither, four
                // line breaks are shown instead of empty text.
                String summary = getIntent().getStringExtra("feedDescription");
                if (TextUtils.isEmpty(summary)) {
                    summary = _mediaItem.getSummary();
                }
                // Show summary if it exists
                summary = TextUtils.isEmpty(summary) ? "\n\n\n\n" : summary;
                ((TextView) findViewById(R.id.audio_description)).setText(summary);
                ((TextView) findViewById(R.id.audio_description_title)).setText(_mediaItem.getName());
                // Reset background if the summary label is set to visible
                vBackground.setImageResource(R.drawable.mp_audio_on_demand_placeholder);
            }
        }
    }

    private boolean showVideoPlaceholder() {
        // Only video items with a placeholder page or image URL qualify; the page URL wins, and an
        // image URL is loaded into the same web view.
        if (_mediaItem.getType() == MediaItem.MediaType.VIDEO && (_placeHolderUrl != null || _placeHolderImageUrl != null)) {
            _mediaPlayerPlaceholder.setVisibility(View.VISIBLE);
            _mediaPlayerPlaceholder.loadUrl(_placeHolderUrl != null ? _placeHolderUrl : _placeHolderImageUrl);
            _loadingIndicator.setVisibility(View.GONE);
            // Hide video surface
            _surfaceFrame.setVisibility(View.GONE);
            // Hide control panel
            _controlPanel.setVisibility(View.GONE);
            return true; // Signal we showed a placeholder
        }
        return false;
    }

    private void startPlayback() {
        // Runs when the playlist worker finishes, when onResume finds the service bound, and after
        // an entry ends. An empty playlist, such as an M3U that failed to load with no preroll,
        // closes the activity.
        if (!_playbackStarted && _playlistPrepared) { // Wait for playlist to prepare.
            if (_playlist.size() > 0) {
                // Media URL exists
                preparePlayer();
            }
            else {
                // Media URL does not exist
                finish();
            }
        }
    }

    private void showCaptionsPicker() {
        final ArrayAdapter<String> idChooserArray =
                new ArrayAdapter<>(
                        this, android.R.layout.select_dialog_singlechoice);
        idChooserArray.add("off");
        // Row 0 is off; each track adds a row with its locale's display name, or Unknown when its
        // language is null, so rows line up with _availableCaptions shifted by one.
        for (String language : _availableCaptions) {
            Locale locale = Locale.forLanguageTag(language != null ? language : "und");
            idChooserArray.add(language != null ? locale.getDisplayName() : "Unknown");
        }
        AlertDialog idChooserDialog = new AlertDialog.Builder(this)
                .setTitle("Captions")
                .setNegativeButton(R.string.cancel, null)
                .setSingleChoiceItems(idChooserArray, _currentCaption, (dialog, item) -> {
                    if(item == 0) {
                        toggleCaptions(null);
                    }
                    else {
                        toggleCaptions(_availableCaptions.get(item - 1));
                    }
                    _currentCaption = item;
                    dialog.dismiss();
                }).create();
        idChooserDialog.show();
    }

    private void toggleCaptions(String language) {
        if (_service != null && _service.getExoTrackSelector() != null) {
            // Passing null disables the text track type and clears the preferred language; a
            // language enables text and asks the player to prefer tracks in it.
            TrackSelectionParameters trackSelectionParameters = Objects.requireNonNull(_service.getExoPlayerInstance()).getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, language == null)
                    .setPreferredTextLanguage(language)
                    .build();
            _service.getExoPlayerInstance().setTrackSelectionParameters(trackSelectionParameters);
        }
    }

    /**
     * Bind the player to the view and playback track.
     */
    private void preparePlayer() {
        // Nothing happens until the service is bound.
        if (_service == null) {
            return;
        }

        // Release current player object
        releasePlayer();
        // Create fresh player object
        _service.resetExoPlayer();
        // resetExoPlayer gives a new player, so captions and the picker selection start over;
        // findTextTracks refills them on the next READY.
        _availableCaptions = new ArrayList<>();
        _currentCaption = 0;

        // The activity registers itself on each new player; without this no state, error or cue
        // events would reach this screen.
        if (_service.getExoPlayerInstance() != null) {
            // Add listener
            _service.getExoPlayerInstance().addListener(this);
            // Start playback
            _service.getExoPlayerInstance().setPlayWhenReady(true);
            // Setup debug listeners
            setupDebugListeners();
            // Bind the player to the view.
            if (_surfaceView != null) {
                // Audio has no surface view, so only video is bound to a surface.
                _service.getExoPlayerInstance().setVideoSurfaceView(_surfaceView);
            }
        }

        // Get current track
        MediaPlaylistEntry current = _playlist.get(_playlistIndex);

        // Get Uri of stream
        Uri mediaUri = Uri.parse(current.url);
        _logger.info("Preparing player for " + _mediaItem.getName());
        _logger.info("Media Url: " + mediaUri);

        // Prepare the player with the source.
        MediaSource mediaSource = buildMediaSource(mediaUri);
        // A sidecar subtitle file is always read as WebVTT in English, marked default, and merged
        // with the main source as an extra text track; onMediaPlaybackStarted then turns text off
        // until the user picks a language.
        if(!TextUtils.isEmpty(current.subtitleUrl)){
            Uri subtitleUri = Uri.parse(current.subtitleUrl);
            _logger.info("Subtitle Url: " + subtitleUri);
            SingleSampleMediaSource textSource = new SingleSampleMediaSource.Factory(buildDataSourceFactory(false))
                    .createMediaSource(new com.google.android.exoplayer2.MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .setLanguage("en")
                            .build(), C.TIME_UNSET);
            // Cue Text Source
            mediaSource = new MergingMediaSource(mediaSource, textSource);
        }

        // The player is prepared before the seek; a preroll always starts at 0, and a start of 0
        // needs no seek.
        _service.getExoPlayerInstance().setMediaSource(mediaSource);
        _service.getExoPlayerInstance().prepare();
        _service.getExoPlayerInstance().setPlayWhenReady(true);
        if (!current.isPreroll && _startTime > 0) {
            _service.getExoPlayerInstance().seekTo(_startTime);
        }
    }

    private void setupDebugListeners() {
        if (_service == null || _service.getExoPlayerInstance() == null) {
            return;
        }

        // Attached to each new player; it only logs decoder, format, underrun, frame-drop and size
        // events at debug level.
        _service.getExoPlayerInstance().addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onEvents(Player player, Events events) { }

            @Override
            public void onAudioEnabled(@NonNull EventTime eventTime, @NonNull DecoderCounters decoderCounters) {
                _logger.debug("Decoder enabled, type: AUDIO");
            }

            @Override
            public void onVideoEnabled(@NonNull EventTime eventTime, @NonNull DecoderCounters decoderCounters) {
                _logger.debug("Decoder enabled, type: VIDEO");
            }

            @Override
            public void onAudioDisabled(@NonNull EventTime eventTime, @NonNull DecoderCounters decoderCounters) {
                _logger.debug("Decoder disabled, type: AUDIO");
            }

            @Override
            public void onVideoDisabled(@NonNull EventTime eventTime, @NonNull DecoderCounters decoderCounters) {
                _logger.debug("Decoder disabled, type: VIDEO");
            }

            @Override
            public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                _logger.debug("Decoder initialized: " + decoderName + ", type: AUDIO");
            }

            @Override
            public void onVideoDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                _logger.debug("Decoder initialized: " + decoderName + ", type: VIDEO");
            }

            @Override
            public void onAudioInputFormatChanged(@NonNull EventTime eventTime, @Nullable Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
                _logger.debug("Input format changed: " + format + ", type: AUDIO");
            }

            @Override
            public void onVideoInputFormatChanged(@NonNull EventTime eventTime, @Nullable Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
                _logger.debug("Input format changed: " + format + ", type: VIDEO");
            }

            @Override
            public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
                _logger.debug("Audio sink under run.  buffer size: " + bufferSize + ", buffer size ms" + bufferSizeMs + "ms, elapsed ms since last feed " + elapsedSinceLastFeedMs + "ms");
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                _logger.debug("Video frame drop count: " + droppedFrames + ", elapsed time: " + elapsedMs + "ms");
            }

            @Override
            public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
                _logger.debug("Video size changed: " + videoSize.width + " x " + videoSize.height);
            }
        });
    }

    /**
     * Does not touch the ExoPlayer itself, which is replaced by resetExoPlayer and released
     * through the service in onDestroy. Clearing _playbackStarted makes the next READY run
     * onMediaPlaybackStarted, and both handler loops stop until the panel is shown again.
     */
    private void releasePlayer() {
        _playbackStarted = false;
        _handler.removeMessages(UPDATE_CONTROL_PANEL);
        _handler.removeMessages(HIDE_CONTROL_PANEL);
    }

    /**
     * Every text track group is read, in the order the player lists its groups.
     */
    private void findTextTracks(){
        // Reads the player's current track groups, so it needs a READY source, which is where
        // onMediaPlaybackStarted calls it; every track of every text group is added, including a
        // merged sidecar file.
        for (Tracks.Group group : Objects.requireNonNull(_service.getExoPlayerInstance()).getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            /* Found a text track */
            for (int i = 0; i < group.length; i++) {
                _availableCaptions.add(group.getTrackFormat(i).language);
            }
        }
    }

    private void onMediaPlaybackStarted() {
        _playbackStarted = true;
        findTextTracks();
        // Text is switched off by default even when tracks exist, which matches the picker's
        // starting row 0.
        if(_availableCaptions.size() > 0) {
            _subtitlesButton.setVisibility(View.VISIBLE);
            // Turn off by default
            toggleCaptions(null);
        }
        else {
            _subtitlesButton.setVisibility(View.GONE);
        }

        // Update control panel
        updateControlPanel();
    }

    private void onMediaPlaying() {
        _playButton.setImageResource(R.drawable.ic_media_pause);
        // While playing, a video panel auto-hides after 5 s and an audio panel stays up.
        if (_mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            // Reset auto-hide after 5 seconds
            showControlPanel(5);
        }
        else {
            // Keep visible
            showControlPanel(0);
        }

        // Analytics timing skips prerolls, here and in onMediaPaused.
        if (!_playlist.get(_playlistIndex).isPreroll) {
            // Only start analytics timer when entry isn't a preroll
            startAnalyticsTimer();
        }
    }

    private void onMediaPaused() {
        _playButton.setImageResource(R.drawable.ic_media_play);
        showControlPanel(0); // Keep visible
        if (!_playlist.get(_playlistIndex).isPreroll) {
            // Only stop analytics timer when entry isn't a preroll
            stopAnalyticsTimer();
        }
    }

    private void onMediaFinished() {
        _playbackStarted = false;
        // A finished preroll raises its own event; the analytics timer only ever ran for
        // non-preroll entries.
        if (_playlist.get(_playlistIndex).isPreroll) {
            sendPrerollFinishedEvent();
        }
        else {
            // Only stop timer if entry wasn't a preroll
            stopAnalyticsTimer();
        }

        // Check to see if we have any other playlist items
        if (_playlistIndex < _playlist.size() - 1) {
            // Advance playlist index and prepare player again
            _playlistIndex++;
            // _playbackStarted was cleared above, so startPlayback prepares the next entry; with a
            // preroll and one stream, index 0 finishing moves to 1, and index 1 finishing closes
            // the activity.
            startPlayback();
        }
        else {
            // Exit
            finish();
        }
    }

    /**
     * With exitOnDismiss false the error is only logged; with true a non-cancelable dialog is
     * shown whose OK button finishes the activity.
     */
    private void onMediaError(Exception error, boolean exitOnDismiss) {
        if (error != null) {
            _logger.error("Playback error.", error);
        }
        else {
            _logger.error("Playback error: (UNKNOWN).");
        }

        if (exitOnDismiss) {
            // Display a playback error message then finish activity.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.playback_error)
                    .setMessage(R.string.video_playback_error_message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
        }
    }

    private MediaSource buildMediaSource(Uri uri) {
        // DASH and SmoothStreaming get a bandwidth-tracking factory for their chunks while their
        // manifests load without one; any type not listed throws IllegalStateException.
        int type = inferContentType(uri);
        switch (type) {
            case C.CONTENT_TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(buildDataSourceFactory(true)),
                        buildDataSourceFactory(false))
                        .createMediaSource(new com.google.android.exoplayer2.MediaItem.Builder().setUri(uri).build());
            case C.CONTENT_TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(buildDataSourceFactory(true)),
                        buildDataSourceFactory(false))
                        .createMediaSource(new com.google.android.exoplayer2.MediaItem.Builder().setUri(uri).build());
            case C.CONTENT_TYPE_HLS:
                return new HlsMediaSource.Factory(buildDataSourceFactory(false))
                        .createMediaSource(new com.google.android.exoplayer2.MediaItem.Builder().setUri(uri).build());
            case C.CONTENT_TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(
                        buildDataSourceFactory(false), new DefaultExtractorsFactory())
                        .createMediaSource(new com.google.android.exoplayer2.MediaItem.Builder().setUri(uri).build());
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private DataSource.Factory buildDataSourceFactory(boolean tracker) {
        // A bandwidth meter is attached only when tracker is true, which buildMediaSource asks for
        // only on chunk factories.
        DefaultBandwidthMeter bandwidthMeter = tracker ? new DefaultBandwidthMeter.Builder(this).build() : null;
        // Connect and read timeouts are 8 s each, and redirects between http and https are
        // followed. DefaultDataSource uses this HTTP factory for network URIs and handles file,
        // asset and content URIs itself.
        HttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(this, "AudioBible"))
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true)
                .setTransferListener(bandwidthMeter);
        return new DefaultDataSource.Factory(this, factory);
    }

    private int inferContentType(Uri uri) {
        int type = Util.inferContentType(uri);
        // A URI the library cannot classify but whose lowercase text contains m3u, e.g.
        // .../list.m3u, is treated as HLS.
        if(type == C.CONTENT_TYPE_OTHER && uri.toString().toLowerCase().contains("m3u")) {
            // Treat m3u urls as HLS
            return C.CONTENT_TYPE_HLS;
        }
        return type;
    }

    // Playback Controls

    private void toggleControlPanelVisibility() {
        // Showing needs a bound service to decide on auto-hide; hiding does not.
        if (_controlPanel.getVisibility() == View.VISIBLE) {
            hideControlPanel(); // Toggle to hide
        }
        else {
            if (_service != null) {
                // Toggle to show
                showControlPanel((_service.getExoPlayerInstance() != null && _service.getExoPlayerInstance().getPlayWhenReady()) ? 5 : 0);
            }
        }
    }

    /**
     * hideAfter is in seconds: 5 posts HIDE_CONTROL_PANEL after 5000 ms, and 0 keeps the panel up.
     * Any pending hide is cancelled first, so the newest call decides.
     */
    private void showControlPanel(int hideAfter) {
        // Show the system chrome
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Display the control panel view.
        _controlPanel.setVisibility(View.VISIBLE);

        // Stop auto-hide messaging.
        _handler.removeMessages(HIDE_CONTROL_PANEL);

        // Update the control panel.
        updateControlPanel();

        if (hideAfter > 0) {
            // Auto hide after specified seconds.
            _handler.sendEmptyMessageDelayed(HIDE_CONTROL_PANEL, hideAfter * 1000L);
        }
    }

    /**
     * Works as a loop: it cancels any pending refresh and, unless the activity is finishing or no
     * player exists, posts the next one 250 ms later, so at most one refresh is queued. The early
     * return on finishing or no player ends the loop.
     */
    private void updateControlPanel() {
        _handler.removeMessages(UPDATE_CONTROL_PANEL);

        if (isFinishing() || _service == null || _service.getExoPlayerInstance() == null) {
            return;
        }

        // Get playback info
        boolean liveFeed = _service.getExoPlayerInstance().isCurrentMediaItemDynamic();
        long duration = _service.getExoPlayerInstance().getDuration();

        // While dragging only the current-time label follows the thumb; this early return also
        // skips the re-post, which onStopTrackingTouch restores through showControlPanel.
        if (_userSeeking) {
            // User is moving the thumb
            _currentTimeTextView.setText(TimeUtils.millisToDurationString(_seekBar.getProgress(), true));
            return;
        }

        // Live streams and unknown durations disable the seek bar and leave the time labels as
        // they are.
        if (!liveFeed && duration != C.TIME_UNSET) {
            long position = _service.getExoPlayerInstance().getCurrentPosition();

            // Update timers
            _currentTimeTextView.setText(TimeUtils.millisToDurationString(position, true));
            _totalTimeTextView.setText(TimeUtils.millisToDurationString(duration, true));

            // Seek bar
            _seekBar.setEnabled(true);
            // Duration and position are milliseconds cast to int, so seek bar values map one to
            // one onto seekTo.
            _seekBar.setMax((int) duration);
            _seekBar.setProgress((int) position);

            // With start 30000 and end 90000, the first refresh at or after 90000 ms closes the
            // activity, so playback stops within about one 250 ms tick of the end time.
            if (_endTime > 0 && _endTime > _startTime && position >= _endTime) {
                // Playback exceeds end time
                finish();
            }
        }
        else {
            _seekBar.setEnabled(false);
        }

        // Remove any cached calls to update controls
        // and send a fresh call.
        _handler.sendEmptyMessageDelayed(UPDATE_CONTROL_PANEL, 250);
    }

    private void hideControlPanel() {
        // Hide the system chrome
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Hide the control panel
        _controlPanel.setVisibility(View.GONE);

        // Remove all messages so we can start fresh
        _handler.removeMessages(HIDE_CONTROL_PANEL);
    }

    /**
     * Called on every service connection; only the first one that finds no list and no running
     * worker starts the fetch.
     */
    private void preparePlaylist() {
        // Keep to prevent pre-rolls from running multiple times
        if (_playlistPrepared) {
            preparePlayer();
        }
        else if (!_playlistIsPreparing) {
            _playlistIsPreparing = true;

            // Network work, the redirect lookups and the M3U download, runs off the main thread;
            // only the finished list is handed back through runOnUiThread.
            new Thread(() -> {
                ArrayList<MediaPlaylistEntry> normalizedUrls = new ArrayList<>();

                // Add the pre-roll in advance of the actual player
                if (_mediaItem.getPrerollURL() != null) {
                    MediaPlaylistEntry preroll = new MediaPlaylistEntry();
                    preroll.url = _mediaItem.getPrerollURL();
                    preroll.isPreroll = true;
                    normalizedUrls.add(preroll);
                }

                // getRealURL returns the input when nothing redirects or a lookup fails.
                String url = getRealURL(_mediaUrl);

                if (!_mediaUrl.equals(url)) {
                    _logger.info("Media url: " + _mediaUrl + " exchanged for " + url);
                }
                else {
                    _logger.info("Media url: " + url);
                }

                if (url != null) {
                    // Only URLs ending in .m3u are downloaded and split: blank lines and lines
                    // starting with # are skipped, and each other trimmed line becomes an entry
                    // without subtitles. On a read error no stream entry is added.
                    if (url.toLowerCase().endsWith(".m3u")) {
                        try {
                            URL _playlistUrl = new URL(url);
                            String m3uContents;
                            try (InputStream inputStream = _playlistUrl.openStream()) {
                                m3uContents = FileUtils.read(inputStream);
                            }

                            String[] m3uLines = m3uContents.split("\n");
                            for (String line : m3uLines) {
                                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                                    continue;
                                }
                                MediaPlaylistEntry entry = new MediaPlaylistEntry();
                                entry.url = line.trim();
                                normalizedUrls.add(entry);
                            }
                        } catch (IOException e) {
                            _logger.error("Error parsing M3U (" + url + ")", e);
                        }
                    } else {
                        // Any other URL, including .m3u8, becomes a single entry carrying the
                        // item's subtitle file.
                        MediaPlaylistEntry entry = new MediaPlaylistEntry();
                        entry.url = url;
                        entry.subtitleUrl = _mediaItem.getSubtitleFileUrl();
                        normalizedUrls.add(entry);
                    }
                }

                runOnUiThread(() -> {
                    // The three fields are set together on the main thread before startPlayback
                    // reads them.
                    _playlist = normalizedUrls;
                    _playlistIsPreparing = false;
                    _playlistPrepared = true;
                    // And if the service is started, start playback
                    startPlayback();
                });
            }).start();
        }
    }

    /**
     * Follows 301 and 302 answers by hand, with automatic redirects off, and returns the last URL
     * reached. Each hop uses 15 s timeouts; any other status ends the loop, and an exception ends
     * it with the URL reached so far.
     */
    private static String getRealURL(String url) {
        boolean redirect;

        try {
            do {
                URL _url = new URL(url);
                HttpURLConnection con = (HttpURLConnection) _url.openConnection();
                try {
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(15000);
                    con.setInstanceFollowRedirects(false);
                    con.setRequestProperty("User-Agent", "Mozilla/5.0...");
                    int status = con.getResponseCode();
                    redirect = (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM);
                    if (redirect) {
                        String newURLString = con.getHeaderField("Location");
                        // The Location header is resolved against the current URL as sent.
                        URL base = new URL(url);
                        // A relative Location, e.g. /media/a.mp3, is resolved against the current
                        // URL.
                        URL next = new URL(base, newURLString);
                        url = next.toExternalForm();
                    }
                } finally {
                    // The connection is closed after every hop, redirect or not.
                    con.disconnect();
                }
            } while (redirect);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    // Player.Listener methods

    @Override public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) { }
    @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }
    @Override public void onRepeatModeChanged(int repeatMode) { }
    @Override public void onRenderedFirstFrame() { }
    @Override public void onSurfaceSizeChanged(int width, int height) { }

    // Helper class

    private static class MediaPlaylistEntry {
        /**
         * Stream to play: the preroll URL, one M3U line, or the redirect-resolved media URL.
         */
        public String url;
        /**
         * Set only for a single non-M3U entry; preparePlayer merges it as a WebVTT text track.
         */
        public String subtitleUrl;
        /**
         * A preroll is never sought to the start time, cannot be seeked by the user, does not run
         * the analytics timer, saves no position and sends a preroll-finished event when it ends.
         */
        public boolean isPreroll;
    }
}
