/*
 * Runs audio playback as a bound Android service: one MediaPlayer plays one loaded file at a time,
 * and a MediaSessionCompat plus a media-style notification expose it to the system, the lock
 * screen and hardware buttons. Callers bind, take the service from AudioServiceBinder, and call
 * load before play, pause, stop or unload. load prepares the player synchronously, and onPrepared
 * announces that the file is ready. Every state change and every forwarded button press goes out
 * as one local broadcast action, with a command extra naming the event plus the current track
 * metadata and position. Media keys from MediaButtonReceiver and from the session callback both go
 * through onHandleMediaKey, and a one-minute handler loop reports playing time to analytics.
 */
package com.jalrafen.audiobible.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.DeviceUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the player's prepared and completion callbacks and the MediaButtonReceiver listener,
 * so this one instance receives both player events and button presses and turns them into
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaButtonReceiver.MediaKeyPressedListener {
    /**
     * Command names travel in the ACTION_AUDIO_COMMAND extra of a broadcast whose action is
     * ACTION_AUDIO_NOTIFICATION. PLAY, PAUSE, STOPPING, NEXT, PREVIOUS, RW, FF and PLAY_TOGGLED
     * ask a listening screen to act. STOPPED, PAUSED, FINISHED, LOADED and PLAYING report what the
     * service has already done.
     */
    public final static String ACTION_AUDIO_PLAY = "audioPlay";
    public final static String ACTION_AUDIO_PAUSE = "audioPause";
    public final static String ACTION_AUDIO_STOPPING = "audioStopping";
    public final static String ACTION_AUDIO_NEXT = "audioNext";
    public final static String ACTION_AUDIO_PREVIOUS = "audioPrevious";
    public final static String ACTION_AUDIO_RW = "audioRW";
    public final static String ACTION_AUDIO_FF = "audioFF";
    public final static String ACTION_AUDIO_STOPPED = "audioStop";
    public final static String ACTION_AUDIO_PAUSED = "audioPaused";
    public final static String ACTION_AUDIO_FINISHED = "audioFinished";
    public final static String ACTION_AUDIO_LOADED = "audioLoaded";
    public final static String ACTION_AUDIO_PLAY_TOGGLED = "audioPlayToggled";
    public final static String ACTION_AUDIO_PLAYING = "audioPlaying";
    /**
     * Extra keys under which sendBroadcast attaches the current audio ID, tag, type, track and
     * position, and the command name.
     */
    public static final String ACTION_AUDIO_CURRENT_ID = "audioActionAudioID";
    public static final String ACTION_AUDIO_CURRENT_TAG = "audioCurrentTag";
    public static final String ACTION_AUDIO_CURRENT_TYPE = "audioActionAudioType";
    public static final String ACTION_AUDIO_CURRENT_TRACK = "audioActionAudioTrack";
    public static final String ACTION_AUDIO_LAST_POSITION = "audioActionAudioLastPosition";
    public static final String ACTION_AUDIO_COMMAND = "audioActionCommand";
    public static final String ACTION_AUDIO_NOTIFICATION = "audioNotification";
    /**
     * Shared by startForeground, updateControls and stopForeground, so each call replaces or
     * removes the same notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 20020508;
    /**
     * Both notification builders post to this channel, which createChannel creates on Android O
     * and later.
     */
    private static final String CHANNEL_ID = "media_playback_channel";

    private final Logger _logger = LoggerFactory.getLogger(AudioService.class);
    private MediaPlayer _mediaPlayer;

    private AudioTelephonyHelper _telephonyHelper;
    private AudioServiceBinder _binder;
    private boolean _resumePlayback;
    /**
     * Starts at normal speed and is kept here, so a rate chosen while paused can be applied when
     * play starts the player.
     */
    private AudioServicePlaybackRate _playbackRate = new AudioServicePlaybackRate(1.0f, "1x");

    private MediaSessionCompat _mediaSession;
    /**
     * Metadata of the loaded audio. Empty strings, not null, mean nothing is loaded; unload and a
     * failed load both set them back to empty.
     */
    private String _currentAudioType = "";
    private String _currentTrack = "";
    private String _currentAudioID = "";
    private String _currentAudioTag = "";
    private String _currentAudioFile = "";
    /**
     * When true, play, pause and stop keys act on the player directly; when false they are only
     * broadcast, so a listener decides what to do.
     */
    private boolean _autoHandleNotificationEvents;

    private String _analyticsCategory;
    private String _analyticsLabel;
    private Bundle _analyticsExtraParams;
    /**
     * Created by the first startAnalyticsTimer call and reposted every minute until onDestroy
     * removes it.
     */
    private Runnable _analyticsRunnable;
    private Handler _playingTimeHandler;
    /**
     * Gates the minute tick. stopAnalyticsTimer clears it without removing the runnable, so the
     * loop keeps running but counts nothing.
     */
    private boolean _trackTime = false;
    /**
     * Minutes counted while playing since the last startAnalyticsTimer.
     */
    protected long _playingTime;

    public String getCurrentTrack() {
        return this._currentTrack;
    }

    public boolean isResumePlayback() {
        return this._resumePlayback;
    }

    public void setResumePlayback(boolean value) {
        this._resumePlayback = value;
    }

    /**
     * Builds the player, the session and the binder once per service instance. The Handler is
     * created with no arguments, so the analytics runnable runs on the looper of the thread that
     * runs onCreate.
     */
    @Override
    public void onCreate() {
        this._binder = new AudioServiceBinder(this);
        this._mediaPlayer = new MediaPlayer();
        this._playingTimeHandler = new Handler();

        ComponentName eventReceiver = new ComponentName(this.getPackageName(), MediaButtonReceiver.class.getName());
        // Ties the session to MediaButtonReceiver by component name and by a broadcast
        // PendingIntent for ACTION_MEDIA_BUTTON, so hardware media buttons reach the app's
        // receiver. The immutable flag keeps holders of the PendingIntent from altering its
        // intent.
        _mediaSession = new MediaSessionCompat(this, "audioService", eventReceiver, PendingIntent.getBroadcast(this, 9876, new Intent(Intent.ACTION_MEDIA_BUTTON), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Transport controls and button events from the session are routed through
        // MediaSessionCallback into onHandleMediaKey.
        _mediaSession.setCallback(new MediaSessionCallback());

        PendingIntent sessionActivityPending;
        // Tapping the session in system UI opens the TV activity on television devices and the
        // main activity otherwise.
        if(DeviceUtils.isTv()) {
            sessionActivityPending = PendingIntent.getActivity(this, 0, new Intent(this, TvMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            sessionActivityPending = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        _mediaSession.setSessionActivity(sessionActivityPending);

        // Registers this instance statically on the receiver; onDestroy clears it so the receiver
        // stops calling a destroyed service.
        MediaButtonReceiver.setListener(this);

        this._telephonyHelper = new AudioTelephonyHelper(this);
        // Phone-state listening starts at creation; play registers it again and stop unregisters
        // it.
        this._telephonyHelper.registerPhoneStateListener();
    }

    /**
     * Creates the low-importance playback channel only when no channel with this ID exists yet.
     * Each notification build calls this, so it must be repeatable. It returns quietly when the
     * notification manager is unavailable.
     */
    private void createChannel() {
        NotificationManager manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;

        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Media playback",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Media playback controls");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * The minute runnable reads the analytics fields and play writes them, so all access goes
     * through synchronized accessors on this instance.
     */
    synchronized void setAnalyticsCategory(String category) {
        this._analyticsCategory = category;
    }

    synchronized String getAnalyticsCategory() {
        return this._analyticsCategory;
    }

    synchronized void setAnalyticsLabel(String label) {
        this._analyticsLabel = label;
    }

    synchronized void setAnalyticsExtra(Bundle extra) {
        this._analyticsExtraParams = extra;
    }

    synchronized String getAnalyticsLabel() {
        return this._analyticsLabel;
    }

    synchronized Bundle getAnalyticsExtra() {
        return this._analyticsExtraParams;
    }

    /**
     * Each call resets the counter to zero and turns counting on, but posts the runnable only the
     * first time; later calls reuse the loop already scheduled. Example: a play at 0:00 starts the
     * loop, and a tick at 1:00 during playback counts minute 1 and sends one event with value 1.
     */
    protected void startAnalyticsTimer() {
        this._trackTime = true;
        this._playingTime = 0;

        if (this._analyticsRunnable == null) {
            this._analyticsRunnable = new Runnable() {
                @Override
                public void run() {
                    // Reposting first keeps the one-minute loop alive whether or not this tick
                    // counts, so a pause only makes ticks skip.
                    AudioService.this._playingTimeHandler.postDelayed(this, 1000 * 60);

                    // A tick counts only when tracking is on and the player is actually playing.
                    // Each counted tick sends one playing event with the current category, label
                    // and extras.
                    if (_trackTime && isPlaying()) {
                        _playingTime++;
                        AnalyticsTracker.Tracker().sendEventWithCategory(getAnalyticsCategory(), "playing", getAnalyticsLabel(), 1L, getAnalyticsExtra());
                    }
                }
            };

            this._playingTimeHandler.postDelayed(this._analyticsRunnable, 1000 * 60);
        }
    }

    /**
     * Only clears the flag; the runnable stays posted and skips ticks until a later start turns
     * counting back on.
     */
    protected void stopAnalyticsTimer() {
        this._trackTime = false;
    }

    /**
     * Undoes the work of onCreate: unregisters both listeners, drops the foreground notification
     * and releases the player. It then removes the analytics runnable so the loop stops calling
     * into the released player.
     */
    @Override
    public void onDestroy() {
        this._telephonyHelper.unregisterPhoneStateListener();
        MediaButtonReceiver.setListener(null);
        this.stopForeground();
        this._mediaPlayer.release();
        if (_playingTimeHandler != null && _analyticsRunnable != null) {
            this._playingTimeHandler.removeCallbacks(this._analyticsRunnable);
        }

        this.stopAnalyticsTimer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this._binder;
    }

    /**
     * Releases the media session when clients unbind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        this._mediaSession.release();
        return super.onUnbind(intent);
    }

    /**
     * Fires for the prepare call in load, so listeners learn through ACTION_AUDIO_LOADED that the
     * file is ready to play.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.sendBroadcast(ACTION_AUDIO_LOADED);
    }

    /**
     * Reports the end of the track. The service neither advances nor stops here and leaves that to
     * listeners.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        this.sendBroadcast(ACTION_AUDIO_FINISHED);
    }

    /**
     * Every event uses the single ACTION_AUDIO_NOTIFICATION action, so receivers register once and
     * switch on the command extra. The attached type, track, ID, tag and position let them act
     * without binding. LocalBroadcastManager keeps delivery inside this app's process.
     */
    private void sendBroadcast(String broadcastAction) {
        Intent notificationIntent = new Intent(ACTION_AUDIO_NOTIFICATION);
        notificationIntent.putExtra(ACTION_AUDIO_CURRENT_TYPE, this._currentAudioType);
        notificationIntent.putExtra(ACTION_AUDIO_CURRENT_TRACK, this._currentTrack);
        notificationIntent.putExtra(ACTION_AUDIO_CURRENT_ID, this._currentAudioID);
        notificationIntent.putExtra(ACTION_AUDIO_CURRENT_TAG, this._currentAudioTag);
        notificationIntent.putExtra(ACTION_AUDIO_LAST_POSITION, this.getCurrentPosition());
        notificationIntent.putExtra(ACTION_AUDIO_COMMAND, broadcastAction);

        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(notificationIntent);
    }

    /**
     * Picks the notification variant from the showPlayerNotifications user setting: the one with
     * controls when the setting is true, the plain one otherwise.
     */
    private Notification getNotification() {
        Boolean showNotifications = UserSettings.getBoolean("showPlayerNotifications");
        if (showNotifications) {
            return getNotificationWithControls();
        } else {
            return getNotificationWithoutControls();
        }
    }

    /**
     * Builds the plain variant. It refreshes the session metadata and shows the track name, but
     * adds no actions, sets no playback state and hides the cancel button, so the session token is
     * its only link to controls.
     */
    private Notification getNotificationWithoutControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        // Display title and title both carry the track name, the album carries the app name, and
        // the duration comes from the player in milliseconds.
        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, this._currentTrack);
        metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, this._mediaPlayer.getDuration());
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, this.getString(R.string.app_name_full));
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, this._currentTrack);

        this._mediaSession.setMetadata(metadata.build());

        PendingIntent contentIntent;
        if(DeviceUtils.isTv()) {
            // Both variants use request code 11110 with the update flag, so they share one content
            // PendingIntent pointing at the TV or main activity.
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 11110, new Intent(getApplicationContext(), TvMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 11110, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Bitmap bitmap = FSMessageProvider.drawableToBitmap(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
        builder.setLargeIcon(bitmap)
            .setSmallIcon(R.drawable.ic_media_play)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentTitle(this.getString(R.string.app_name_full))
            .setContentText(this._currentTrack)
            .setContentIntent(contentIntent);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(_mediaSession.getSessionToken());
        mediaStyle.setShowCancelButton(false);

        builder.setStyle(mediaStyle);

        return builder.build();
    }

    /**
     * Builds the variant with previous, play-or-pause and next buttons and publishes a matching
     * playback state on the session. After each play or pause it has to be rebuilt through
     * updateControls so the middle button matches the player.
     */
    private Notification getNotificationWithControls() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        metadata.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, this._currentTrack);
        metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, this._mediaPlayer.getDuration());
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, this.getString(R.string.app_name_full));
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, this._currentTrack);

        this._mediaSession.setMetadata(metadata.build());

        PendingIntent contentIntent;
        if(DeviceUtils.isTv()) {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 11110, new Intent(getApplicationContext(), TvMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 11110, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // Declares to external controllers which transport actions the session supports.
        stateBuilder.setActions(PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        // Each button broadcasts a media key to MediaButtonReceiver, so a tap arrives in
        // onHandleMediaKey the same way a hardware key does.
        builder.addAction(R.drawable.ic_media_step_back, this.getString(R.string.previous_track), createPendingAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS, 100));
        // The middle action depends on the player state at build time: pause while playing, play
        // otherwise. The session state is set to match, with the position unknown and speed 1.
        if (this._mediaPlayer.isPlaying()) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_pause, this.getString(R.string.pause_track), createPendingAction(KeyEvent.KEYCODE_MEDIA_PAUSE, 130)));
            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        } else {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_media_play, this.getString(R.string.play_track), createPendingAction(KeyEvent.KEYCODE_MEDIA_PLAY, 140)));
            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
        }
        builder.addAction(R.drawable.ic_media_step_forward, this.getString(R.string.next_track), createPendingAction(KeyEvent.KEYCODE_MEDIA_NEXT, 120));

        Bitmap bitmap = FSMessageProvider.drawableToBitmap(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_launcher));

        builder.setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_media_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(this.getString(R.string.app_name_full))
                .setContentText(this._currentTrack)
                .setContentIntent(contentIntent);

        _mediaSession.setPlaybackState(stateBuilder.build());

        // Dismissing the notification sends a stop key event.
        builder.setDeleteIntent(createPendingAction(KeyEvent.KEYCODE_MEDIA_STOP, 150));

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(_mediaSession.getSessionToken());
        // The indices refer to actions in the order they were added (previous, play or pause,
        // next), so all three show in the compact view.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        mediaStyle.setShowCancelButton(true);
        // The cancel button sends a stop key, just as dismissing does, under its own request code.
        mediaStyle.setCancelButtonIntent(createPendingAction(KeyEvent.KEYCODE_MEDIA_STOP, 160));

        builder.setStyle(mediaStyle);

        return builder.build();
    }

    /**
     * Wraps a key-down event for keyCode in an ACTION_MEDIA_BUTTON intent addressed to
     * MediaButtonReceiver. Request codes must differ per key: these intents differ only in extras,
     * which PendingIntent matching ignores, so a shared code would let FLAG_UPDATE_CURRENT
     * overwrite one button's key with another's. Example: previous uses 100 and next uses 120, so
     * each keeps its own key.
     */
    private android.app.PendingIntent createPendingAction(int keyCode, int requestCode) {
        Intent intent = new Intent(AudioService.this, MediaButtonReceiver.class);
        intent.setAction(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return android.app.PendingIntent.getBroadcast(this, requestCode, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Stores the display name and reposts the notification so its text and the session metadata
     * show the new track.
     */
    public void updateTrack(String friendlyName) {
        this._currentTrack = friendlyName;
        this.updateControls();
    }

    /**
     * Leaves the foreground state and removes its notification, then also cancels the shared ID.
     * This clears a notification that updateControls posted while the service was not in the
     * foreground.
     */
    private void stopForeground() {
        this.stopForeground(true);
        NotificationManager notificationManager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Promotes the service to the foreground with a freshly built notification under the shared
     * ID.
     */
    private void startForeground() {
        this.startForeground(NOTIFICATION_ID, this.getNotification());
    }

    /**
     * Reposts the notification under the shared ID without changing the foreground state. Errors
     * from building or posting are logged and swallowed, so a pause or a track change never fails
     * because of the notification.
     */
    public void updateControls() {
        NotificationManager notificationManager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.notify(NOTIFICATION_ID, this.getNotification());
        } catch(Exception ex) {
            this._logger.error("Error updating player notification", ex);
        }
    }

    /**
     * Always stores the rate, but applies it to the player only while playing. play calls this
     * after starting the player, so a rate chosen while paused takes effect then.
     */
    public void setPlaybackRate(AudioServicePlaybackRate rate) {
        this._playbackRate = rate;

        if (this._mediaPlayer.isPlaying()) {
            this._mediaPlayer.setPlaybackParams(this._mediaPlayer.getPlaybackParams().setSpeed(this._playbackRate.getRate()));
        }
    }

    public AudioServicePlaybackRate getPlaybackRate() {
        return this._playbackRate;
    }

    /**
     * Resumes from the player's current position, which after pause or stop is where playback left
     * off.
     */
    public void play(String friendlyName, String analyticsCategory, String analyticsLabel, Bundle analyticsExtraParams) {
        this.play(this._mediaPlayer.getCurrentPosition(), friendlyName, analyticsCategory, analyticsLabel, analyticsExtraParams);
    }

    /**
     * Seeks and starts only when nothing is playing, so a call during playback refreshes the rate,
     * analytics, notification and session without jumping. The time is in milliseconds.
     * updateTrack and the session run before startForeground so the foreground notification shows
     * current metadata, and the PLAYING broadcast goes last.
     */
    public void play(int time, String friendlyName, String analyticsCategory, String analyticsLabel, Bundle analyticsExtraParams) {
        // Registered on every play, paired with the unregister in stop.
        this._telephonyHelper.registerPhoneStateListener();
        if (!this.isPlaying()) {
            this._mediaPlayer.seekTo(time);
            this._mediaPlayer.start();
        }

        this.setPlaybackRate(this._playbackRate);
        this.setAnalyticsCategory(analyticsCategory);
        this.setAnalyticsLabel(analyticsLabel);
        this.setAnalyticsExtra(analyticsExtraParams);

        this.updateTrack(friendlyName);

        try {
            this._mediaSession.setActive(true);
        }
        catch(Exception ex) {
            this._logger.error("Error setting media session active", ex);
        }
        // Restarts minute counting from zero for this play.
        this.startAnalyticsTimer();
        this.startForeground();
        this.sendBroadcast(ACTION_AUDIO_PLAYING);
    }

    /**
     * Same as setCurrentPosition: a seek in milliseconds on the player.
     */
    public void setTime(int time) {
        this._mediaPlayer.seekTo(time);
    }

    public int getTime() {
        return this._mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return this._mediaPlayer.isPlaying();
    }

    /**
     * Returns at once when nothing is playing, so a second call sends no second PAUSED broadcast.
     * When it does pause, it rebuilds the notification so the middle button becomes play. Passing
     * false for sendEvent pauses without notifying listeners.
     */
    public void pause(boolean sendEvent) {
        if (!this.isPlaying()) {
            return;
        }

        this._mediaPlayer.pause();
        this.updateControls();

        if (sendEvent) {
            this.sendBroadcast(ACTION_AUDIO_PAUSED);
        }
    }

    /**
     * Pauses rather than stopping the MediaPlayer, so the file stays prepared and play can resume
     * from the same position without calling load again. It then deactivates the session, drops
     * the foreground notification, broadcasts STOPPED and stops phone-state listening.
     */
    public void stop() {
        if (this.isPlaying()) {
            this._mediaPlayer.pause();
        }

         try {
             this._mediaSession.setActive(false);
         }catch(Exception ex) {
             this._logger.error("Error setting media session in-active", ex);
         }
        this.stopForeground();
        this.sendBroadcast(ACTION_AUDIO_STOPPED);
        this._telephonyHelper.unregisterPhoneStateListener();
    }

    public String getAudioType() {
        return this._currentAudioType;
    }

    public String getAudioID() {
        return this._currentAudioID;
    }

    public String getAudioTag() {
        return this._currentAudioTag;
    }

    public String getAudioFile() {
        return this._currentAudioFile;
    }

    public int getDuration() {
        return this._mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return this._mediaPlayer.getCurrentPosition();
    }

    public void setCurrentPosition(int position) {
        this._mediaPlayer.seekTo(position);
    }

    //region loadAudio procs
    public void load(String file, String audioType, String audioID, String audioTag, boolean autoHandleNotificationEvents) throws IOException {
        // Replaces the loaded audio and prepares it synchronously on the caller's thread. realFile
        // and mediaLength only feed log messages; in an error message mediaLength stays -1 when
        // the failure happens before the size is read.
        String realFile = file;
        long mediaLength = -1;
        FileInputStream fis = null;

        try {
            // Pauses the current audio with a PAUSED broadcast first. The ID fields start as empty
            // strings, so this check passes on each load unless a null ID was passed earlier, and
            // pause returns at once when nothing plays.
            if (this._currentAudioID != null) {
                this.pause(true);
            }

            this._currentAudioType = audioType;
            this._currentAudioID = audioID;
            this._currentAudioTag = audioTag;
            this._currentAudioFile = file;
            this._autoHandleNotificationEvents = autoHandleNotificationEvents;

            // reset returns the player to the idle state, which setDataSource requires whatever
            // state the previous track left it in.
            this._mediaPlayer.reset();

            // Paths under /android_asset/ are read from the app package through an asset
            // descriptor. The prefix is removed, so /android_asset/a.mp3 opens asset a.mp3, and
            // the player gets the descriptor's offset and length within the package file.
            if (file.startsWith("/android_asset/")) {
                realFile = file.replace("/android_asset/", "");
                AssetFileDescriptor afd = this.getAssets().openFd(realFile);
                try {
                    mediaLength = afd.getLength();
                    this._mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player holds its own reference to the descriptor, so the asset
                    // descriptor can be closed as soon as setDataSource returns.
                    afd.close();
                }
            } else {
                File mediaFile = new File(file);
                // Other paths open a stream and hand its descriptor to the player. The outer
                // finally closes the stream after prepare, whether loading succeeded or failed.
                fis = new FileInputStream(mediaFile);
                FileDescriptor fd = fis.getFD();
                this._mediaPlayer.setDataSource(fd);

                mediaLength = mediaFile.length();
            }

            // Marks the stream as media use with speech content, mapped to the music stream for
            // legacy volume handling.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();

            this._mediaPlayer.setAudioAttributes(audioAttributes);

            // The listeners are set before prepare so the prepared callback can fire for this
            // load. prepare blocks until the file is ready.
            this._mediaPlayer.setOnPreparedListener(this);
            this._mediaPlayer.setOnCompletionListener(this);
            this._mediaPlayer.prepare();

            this._logger.info("Loaded " + realFile + ".");
        } catch(Exception ex) {
            // On any failure the metadata is cleared back to empty strings, as unload does, so the
            // service does not report a file that failed to load. The exception is then rethrown
            // to the caller.
            _logger.error(String.format(Locale.US, "Unable to play %s (size = %d)", realFile, mediaLength), ex);

            this._currentAudioType = "";
            this._currentAudioID = "";
            this._currentAudioTag = "";
            this._currentAudioFile = "";
            this._autoHandleNotificationEvents = false;

            throw ex;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {
                    _logger.error(String.format("Error closing file stream %s", realFile), ex);
                }
            }
        }
    }

    /**
     * Resets the player to idle and clears the metadata. Nothing is broadcast and the notification
     * is left as it is.
     */
    public void unload() {
        this._mediaPlayer.reset();

        this._currentAudioType = "";
        this._currentAudioID = "";
        this._currentAudioTag = "";
        this._currentAudioFile = "";
        this._autoHandleNotificationEvents = false;
    }
    //endregion

    @Override
    public boolean onHandleMediaKey(int keyCode) {
        // Returns true for each key it recognises and false otherwise. Play, pause and stop act on
        // the player directly only when the load call asked for that; otherwise they become PLAY,
        // PAUSE and STOPPING requests for a listener. Toggle, next, previous, fast-forward and
        // rewind are always broadcast, since the service keeps no playlist.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (this._autoHandleNotificationEvents) {
                    // Resumes at the current position with the same track name and analytics
                    // values as the last play.
                    this.play(this._currentTrack, this.getAnalyticsCategory(), this.getAnalyticsLabel(), this.getAnalyticsExtra());
                } else {
                    this.sendBroadcast(ACTION_AUDIO_PLAY);
                }

                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (this._autoHandleNotificationEvents) {
                    this.pause(true);
                } else {
                    this.sendBroadcast(ACTION_AUDIO_PAUSE);
                }

                return true;
            // A headset button press is treated like play-pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {// the listener decides whether to play or pause
                this.sendBroadcast(ACTION_AUDIO_PLAY_TOGGLED);
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (this._autoHandleNotificationEvents) {
                    this.stop();
                } else {
                    this.sendBroadcast(ACTION_AUDIO_STOPPING);
                }

                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                this.sendBroadcast(ACTION_AUDIO_NEXT);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                this.sendBroadcast(ACTION_AUDIO_PREVIOUS);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                this.sendBroadcast(ACTION_AUDIO_FF);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                this.sendBroadcast(ACTION_AUDIO_RW);
                return true;
            default: {
                return false;
            }
        }
    }

    /**
     * Unplugged headphones request a pause by broadcast instead of pausing the player, whatever
     * the auto-handle flag says.
     */
    @Override
    public void onHandleAudioBecomingNoisy() {
        this._logger.info("Headphones unplugged.");
        this.sendBroadcast(ACTION_AUDIO_PAUSE);
    }

    /**
     * Returned by onBind; clients in the same process call getService to reach this instance
     * directly.
     */
    public static class AudioServiceBinder extends Binder {
        private final AudioService _service;

        public AudioServiceBinder(AudioService service) {
            this._service = service;
        }

        public AudioService getService() {
            return this._service;
        }
    }

    /**
     * Maps session callbacks onto the same key handling that the button receiver uses, so controls
     * from the notification, the lock screen or connected devices behave alike.
     */
    class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // A missing key event or any action other than key-down returns false. A press sends
            // both down and up, so acting only on down makes each press act once.
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (keyEvent == null) {
                return false;
            }

            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            AudioService.this.onHandleMediaKey(keyEvent.getKeyCode());
            return true;
        }

        /**
         * Custom session commands are ignored.
         */
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
        }

        /**
         * Each transport callback is translated into the matching media key code and handled by
         * onHandleMediaKey.
         */
        @Override
        public void onPlay(){
            AudioService.this.onHandleMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        }

        @Override
        public void onPause() {
            AudioService.this.onHandleMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }

        @Override
        public void onStop() {
            AudioService.this.onHandleMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        }

        @Override
        public void onSkipToNext() {
            AudioService.this.onHandleMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        }

        @Override
        public void onFastForward(){
            AudioService.this.onHandleMediaKey(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        }

        @Override
        public void onSkipToPrevious() {
            AudioService.this.onHandleMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }

        @Override
        public void onRewind(){
            AudioService.this.onHandleMediaKey(KeyEvent.KEYCODE_MEDIA_REWIND);
        }
    }
}
