/*
 * Plays one MediaItem with ExoPlayer and relies on helpers inherited from TvMediaPlaybackActivity,
 * such as loadStartTime, saveStartTime and the analytics timer. onCreate checks the item and fills
 * the fixed views. preparePlayer then builds the media source on a worker thread and hands it to
 * the player on the UI thread. Player callbacks drive the screen: the first READY seeks to
 * _startTime and starts playback unless audio focus is lost. Changes in isPlaying flip the button
 * and start or stop a 500 ms progress loop, and ENDED saves 0 and closes. _playbackStarted blocks
 * play/pause, seeking and saving the position until that first READY.
 */
package com.jalrafen.audiobible.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.util.TimeUtils;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;

/**
 * Plays an audio stream or file on a TV device (extras "mediaItem" and "startTimeKey"): artwork,
 * title, summary, progress and a play/pause button, with the remote's media keys. The position is
 * saved on pause and the screen closes when the audio ends.
 */
public class TvAudioPlaybackActivity extends TvMediaPlaybackActivity implements Player.Listener {
    public static final String MEDIA_ITEM = "mediaItem";
    /**
     * Each fast-forward or rewind key press moves 10,000 ms.
     */
    private static final int SEEK_AMOUNT = 10 * 1000; // milliseconds

    private MediaItem _mediaItem;
    private ExoPlayer _player;
    /**
     * Set on the first STATE_READY and never cleared.
     */
    private boolean _playbackStarted;
    /**
     * True only when a focus loss paused audio that was set to play, so regaining focus resumes
     * only that case.
     */
    private boolean _shouldResumeAudio;
    /**
     * While true, playPause is ignored and the first READY prepares without playing.
     */
    private boolean _audioFocusLost;

    private ProgressBar _loadingIndicator;
    private ProgressBar _progressBar;
    private TextView _timeTextView;
    private ImageButton _playButton;

    private final Handler _timeHandler = new Handler();
    /**
     * Reposts itself every 500 ms; it runs only while onIsPlayingChanged last reported playing,
     * and onDestroy removes it.
     */
    private final Runnable _timeUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            _timeHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _mediaItem = getIntent().getParcelableExtra(MEDIA_ITEM);
        // Finishing here returns before setContentView, so the views and _player stay null;
        // onDestroy copes, since it checks _player.
        if (_mediaItem == null || TextUtils.isEmpty(_mediaItem.getURL())) {
            finish();
            return;
        }

        setContentView(R.layout.activity_tv_audio_playback);
        setGAScreenName("TV Audio Player");
        // Falls back to the URL when the item has no name.
        _analyticsTitle = !TextUtils.isEmpty(_mediaItem.getName()) ? _mediaItem.getName() : _mediaItem.getURL();

        ImageView imageView = findViewById(R.id.tv_audio_playback_image_view);
        if (!TextUtils.isEmpty(_mediaItem.getImageURL())) {
            Glide.with(this).load(_mediaItem.getImageURL()).placeholder(R.drawable.mp_audio_on_demand_placeholder).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.mp_audio_on_demand_placeholder);
        }
        ((TextView) findViewById(R.id.tv_audio_playback_title_text_view)).setText(_mediaItem.getName());
        ((TextView) findViewById(R.id.tv_audio_playback_summary_text_view)).setText(_mediaItem.getSummary());

        _loadingIndicator = findViewById(R.id.tv_audio_playback_loading_indicator);
        _progressBar = findViewById(R.id.tv_audio_playback_progress_bar);
        _timeTextView = findViewById(R.id.tv_audio_playback_time_text_view);
        _playButton = findViewById(R.id.tv_audio_playback_play_button);
        _playButton.setOnClickListener(v -> playPause());
        // Starts with focus on the play button.
        _playButton.requestFocus();

        preparePlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving before the first READY saves nothing, so the previously saved position is kept.
        if (_player != null && _playbackStarted) {
            // Live streams and finished audio start from the beginning next time.
            saveStartTime(canSeek() && _player.getPlaybackState() != Player.STATE_ENDED ? _player.getCurrentPosition() : 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the progress loop so it does not outlive the screen.
        _timeHandler.removeCallbacksAndMessages(null);
        if (_player != null) {
            _player.release();
            // Nulling lets the pending UI-thread task in preparePlayer see the player is gone and
            // skip it.
            _player = null;
        }
    }

    @Override
    protected long getCurrentPosition() {
        return _player != null ? _player.getCurrentPosition() : 0;
    }

    @Override
    protected void onAudioFocusGained() {
        super.onAudioFocusGained();

        _audioFocusLost = false;
        // A pause the user made before the loss stays paused, because _shouldResumeAudio was not
        // set then.
        if (_shouldResumeAudio && _player != null) {
            _player.setPlayWhenReady(true);
        }
        _shouldResumeAudio = false;
    }

    @Override
    protected void onAudioFocusLost() {
        super.onAudioFocusLost();

        // Checks the intent to play rather than actual playback, so audio that was buffering also
        // resumes later.
        if (_player != null && _player.getPlayWhenReady()) {
            _player.setPlayWhenReady(false);
            _shouldResumeAudio = true;
        }
        _audioFocusLost = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                playPause();
                return true;
            // PLAY and PAUSE toggle only when that changes the state, so repeated presses do
            // nothing; all five media keys are consumed even when ignored.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (_player != null && !_player.getPlayWhenReady()) {
                    playPause();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (_player != null && _player.getPlayWhenReady()) {
                    playPause();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                // seekBy does nothing for live streams or an unknown duration.
                seekBy(SEEK_AMOUNT);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seekBy(-SEEK_AMOUNT);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        switch (state) {
            case Player.STATE_BUFFERING:
                _loadingIndicator.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_READY:
                _loadingIndicator.setVisibility(View.GONE);
                // The first READY starts playback from the saved position.
                if (!_playbackStarted) {
                    _playbackStarted = true;
                    // A saved time of zero, or a stream that cannot seek, starts from the
                    // beginning.
                    if (_startTime > 0 && canSeek()) {
                        _player.seekTo(_startTime);
                    }
                    // If focus was lost before this point, playback stays paused.
                    // _shouldResumeAudio is still false, so regaining focus will not start it; the
                    // user must press play.
                    _player.setPlayWhenReady(!_audioFocusLost);
                    sendStartEvent();
                }
                updateProgress();
                break;
            case Player.STATE_ENDED:
                // onPause, which follows finish, also saves 0 because the state is ENDED.
                saveStartTime(0);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        _playButton.setImageResource(isPlaying ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
        // Removing first keeps repeated playing reports from running two loops at once.
        _timeHandler.removeCallbacks(_timeUpdater);
        if (isPlaying) {
            startAnalyticsTimer();
            _timeHandler.post(_timeUpdater);
        } else {
            stopAnalyticsTimer();
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        Log.e(getClass().toString(), "Media error: " + error.getErrorCodeName() + " : " + error.getMessage());
        _loadingIndicator.setVisibility(View.GONE);
        // Closing the error dialog closes the screen.
        showErrorMsg(getString(R.string.playback_error), v -> finish());
    }

    private void preparePlayer() {
        loadStartTime();

        _player = new ExoPlayer.Builder(this).build();
        _player.addListener(this);
        // Keeps preparation from playing until the first READY decides about seeking and focus.
        _player.setPlayWhenReady(false);

        // Redirects are resolved off the main thread before the source is built.
        final String url = _mediaItem.getURL();
        new Thread(() -> {
            final MediaSource mediaSource = buildMediaSource(Uri.parse(getRealURL(url)));
            runOnUiThread(() -> {
                // The player is null if the screen was destroyed while the worker thread ran.
                if (_player != null) {
                    _player.setMediaSource(mediaSource);
                    _player.prepare();
                }
            });
        }).start();
    }

    private void playPause() {
        if (_player == null || !_playbackStarted || _audioFocusLost) {
            return;
        }

        // Only flips the intent to play; onIsPlayingChanged then updates the button and the loop.
        _player.setPlayWhenReady(!_player.getPlayWhenReady());
    }

    private void seekBy(long amount) {
        if (canSeek()) {
            // Clamped at zero, so rewinding at 4,000 ms goes to 0 rather than -6,000; forward is
            // not clamped to the duration.
            _player.seekTo(Math.max(0, _player.getCurrentPosition() + amount));
            updateProgress();
        }
    }

    private boolean canSeek() {
        // ExoPlayer reports an unknown duration as a negative value, so duration > 0 also excludes
        // streams of unknown length.
        return _player != null && _playbackStarted && !_player.isCurrentMediaItemLive() && _player.getDuration() > 0;
    }

    private void updateProgress() {
        if (_player == null) {
            return;
        }

        if (canSeek()) {
            long duration = _player.getDuration();
            long position = _player.getCurrentPosition();
            _progressBar.setVisibility(View.VISIBLE);
            // The bar counts whole seconds: a duration of 185,400 ms gives max 185, and a position
            // of 61,900 ms gives progress 61.
            _progressBar.setMax((int) (duration / 1000));
            _progressBar.setProgress((int) (position / 1000));
            _timeTextView.setText(TimeUtils.millisToDurationString(position, true) + " / " + TimeUtils.millisToDurationString(duration, true));
        } else {
            // A live stream has no length to show.
            _progressBar.setVisibility(View.INVISIBLE);
            // Only the elapsed time is shown when there is no duration to compare with.
            _timeTextView.setText(TimeUtils.millisToDurationString(_player.getCurrentPosition(), true));
        }
    }
}
