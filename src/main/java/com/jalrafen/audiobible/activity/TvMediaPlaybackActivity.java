/*
 * Base activity for TV media players that manages audio focus, stream setup, saved resume
 * positions and playback analytics. On create it broadcasts a request to pause Bible audio. On
 * start it requests audio focus and sends the result to the onAudioFocusGained/onAudioFocusLost
 * hooks, which subclasses override to drive their player; on stop it gives focus back and calls
 * the lost hook. It builds ExoPlayer sources by inferring DASH, SmoothStreaming, HLS or
 * progressive from the URI. Resume positions go to UserSettings under a key that loadStartTime
 * derives from the intent, so saveStartTime does nothing until loadStartTime has found a key.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class TvMediaPlaybackActivity extends TvActivity implements AudioManager.OnAudioFocusChangeListener {
    public static final String START_TIME_KEY = "startTimeKey";

    /**
     * _playingTime counts timer ticks, one per tracked minute, and is sent as the value of the
     * finished event; _startTime and _endTime gate loadStartTime, which reads a stored position
     * only when both are zero or negative.
     */
    protected long _playingTime, _mediaLength, _startTime, _endTime;

    protected String _analyticsTitle, _startTimeKey;
    /**
     * _bStartEventSent makes the start event fire once and is required for the finished event;
     * _trackTime switches counting on and off without cancelling the timer.
     */
    private boolean _bStartEventSent = false, _trackTime = false;

    private Handler _playingTimeHandler;
    private Runnable _analyticsRunnable;

    public TvMediaPlaybackActivity() {
    }
    protected abstract long getCurrentPosition();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(this.getClass().toString(), "*******  onCreate");

        // The handler is created here because startAnalyticsTimer posts to it and onDestroy clears
        // it.
        stopBibleAudio();
        _playingTimeHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w(this.getClass().toString(), "*******   onStart");

        // Focus is requested on every start and given back in onStop, so each visible period holds
        // focus once.
        requestAudioFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(this.getClass().toString(), "*******   onResume");

        // The screen stays on only between onResume and onPause, where the flag is cleared again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void requestAudioFocus() {
        Log.w(this.getClass().toString(), "*******   requestAudioFocus");
        int result;

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // API 26 and up use an AudioFocusRequest, and older versions use the stream-based call;
        // both register this activity as the focus listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes aAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

            AudioFocusRequest request= new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(aAttrs)
                .setOnAudioFocusChangeListener(this)
                .build();

            result = audioManager.requestAudioFocus(request);
        } else {
            result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // The result is acted on at once: any result other than granted goes to the lost hook.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            onAudioFocusGained();
        } else {
            onAudioFocusLost();
        }
    }

    /**
     * Picks a factory from inferContentType. DASH and SmoothStreaming fetch chunks through a
     * bandwidth-metered factory and the manifest through an unmetered one; HLS and progressive use
     * the metered factory for everything. Any other type throws IllegalStateException.
     */
    protected MediaSource buildMediaSource(Uri uri) {
        @C.ContentType int type = inferContentType(uri);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(
                    new DefaultDashChunkSource.Factory(buildDataSourceFactory(true)),
                    buildDataSourceFactory(false))
                    .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                    new DefaultSsChunkSource.Factory(buildDataSourceFactory(true)),
                    buildDataSourceFactory(false))
                    .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(buildDataSourceFactory(true))
                    .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(
                    buildDataSourceFactory(true), new DefaultExtractorsFactory()).createMediaSource(
                    MediaItem.fromUri(uri));
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    protected DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // A new bandwidth meter is built on each call when asked for; otherwise the transfer
        // listener is null. HTTP uses 8-second timeouts and may redirect between http and https,
        // while DefaultDataSource serves non-HTTP URIs itself.
        DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? new DefaultBandwidthMeter.Builder(this).build() : null;
        return new DefaultDataSource.Factory(this,
            new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(this, "AudioBible"))
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true)
                .setTransferListener(bandwidthMeter));
    }

    protected @C.ContentType
    int inferContentType(Uri uri) {
        @C.ContentType int type = Util.inferContentType(uri);

        // Playlist URLs containing "m3u" may be detected as TYPE_OTHER; treat them as HLS
        if ((type == C.TYPE_OTHER) && uri.toString().toLowerCase().contains("m3u")) {
            type = C.TYPE_HLS;
        }

        return type;
    }

    // Follows 301/302 redirects manually and returns the last URL reached
    protected String getRealURL(String url) {
        StringBuffer urlBuffer = new StringBuffer(url);
        try {
            // Each pass opens a connection with automatic redirects off and reads the status. On
            // 301 or 302 the Location is resolved against the current URL, so relative targets
            // work, and the loop repeats; any other status ends it. It makes blocking network
            // calls, so Android rejects it on the main thread.
            while (true) {
                URL aURL = new URL(urlBuffer.toString());
                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0...");
                int nResponseCode = conn.getResponseCode();
                if (nResponseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    nResponseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String loc = conn.getHeaderField("Location");
                    conn.disconnect();
                    URL base = new URL(urlBuffer.toString());
                    URL next = new URL(base, loc);
                    urlBuffer.setLength(0);
                    urlBuffer.append(next.toExternalForm());
                    continue;
                }
                conn.disconnect();
                break;
            }
            return urlBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlBuffer.toString();
    }

    protected void loadStartTime() {
        // An extra of "abc" becomes the key "__MPMediaKey:abc__", and the stored value defaults to
        // 0. When the extra is missing or empty, no position is read, and saveStartTime does
        // nothing.
        if (_startTime <= 0 && _endTime <= 0) {
            _startTimeKey = getIntent().getStringExtra(START_TIME_KEY);
            if (!TextUtils.isEmpty(_startTimeKey)) {
                _startTimeKey = String.format("__MPMediaKey:%s__", _startTimeKey);
                _startTime = UserSettings.getLong(_startTimeKey, 0);
            }
        }
    }

    protected void saveStartTime(long startTime) {
        if (!TextUtils.isEmpty(_startTimeKey)) {
            UserSettings.setLong(_startTimeKey, startTime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(this.getClass().toString(), "*******  onPause");

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.w(this.getClass().toString(), "*******  onStop");

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The lost hook is called directly after abandoning focus, so subclasses stop playback
        // when the activity is no longer visible.
        audioManager.abandonAudioFocus(this);

        onAudioFocusLost();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(this.getClass().toString(), "*******  onDestroy");

        if (_bStartEventSent) {
            // Sent only if the start event went out; the value is the number of minutes counted.
            AnalyticsTracker.Tracker().sendEventWithCategory("media player", "finished", _analyticsTitle, _playingTime);
        }

        stopAnalyticsTimer();
        // Removes the repeating runnable; stopAnalyticsTimer alone only clears the flag.
        _playingTimeHandler.removeCallbacksAndMessages(null);
    }

    protected void startAnalyticsTimer() {
        _trackTime = true;
        // The runnable is created and posted only once, so repeat calls just turn counting back on
        // and never post a second chain. The first tick comes one minute after the first call.
        if (_analyticsRunnable == null) {
            _analyticsRunnable = new Runnable() {
                @Override
                public void run() {

                    // It reposts itself before checking the flag, so the chain keeps running while
                    // tracking is off and stops only when onDestroy clears the handler.
                    _playingTimeHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);

                    if (_trackTime) {
                        _playingTime++;
                        AnalyticsTracker.Tracker().sendEventWithCategory("media player", "playing", _analyticsTitle, 1L);
                    }
                }
            };
            _playingTimeHandler.postDelayed(_analyticsRunnable, DateUtils.MINUTE_IN_MILLIS);
        }
    }

    protected void stopAnalyticsTimer() {
        _trackTime = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.w(this.getClass().toString(), "*******  onAudioFocusChange: " + focusChange);

        // A transient gain counts as a gain, and all three kinds of loss, ducking included, count
        // as a full loss. Any other value is ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
            onAudioFocusGained();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            onAudioFocusLost();
        }
    }

    /**
     * Here the hooks only log; subclasses put player control in them.
     */
    protected void onAudioFocusLost() {
        Log.w(this.getClass().toString(), "*******  onAudioFocusLost");
    }

    protected void onAudioFocusGained() {
        Log.w(this.getClass().toString(), "*******  onAudioFocusGained");
    }

    /**
     * Preroll events always carry the value 0.
     */
    protected void sendPrerollStartEvent() {
        AnalyticsTracker.Tracker().sendEventWithCategory("media player", "preroll_start", _analyticsTitle, 0L);
    }

    protected void sendPrerollFinishedEvent() {
        AnalyticsTracker.Tracker().sendEventWithCategory("media player", "preroll_finished", _analyticsTitle, 0L);
    }

    protected void sendStartEvent() {
        if (!_bStartEventSent) {
            _bStartEventSent = true;
            AnalyticsTracker.Tracker().sendEventWithCategory("media player", "start", _analyticsTitle, 0L);
        }
    }

    private void stopBibleAudio() {
        // The action name must match the receiver that pauses Bible playback.
        Intent intent = new Intent("pauseBibleAudioRequestedEvent");
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
    }
}
