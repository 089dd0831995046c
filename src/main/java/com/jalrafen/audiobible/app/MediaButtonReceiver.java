/*
 * Routes system media intents to one static listener: audio-becoming-noisy broadcasts and key-down
 * media button presses. When the listener reports a key as handled and the broadcast is ordered,
 * the broadcast is aborted so lower-priority receivers do not also act on it. Without a listener
 * every intent is ignored.
 */
package com.jalrafen.audiobible.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver
{
    /**
     * Static, so every receiver instance the system creates reaches the same listener set by
     * setListener.
     */
    private static MediaKeyPressedListener _listener;

    public static void setListener(MediaKeyPressedListener listener)
    {
        _listener = listener;
    }

    public interface MediaKeyPressedListener
    {
        void onHandleAudioBecomingNoisy();
        boolean onHandleMediaKey(int nKeyCode);
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String strAction = intent.getAction();

        if (strAction != null)
        {
            if (_listener != null)
            {
                if (strAction.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                {
                    _listener.onHandleAudioBecomingNoisy();
                    return;
                }

                if (Intent.ACTION_MEDIA_BUTTON.equals(strAction))
                {
                    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null)
                    {
                        // Only key-down is passed on, so each press reaches the listener once
                        // instead of twice for down and up.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                        {
                            // A true return means the listener consumed the key.
                            if (_listener.onHandleMediaKey(keyEvent.getKeyCode()))
                            {
                                if (isOrderedBroadcast())
                                    abortBroadcast();
                            }
                        }
                    }
                }
            }
        }
    }
}
