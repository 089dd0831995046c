/*
 * Runs an ExoPlayer inside a bound foreground service and shows a media-style notification for it.
 * The player is built in onCreate. Clients reach it and its track selector through the binder from
 * onBind, and binding also moves the service into the foreground. The notification text is the
 * current track title set through the binder, and tapping it opens MediaPlayerActivity. onDestroy
 * releases the player and removes the notification.
 */
package com.jalrafen.audiobible.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

class MediaPlayerService : Service() {


    private var exoPlayer: ExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var currentTrack = ""
    private val CHANNEL_ID = "media_playback_channel"


    /**
     * Each bind returns a new binder, but all of them share this service's single player and track
     * selector, which are null once the player is released.
     */
    inner class VideoServiceBinder : Binder() {

        val exoPlayerInstance: ExoPlayer?
            get() = exoPlayer

        val exoTrackSelector: DefaultTrackSelector?
            get() = trackSelector

        fun releasePlayer() {
            releaseExoPlayer()
        }

        /**
         * Releases the old player before replacing it. createPlayer also swaps in a new track
         * selector, so a selector taken earlier from exoTrackSelector no longer belongs to the
         * current player.
         */
        fun resetExoPlayer() {
            if (exoPlayer != null) {
                exoPlayer!!.release()
            }
            exoPlayer = createPlayer()
        }

        /**
         * A null title keeps the previous text. Calling startForeground again with the same id
         * replaces the shown notification with one built from the new title.
         */
        fun setCurrentTrackTitle(title: String?) {
            if (title != null) {
                currentTrack = title
            }
            startForeground()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Moves the service to the foreground as soon as a client binds, so the playback
        // notification appears right away.
        startForeground()
        return VideoServiceBinder()
    }

    override fun onCreate() {
        super.onCreate()
        exoPlayer = createPlayer()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseExoPlayer()
        stopForeground()
    }

    private fun releaseExoPlayer() {
        if (exoPlayer != null) {
            exoPlayer!!.release()
        }
        exoPlayer = null
    }

    private fun createPlayer(): ExoPlayer {
        trackSelector =  DefaultTrackSelector(this, AdaptiveTrackSelection.Factory())
        val renderersFactory = DefaultRenderersFactory(this)
        val exoPlayer = ExoPlayer.Builder(this, renderersFactory)
            .setTrackSelector(trackSelector!!)
            .build()
        // Playback starts as soon as media is prepared, with no separate play call.
        exoPlayer.playWhenReady = true
        return exoPlayer
    }

    private fun stopForeground() {
        // Drops the foreground state together with its notification, and cancel clears the
        // notification if it is still posted.
        stopForeground(STOP_FOREGROUND_REMOVE)
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancel(NOTIFICATION_ID)
    }

    private fun startForeground() {
        startForeground(NOTIFICATION_ID, notification)
    }

    private val notification: Notification
        get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels exist only from Android O on. Creating the channel before
                // every build guarantees it exists before the first post.
                createChannel()
            }
            val notificationBuilder: NotificationCompat.Builder
            notificationBuilder =
                NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            val intent = Intent(applicationContext, MediaPlayerActivity::class.java)
            // Android 12 and later require FLAG_IMMUTABLE. FLAG_UPDATE_CURRENT reuses the one
            // PendingIntent kept for this fixed request code.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pendingIntent =
                PendingIntent.getActivity(
                    applicationContext,
                    22220,
                    intent,
                    flags
                )
            notificationBuilder
                .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_media_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.app_name_full))
                .setContentText(currentTrack)
                .setContentIntent(pendingIntent)
            val notificationCompat =
                androidx.media.app.NotificationCompat.MediaStyle()
            notificationCompat.setShowCancelButton(false)
            notificationBuilder.setStyle(notificationCompat)
            return notificationBuilder.build()
        }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val importance = NotificationManager.IMPORTANCE_LOW
        // Create a channel
        val mChannel = NotificationChannel(CHANNEL_ID, "Media playback", importance)
        mChannel.description = "Media playback controls"
        mChannel.setShowBadge(false)
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        mNotificationManager.createNotificationChannel(mChannel)
    }

    companion object {
        private const val NOTIFICATION_ID = 617211426
    }
}
