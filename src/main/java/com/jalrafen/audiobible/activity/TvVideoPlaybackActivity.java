/*
 * Plays one media item's video on a TV with ExoPlayer, drawing it on a SurfaceView under a
 * Leanback controls overlay. onCreate reads the item and an optional rental id from the intent and
 * sets up the views. onResume calls loadMedia, which builds a player, builds the media source on a
 * worker thread (merged with a WebVTT subtitle source when one exists), then prepares it on the UI
 * thread. The first READY state runs onMediaPlaybackStarted, which sets _playbackStarted, collects
 * caption languages, builds the control row and starts the timers; most later handlers check that
 * flag first. Keys, lifecycle and audio focus changes all go through playPause, which keeps the
 * player, the play/pause icon and a 100 ms position timer in step.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.leanback.app.PlaybackSupportFragment;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.RowPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Locale;

/** Plays a video on a TV device. */
public class TvVideoPlaybackActivity extends TvMediaPlaybackActivity implements Player.Listener {
    /**
     * Intent extra key for the parcelable MediaItem; prepareViews dereferences the item, so the
     * activity needs this extra.
     */
    public static final String MEDIA_ITEM = "mediaItem";
    /**
     * Intent extra key for a rental id; a non-empty value makes the first READY state report the
     * rental start through LoginManager.
     */
    public static final String RENTAL_ID = "rentalId";
    /**
     * Step for fast forward and rewind: 10 * 1000 = 10000 ms, so each press moves 10 seconds.
     */
    private static final int SEEK_AMOUNT = 10 * 1000; // milliseconds
    /**
     * _sourceRetries is tested with a post-increment, so counts 0, 1 and 2 pass: a 404/410 is
     * retried three times and the fourth in a row is shown as an error.
     */
    private static final int MAX_SOURCE_RETRIES = 3;
    /**
     * Language codes of the text tracks, filled by findTextTracks; row i of the captions dialog is
     * entry i-1 here, because row 0 is "off".
     */
    private ArrayList<String> _availableCaptions;
    private SurfaceView _surfaceView;
    private PlaybackSupportFragment _playbackOverlayFragment;
    private ProgressBar _loadingIndicator;
    private PlaybackControlsRow _playbackControlsRow;
    private SubtitleView _subtitleView;
    private ExoPlayer _player;
    private MediaItem _mediaItem;
    private String _rentalId;
    /**
     * True while the rental start still has to be reported; the failure callback sets it back so a
     * later READY state tries again.
     */
    private boolean _updateRentalStart;

    // Playback control row
    private ArrayObjectAdapter _primaryActionsAdapter;
    private PlaybackControlsRow.PlayPauseAction _playPauseAction;
    private PlaybackControlsRow.FastForwardAction _fastForwardAction;
    private PlaybackControlsRow.RewindAction _rewindAction;
    private PlaybackControlsRow.ClosedCaptioningAction _closedCaptionButton;
    private ImageView _placeholderImageView;
    /**
     * Set on the first READY state of a player and cleared by releasePlayer, stop, end of media or
     * reaching the end time; guards keys, seeking and focus handling.
     */
    private boolean _playbackStarted;
    /**
     * Retries of a source that answered 404 or 410 since the player was last ready.
     */
    private int _sourceRetries;
    /**
     * Records that a loss of audio focus paused playback, so onAudioFocusGained resumes it.
     */
    private boolean _shouldResumeAudio;
    /**
     * Records that onPause paused playback, so onResume resumes it.
     */
    private boolean _shouldResumeOnActivityResume;
    /**
     * While set, playPause returns at once, so neither keys nor onResume can start playback
     * without audio focus.
     */
    private boolean _audioFocusLost;
    /**
     * Checked row in the captions dialog, 0 meaning "off"; reset to 0 whenever a new player is
     * built.
     */
    private int _currentCaption;

    /**
     * Runs the 100 ms position timer; removeCallbacksAndMessages(null) on it stops that timer.
     */
    private Handler _timeHandler;
    /**
     * Holds only the live-stream timeout that finishes the activity; stop() clears it.
     */
    private final Handler _timeoutHandler = new Handler();

    /** {@inheritDoc}. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w(getClass().toString(), "*******  onCreate");

        setContentView(R.layout.activity_tv_video_playback);

        _mediaItem = getIntent().getParcelableExtra(MEDIA_ITEM);
        _rentalId = getIntent().getStringExtra(RENTAL_ID);
        // Rental reporting is armed only for a non-null, non-empty id.
        _updateRentalStart = (_rentalId != null && _rentalId.length() > 0);
        _timeHandler = new Handler();


        setGAScreenName("TV Video Player");

        if (_mediaItem != null) {
            // The analytics title falls back to the URL when the name is null or empty.
            _analyticsTitle = (_mediaItem.getName() != null && !_mediaItem.getName().isEmpty())
                    ? _mediaItem.getName() : _mediaItem.getURL();
        }

        // prepareViews needs _mediaItem from above; the player itself is built later, in onResume.
        prepareViews();
    }

    /** {@inheritDoc}. */
    @Override
    protected void onResume() {
        super.onResume();

        Log.w(getClass().toString(), "*******  onResume");

        // The first resume builds the player; later resumes only undo a pause that onPause made.
        if (_player == null) {
            loadMedia();
        } else if (_shouldResumeOnActivityResume) {
            _shouldResumeOnActivityResume = false;
            playPause();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.w(getClass().toString(), "*******  onPause");

        if (_playbackStarted) {
            // Only a playing stream is paused here, so media already paused by the user stays
            // paused on return.
            if (_player.getPlayWhenReady()) {
                // Pause while in the background and resume when the activity returns.
                playPause();

                _shouldResumeOnActivityResume = true;
            }

            // Saves the position for the next visit, or -1 for live or unseekable media and media
            // that has ended; for example, a position of 83456 ms is saved as 83456.
            saveStartTime((!canSeek() || _player.getPlaybackState() == Player.STATE_ENDED) ? -1 : (int)_player.getCurrentPosition());
        } else {
            // Before the first READY state, the player being prepared is stopped instead.
            _player.stop();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.w(getClass().toString(), "*******  onStop");

        // Only a finishing activity stops and releases the player; a stop for going to the
        // background keeps it, so onResume can continue.
        if (isFinishing() && _player != null) {
            stop();
            releasePlayer();
        }
    }

    @Override
    protected long getCurrentPosition() {
        if (_player != null) {
            return _player.getCurrentPosition();
        }

        // Without a player the position is reported as 0.
        return 0;
    }

    @Override
    protected void onAudioFocusGained() {
        super.onAudioFocusGained();

        Log.w(getClass().toString(), "*******  onAudioFocusGained");

        // Cleared before playPause, because playPause does nothing while this flag is set.
        _audioFocusLost = false;

        if (_shouldResumeAudio) {
            playPause();
        }

        _shouldResumeAudio = false;
    }

    @Override
    public void onAudioFocusLost() {
        super.onAudioFocusLost();

        Log.w(getClass().toString(), "*******  onAudioFocusLost");

        // The flag is set only after playPause, since setting it first would make playPause skip
        // the pause.
        if (_playbackStarted && _player.getPlayWhenReady()) {
            playPause();
            _shouldResumeAudio = true;
        }

        _audioFocusLost = true;
    }

    /** {@inheritDoc}. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.w(getClass().toString(), "*******  onKeyDown: " + keyCode + " " + event);

        // PLAY while playing and PAUSE while paused are not toggle keys and go to super; fast
        // forward and rewind keys are consumed even when canSeek is false.
        if (isPlaybackToggleKey(keyCode)) {
            playPause();
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            fastForward();
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            rewind();
        } else {
            return super.onKeyDown(keyCode, event);
        }

        // Consume the handled media keys.
        return true;
    }

    /** {@inheritDoc}. */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.w(getClass().toString(), "*******  onKeyUp: " + keyCode + " " + event.toString());

        // Consume the release of the media keys handled in onKeyDown.
        if (isPlaybackToggleKey(keyCode) || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPlaybackStateChanged(@Player.State int state) {
        String stateName;

        switch (state) {
            case Player.STATE_IDLE :
                stateName = "idle";
                break;
            case Player.STATE_BUFFERING :
                stateName = "buffering";
                // The spinner shows while buffering; READY, onMediaPlaybackStarted or
                // showVideoPlaceholder hides it again.
                _loadingIndicator.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY :
                stateName = "ready";
                _loadingIndicator.setVisibility(View.GONE);
                // Resetting here makes the retry limit count consecutive 404/410 failures since
                // the last READY state.
                _sourceRetries = 0;
                // Only the first READY state of a player runs setup and starts playback; READY
                // after seeks or rebuffering skips it.
                if (!_playbackStarted) {
                    onMediaPlaybackStarted();
                    _player.setPlayWhenReady(true);   // Start playing
                }

                if (_updateRentalStart) {
                    _updateRentalStart = false;

                    // On success the rental is reported once per activity; the failure callback
                    // re-arms the flag.
                    LoginManager.manager().rentalStarted(_rentalId, new ManagerHelper.CallbackUIWithResult<Long>() {
                        @Override
                        public void onSuccess(Long result) {
                            // Do nothing
                        }

                        @Override
                        public void onError(final int nErrorCode, final String error) {
                            _updateRentalStart = true;
                        }
                    });
                }

                break;
            case Player.STATE_ENDED :
                stateName = "ended";
                // Natural end saves position 0 and closes the player.
                onMediaFinished();
                break;
            default:
                stateName = "unknown";
                break;
        }

        Log.i(getClass().toString(), "Player onStateChanged: " + stateName);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Keeps the analytics timer, the play/pause icon and the position timer in step with every
        // playWhenReady change, including those made in this class.
        if (playWhenReady) {
            onMediaPlaying();
        } else {
            onMediaPaused();
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        Log.e(getClass().toString(),"Media error: " + error.getErrorCodeName() + " : " + error.getMessage());

        // Before playback starts, a placeholder that is not GONE means the item has one, so the
        // error is taken as a stream not yet broadcasting and the image is shown with no error
        // dialog.
        if (!_playbackStarted && showVideoPlaceholder()) {
            onMediaError(error, false);
            Log.w(getClass().toString(), "Assuming stream not broadcasting.");
        } else if (_playbackStarted && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            onMediaError(error, false);
            Log.w(getClass().toString(), "Attempting to resume playback");
            preparePlayer(true);
        } else {
            if (error instanceof ExoPlaybackException) {
                ExoPlaybackException exoError = (ExoPlaybackException)error;
                // HTTP 404 or 410 from the source re-prepares the same player and returns before
                // any error message, a few times before the error is shown.
                if (exoError.type == ExoPlaybackException.TYPE_SOURCE &&
                        exoError.getSourceException() instanceof HttpDataSource.InvalidResponseCodeException &&
                        (((HttpDataSource.InvalidResponseCodeException)exoError.getSourceException()).responseCode == 404 ||
                         ((HttpDataSource.InvalidResponseCodeException)exoError.getSourceException()).responseCode == 410) &&
                        _sourceRetries++ < MAX_SOURCE_RETRIES) {
                    Log.w(getClass().toString(), "Attempting to retry playback");
                    // prepare() on the player after the error prepares its current media source
                    // again.
                    _player.prepare();
                    return;
                }
            }

            // Every other error shows the playback error message, whose action finishes the
            // activity.
            onMediaError(error, true);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        // Do nothing
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Do nothing
    }

    @Override
    public void onCues(@NonNull CueGroup cueGroup) {
        // The player draws only to the SurfaceView, so subtitle cues are passed to the
        // SubtitleView here.
        _subtitleView.setCues(cueGroup.cues);
    }

    private boolean isPlaybackToggleKey(final int key) {
        Log.w(getClass().toString(), "*******  isPlaybackToggleKey: " + key);

        // Always false before playback starts, so media keys while loading go to super; PLAY
        // counts only when paused, PAUSE only when playing, PLAY_PAUSE always.
        return (_playbackStarted && ((key == KeyEvent.KEYCODE_MEDIA_PLAY && !_player.getPlayWhenReady()) ||
                (key == KeyEvent.KEYCODE_MEDIA_PAUSE && _player.getPlayWhenReady()) ||
                key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    private void prepareViews() {
        // Load views
        _loadingIndicator = findViewById(R.id.tv_video_playback_loading_indicator);
        _placeholderImageView = findViewById(R.id.tv_video_playback_placeholder_image_view);

        // With a placeholder URL the image is loaded center-cropped at 1920x1080 and kept
        // INVISIBLE; that non-GONE state is what showVideoPlaceholder and onPlayerError test
        // later.
        if (!TextUtils.isEmpty(_mediaItem.getVideoPlaceholderImageURL())) {
            Glide.with(this)
                    .load(_mediaItem.getVideoPlaceholderImageURL())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .into(new CustomTarget<Drawable>(1920, 1080) {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            _placeholderImageView.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            _placeholderImageView.setImageDrawable(placeholder);
                        }
                    });

            _placeholderImageView.setVisibility(View.INVISIBLE);
        } else {
            // GONE marks an item without a placeholder, which turns off the not-yet-broadcasting
            // branch of onPlayerError.
            _placeholderImageView.setVisibility(View.GONE);
        }

        _surfaceView = findViewById(R.id.tv_video_playback_surface_view);
        _subtitleView = findViewById(R.id.tv_video_playback_subtitle_layout);

        // Load controls fragment
        _playbackOverlayFragment = (PlaybackSupportFragment) getSupportFragmentManager().findFragmentById(R.id.tv_video_playback_controls_fragment);
        if (_playbackOverlayFragment != null) {
            _playbackOverlayFragment.setBackgroundType(PlaybackSupportFragment.BG_LIGHT);
            // Controls stay on screen while loading; onMediaPlaybackStarted turns auto-hide on.
            _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(false);
        }
    }

    private void loadMedia() {
        preparePlayer();
    }

    private void preparePlayer() {
        preparePlayer(false);
    }

    private void preparePlayer(boolean shouldRethrow) {
        // A new player is built unless one exists and shouldRethrow is true; then only a new media
        // source is built for the existing player.
        if (_player == null || !shouldRethrow) {
            releasePlayer();

            loadStartTime();

            RenderersFactory renderersFactory = new DefaultRenderersFactory(this);

            _availableCaptions = new ArrayList<>();
            _currentCaption = 0;

            // Instantiate player
            _player = new ExoPlayer.Builder(this, renderersFactory).build();
            _player.addListener(this);

            // The player stays paused until the first READY state, where onPlaybackStateChanged
            // starts it.
            _player.setPlayWhenReady(false);

            if (_surfaceView != null) {
                _player.setVideoSurfaceView(_surfaceView);
            }
        }

        // Build the media source on a background thread
        new Thread(() -> {
            // Parsing the URL and building the source run on a worker thread; the result reaches
            // the player on the UI thread.
            final MediaSource finalMediaSource = buildMediaSource(parseUrl(_mediaItem.getURL()));
            MediaSource mediaSource = finalMediaSource;

            // Add subtitle file, if available
            if (!TextUtils.isEmpty(_mediaItem.getSubtitleFileUrl())) {
                Uri subtitlesUri = Uri.parse(_mediaItem.getSubtitleFileUrl());
                SingleSampleMediaSource subtitleMediaSource =
                        new SingleSampleMediaSource.Factory(buildDataSourceFactory(false))
                                .createMediaSource(
                                        new com.google.android.exoplayer2.MediaItem.SubtitleConfiguration.Builder(subtitlesUri)
                                                .setMimeType(MimeTypes.TEXT_VTT)
                                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                                .setLanguage("en")
                                                .build(),
                                        C.TIME_UNSET);

                // Merging plays the WebVTT sidecar in step with the video, its text track flagged
                // default and tagged "en".
                mediaSource = new MergingMediaSource(finalMediaSource, subtitleMediaSource);
            }

            final MediaSource enclosedMediaSource = mediaSource;

            runOnUiThread(() -> {
                // The player may have been released while the source was built; the source is then
                // dropped.
                if (_player == null) {
                    return;
                }
                // The start position is applied again in onMediaPlaybackStarted once the player is
                // READY.
                _player.seekTo(_startTime);
                _player.setMediaSource(enclosedMediaSource);
                _player.prepare();      // Prepare for playback
            });
        }).start();
    }

    private void releasePlayer() {
        if (_player != null) {
            _player.release();
            _player = null;
        }

        // Clearing the flag makes the first READY state of the next player run setup again.
        _playbackStarted = false;
    }

    private void onMediaPlaybackStarted() {
        _playbackStarted = true;

        _loadingIndicator.setVisibility(View.GONE); // Hide loading indicator
        _placeholderImageView.setVisibility(View.GONE); // Hide placeholder.

        // Applies the saved start position once the player first reaches READY. Without one, a
        // live stream stays at its live edge.
        if (_startTime > 0) {
            seekTo(_startTime);
        }

        // Find text track
        findTextTracks();

        // Timeout listener (live streams only)
        registerTimeoutListener();

        // Create controls
        addPlaybackControls();

        if (canSeek()) {
            // Only seekable media gets a total duration in the controls row.
            _playbackControlsRow.setDuration((int)(_player.getDuration()));
        }

        _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(true);   // Auto-hide controls

        sendStartEvent();
    }

    private void onMediaPlaying() {
        startAnalyticsTimer();

        // Reached through onPlayWhenReadyChanged, which fires after addPlaybackControls has
        // created this action.
        _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);

        startPlaybackTimer();
    }

    private void onMediaPaused() {
        _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);

        // Removes every pending runnable on this handler, which ends the position timer loop.
        _timeHandler.removeCallbacksAndMessages(null);   // Stop playback time timer.

        stopAnalyticsTimer();
    }

    private void onMediaFinished() {
        _playbackStarted = false;

        // Position 0 means the next visit starts from the beginning, unlike the -1 saved by
        // onPause for ended media.
        saveStartTime(0);

        finish();   // Close player
    }

    private void onMediaError(final Exception e, final boolean shouldFinish) {
        // With shouldFinish false nothing is shown; the caller only logs and recovers.
        if (shouldFinish) {
            showErrorMsg(getString(R.string.playback_error), view -> finish());
        }
    }

    private void startPlaybackTimer() {
        // Live or unknown-length media gets no position timer.
        if (canSeek()) {
            _timeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long newPosition = _player.getCurrentPosition();

                    _playbackControlsRow.setCurrentPosition((int)newPosition);

                    // Repeat
                    _timeHandler.postDelayed(this, 100);

                    if (_endTime > 0 && _endTime > _startTime && newPosition >= _endTime) {
                        // End playback at end time
                        _playbackStarted = false;
                        saveStartTime(0);

                        finish();
                    }
                }
            }, 100);
        }
    }

    private boolean showVideoPlaceholder() {
        // Returns true only when the item has a placeholder image, which then replaces the
        // spinner.
        if (_placeholderImageView.getVisibility() != View.GONE) {
            _loadingIndicator.setVisibility(View.INVISIBLE);
            _placeholderImageView.setVisibility(View.VISIBLE);
            return true;
        }

        return false;
    }

    // Turns video:// and videos:// URLs into http(s) URLs, reading the start/end times and media length they carry.
    private Uri parseUrl(String inpUrl) {
        Uri u = null;

        if (inpUrl.startsWith("video")) {
            String tail;
            String full = inpUrl;
            if (inpUrl.startsWith("videos://")) {
                tail = inpUrl.replace("videos://", "");
                full = "https://";
            } else {
                tail = inpUrl.replace("video://", "");
                full = "http://";
            }

            String start = tail.substring(0, tail.indexOf("/"));
            int delimIdx = start.indexOf(":");
            if (delimIdx > -1) {
                _mediaLength = Long.parseLong(start.substring(delimIdx + 1)) * 1000;
                start = start.substring(0, delimIdx);
            }

            String[] segments = start.split(",");
            if (segments.length == 2) {
                _startTime = Long.parseLong(segments[0]) * 1000;
                _endTime = Long.parseLong(segments[1]) * 1000;
            } else {
                // A single number sets only the start time and leaves the end time as it was.
                _startTime = Long.parseLong(segments[0]) * 1000;
            }

            String rest = tail.substring(tail.indexOf("/") + 1);
            u = Uri.parse(full + rest);
        } else {
            // Other URLs go through getRealURL unchanged by this method.
            u = Uri.parse(getRealURL(inpUrl));
        }

        return u;
    }

    private void playPause() {
        // Nothing changes while audio focus is lost, so the player, icon and timer stay as they
        // are.
        if (_audioFocusLost) {
            return;
        }

        if (!_player.getPlayWhenReady()) {
            // Start playback
            _player.setPlayWhenReady(true);
            _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PAUSE);
            // Controls auto-hide while playing and stay on screen while paused.
            _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(true);       // Auto-hide controls
            startPlaybackTimer();
        } else {
            // Pause playback
            _player.setPlayWhenReady(false);
            _playPauseAction.setIndex(PlaybackControlsRow.PlayPauseAction.PLAY);
            _playbackOverlayFragment.setControlsOverlayAutoHideEnabled(false);      // Remain visible
            _timeHandler.removeCallbacksAndMessages(null);   // Stop playback time timer.
        }

        // Update controls
        int controlIndex = _primaryActionsAdapter.indexOf(_playPauseAction);
        // Refreshes just the play/pause slot of the adapter, so the button redraws with its new
        // icon.
        _primaryActionsAdapter.notifyArrayItemRangeChanged(controlIndex, 1);
    }

    private void stop() {
        // Pauses and clears both timers; onStop calls this before releasePlayer.
        _player.setPlayWhenReady(false);
        _timeHandler.removeCallbacksAndMessages(null);   // Stop playback time timer.

        _timeoutHandler.removeCallbacksAndMessages(null);   // Stop timeout timer.

        _playbackStarted = false;
    }

    private void fastForward() {
        if (canSeek()) {
            // Example: at 125000 ms fast forward seeks to 135000 and rewind to 115000.
            seekTo((int)_player.getCurrentPosition() + SEEK_AMOUNT);
        }
    }

    private void rewind() {
        if (canSeek()) {
            seekTo((int)_player.getCurrentPosition() - SEEK_AMOUNT);
        }
    }

    private void seekTo(final long value) {
        _player.seekTo(value);
    }

    private boolean canSeek() {
        // Seeking needs started playback, non-live media and a positive duration; C.TIME_UNSET is
        // negative, so an unknown duration counts as unseekable.
        return (_playbackStarted && !_player.isCurrentMediaItemLive() && _player.getDuration() > 0);
    }

    private void findTextTracks() {
        Tracks tracks = _player.getCurrentTracks();

        for (Tracks.Group trackGroup : tracks.getGroups()) {
            // Only text track groups are read; tracks with no language are skipped, and a language
            // listed by two tracks appears twice.
            if (trackGroup.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }

            for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                String language = trackGroup.getTrackFormat(trackIndex).language;
                if (language != null) {
                    _availableCaptions.add(language);
                }
            }

            // The languages of every text track group are collected.
        }
    }

    private void addPlaybackControls() {
        // Load controller
        ControlButtonPresenterSelector selector = new ControlButtonPresenterSelector();

        PlaybackControlsRowPresenter rowPresenter =
                new PlaybackControlsRowPresenter(new AbstractDetailsDescriptionPresenter() {
                    @Override protected void onBindDescription(ViewHolder vh, Object item) {
                        vh.getTitle().setText((String) item);
                    }
                }) {
                    @Override
                    protected void onRowViewAttachedToWindow(RowPresenter.ViewHolder vh) {
                        super.onRowViewAttachedToWindow(vh);

                        // Hide the current time when the stream can't be seeked
                        if (!canSeek()) {
                            // Live or unknown-length streams show no current time.
                            findViewById(R.id.current_time).setVisibility(View.INVISIBLE);
                        }
                    }
                };

        // Actions are matched by id; the null checks cover rewind, fast forward and captions,
        // which exist only for seekable media or when captions were found.
        rowPresenter.setOnActionClickedListener(action -> {
            if (action.getId() == _playPauseAction.getId()) {
                playPause();
            } else if (_fastForwardAction != null && action.getId() == _fastForwardAction.getId()) {
                fastForward();
            } else if (_rewindAction != null && action.getId() == _rewindAction.getId()) {
                rewind();
            } else if (_closedCaptionButton != null && action.getId() == _closedCaptionButton.getId()) {
                showCaptionsPicker();
            }
        });

        ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(rowPresenter);

        _playbackControlsRow = new PlaybackControlsRow(_mediaItem.getName());
        _playbackControlsRow.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tv_video_playback_thumbnail_placeholder));

        _primaryActionsAdapter = new ArrayObjectAdapter(selector);
        // Gives the order rewind, play/pause, fast forward, with the outer two only for seekable
        // media.
        if (canSeek()) {
            _rewindAction = new PlaybackControlsRow.RewindAction(this);
            _primaryActionsAdapter.add(_rewindAction);
        }
        _playPauseAction = new PlaybackControlsRow.PlayPauseAction(this);
        _primaryActionsAdapter.add(_playPauseAction);
        if (canSeek()) {
            _fastForwardAction = new PlaybackControlsRow.FastForwardAction(this);
            _primaryActionsAdapter.add(_fastForwardAction);
        }

        // Closed captions
        if (_availableCaptions.size() > 0) {
            _closedCaptionButton = new PlaybackControlsRow.ClosedCaptioningAction(this);
            // The button starts OFF, and toggleCaptions(null) below turns off the player's text
            // tracks to match it.
            _closedCaptionButton.setIndex(PlaybackControlsRow.ClosedCaptioningAction.OFF);
            _primaryActionsAdapter.add(_closedCaptionButton);

            toggleCaptions(null);   // Captions start off.
        }

        _playbackControlsRow.setPrimaryActionsAdapter(_primaryActionsAdapter);

        // The secondary row is set but left empty.
        ArrayObjectAdapter secondaryActionsAdapter = new ArrayObjectAdapter(selector);
        _playbackControlsRow.setSecondaryActionsAdapter(secondaryActionsAdapter);

        mRowsAdapter.add(_playbackControlsRow);
        _playbackOverlayFragment.setAdapter(mRowsAdapter);
    }

    private void showCaptionsPicker() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);

        adapter.add("off");

        for (String langCode : _availableCaptions) {
            // Each code is shown by its Locale display name; row 0 stays "off".
            adapter.add(Locale.forLanguageTag(langCode).getDisplayName());
        }

        new AlertDialog.Builder(this)
                .setTitle("Captions")
                .setNegativeButton(R.string.cancel, null)
                .setSingleChoiceItems(adapter, _currentCaption, (DialogInterface.OnClickListener) (dialog, which) -> {
                    if (which == 0) {
                        toggleCaptions(null);
                    } else {
                        toggleCaptions(_availableCaptions.get(which - 1));
                    }

                    _currentCaption = which;
                    dialog.dismiss();
                })
                .show();
    }

    private void toggleCaptions(String captureCode) {
        // A null code turns off text tracks and clears the preferred language; a code turns them
        // on and prefers that language.
        TrackSelectionParameters parameters = _player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, (captureCode == null))
                .setPreferredTextLanguage(captureCode)
                .build();

        _player.setTrackSelectionParameters(parameters);
    }

    private void showPlaybackError() {
        // Same message as onMediaError with shouldFinish true; its action finishes the activity.
        showErrorMsg(getString(R.string.playback_error), v -> finish());
    }

    private void registerTimeoutListener() {
        // Runs only for live or unknown-length media.
        if (_player.getDuration() <= 0) {
            // The timeout is in minutes, 2 by default; 0 or less turns it off.
            int streamingTimeout = AppSettings.getInt("liveStreamTimeout", 2);
            if (streamingTimeout > 0) {
                final TvVideoPlaybackActivity activity = this;

                // Example: 2 minutes gives 2 * 60L * 1000L = 120000 ms; the long factors keep
                // large settings from overflowing int arithmetic.
                _timeoutHandler.postDelayed(() -> activity.finish(), streamingTimeout * 60L * 1000L);
            }
        }
    }
}
