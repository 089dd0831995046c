/*
 * Base for media player screens. It defines the intent extra keys they share and sends analytics
 * events for the MediaItem a subclass stores in _mediaItem. It holds a partial wake lock while
 * resumed and a wifi lock from the first resume until destruction. The protected sendStartEvent
 * and timer methods track playback: each tracked minute adds one to _playingTime and sends a
 * playing event. onDestroy reports the total in a finished event if a start was sent.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.NetworkUtils;

public class BaseMediaActivity extends BaseActivity {

    public static final String CAPTIONS_FILE_URL = "captionsFileURL";
    public static final String FEED_DESCRIPTION = "feedDescription";
    public static final String PLACE_HOLDER_IMAGE_URL = "placeHolderImageURL";
    public static final String PLACE_HOLDER_URL = "placeHolderURL";
    public static final String AUDIO_URL = "audioURL";
    public static final String MEDIA_ITEM = "mediaItem";
    public static final String START_TIME = "startTime";
    public static final String START_TIME_KEY = "startTimeKey";
    public static final String END_TIME = "endTime";
    public static final String VIDEO_URL = "videoURL";
    public static final String MEDIA_TITLE = "mediaTitle";
    public static final String MEDIA_LENGTH_SECONDS = "mediaLengthSeconds";
    public static final String RENTAL_ID = "rentalId";
    public static final String LIVE_FEED = "liveFeed";
    private Handler _playingTimeHandler;
    private Runnable _analyticsRunnable;
    private boolean _bStartEventSent;
    private boolean _trackTime;
    /**
     * Minutes of tracked playback, counted once per timer tick while _trackTime is true.
     */
    protected long _playingTime;
    protected MediaItem _mediaItem;
    private WifiManager.WifiLock _wifiLock = null;
    private PowerManager.WakeLock _wakeLock = null;
    protected String _mediaUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _bStartEventSent = false;
        _trackTime = false;
        _playingTimeHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Acquired without a timeout and released in onPause, so it is held only while resumed;
        // the null check prevents a second acquire.
        if (_wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ab:MediaPlayerActivityWakeLock");
            _wakeLock.acquire();
        }

        if (_wifiLock == null) {
            // Taken once and kept across pauses until onDestroy releases it.
            _wifiLock = NetworkUtils.getWifiLock(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_wakeLock != null) {
            _wakeLock.release();
            _wakeLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The finished event carries _playingTime as its value, e.g. 5 after five tracked minutes,
        // and falls back to the URL as label when the item has no name; _mediaItem must be set
        // whenever a start was sent.
        if (_bStartEventSent) {
            AnalyticsTracker.Tracker().sendEventWithCategory(
                    "media player", "finished", (_mediaItem.getName() != null?_mediaItem.getName():_mediaItem.getURL()),
                    _playingTime);
        }
        // Removing the callback stops the self-reposting runnable from running after destruction.
        if (_playingTimeHandler != null && _analyticsRunnable != null) {
            _playingTimeHandler.removeCallbacks(_analyticsRunnable);
        }

        stopAnalyticsTimer();

        NetworkUtils.releaseWifiLock(_wifiLock);
        _wifiLock = null;
    }

    protected void sendPrerollStartEvent() {
        AnalyticsTracker.Tracker().sendEventWithCategory(
                "media player", "preroll_start", _mediaItem.getPrerollURL(), 0);
    }

    protected void sendPrerollFinishedEvent() {
        AnalyticsTracker.Tracker().sendEventWithCategory(
                "media player", "preroll_finished", _mediaItem.getPrerollURL(), 0);
    }

    protected void sendStartEvent() {
        // The flag stops repeat calls from sending more start events and also gates the finished
        // event in onDestroy.
        if(!_bStartEventSent) {
            _bStartEventSent = true;
            AnalyticsTracker.Tracker().sendEventWithCategory(
                    "media player", "start",
                    (_mediaItem.getName() != null?_mediaItem.getName():_mediaItem.getURL()), 0);
        }
    }

    protected void startAnalyticsTimer() {
        _trackTime = true;
        // The runnable is created and posted only once; later calls just set _trackTime, so stop
        // and start pause and resume counting without adding a second timer.
        if (_analyticsRunnable == null) {
            // Send a playing event every 60 seconds
            final int gapSize = 1000 * 60;

            _analyticsRunnable = new Runnable() {
                @Override
                public void run() {
                    // Reposts itself first, so it keeps ticking every minute even while _trackTime
                    // is false; only the counting and sending are skipped.
                    _playingTimeHandler.postDelayed(this, gapSize);
                    if (_trackTime) {
                        _playingTime++;
                        AnalyticsTracker.Tracker().sendEventWithCategory(
                                "media player", "playing", (_mediaItem.getName() != null?_mediaItem.getName():_mediaItem.getURL()), 1);
                    }
                }
            };
            _playingTimeHandler.postDelayed(_analyticsRunnable, gapSize);
        }
    }

    protected void stopAnalyticsTimer() {
        // Leaves the runnable scheduled; only onDestroy removes it.
        _trackTime = false;
    }

}
