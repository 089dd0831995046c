package com.jalrafen.audiobible.app;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sleep timer. Started with EXTRA_SLEEP_MINUTES > 0 it pauses audio playback when that many
 * minutes have passed, by sending a media pause key to MediaButtonReceiver (the same way the
 * player notification does). Started without it, any running timer is cancelled and the service
 * stops.
 */
public class SleepTimerService extends Service
{
    public static final String EXTRA_SLEEP_MINUTES = "sleepTimerMinutes";

    private final Logger _logger = LoggerFactory.getLogger(SleepTimerService.class);
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private final Runnable _sleepRunnable = () ->
    {
        _logger.info("Sleep timer finished, pausing playback.");
        Intent intent = new Intent(this, MediaButtonReceiver.class);
        intent.setAction(Intent.ACTION_MEDIA_BUTTON);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        sendBroadcast(intent);
        stopSelf();
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        _handler.removeCallbacks(_sleepRunnable);
        int minutes = intent != null ? intent.getIntExtra(EXTRA_SLEEP_MINUTES, 0) : 0;
        if (minutes > 0)
        {
            _logger.info("Sleep timer set for " + minutes + " minutes.");
            _handler.postDelayed(_sleepRunnable, minutes * 60000L);
        }
        else
        {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        _handler.removeCallbacks(_sleepRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
