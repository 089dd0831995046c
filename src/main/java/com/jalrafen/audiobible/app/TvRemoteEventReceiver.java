/*
 * Forwards media button key events to the registered TV playback activity, sending key-down to
 * onKeyDown and key-up to onKeyUp. When no activity is set, or the intent carries no key event,
 * nothing happens, and other actions are ignored.
 */
package com.jalrafen.audiobible.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.jalrafen.audiobible.activity.TvMediaPlaybackActivity;

public class TvRemoteEventReceiver extends BroadcastReceiver
{
    /**
     * Static because the system may create a new receiver for each broadcast; every instance reads
     * this single reference.
     */
    private static TvMediaPlaybackActivity _activity;

    public static void setTargetActivity(TvMediaPlaybackActivity activity)
    {
        _activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (_activity != null)
        {
            String strAction = intent.getAction();

            if (strAction != null)
            {
                if (Intent.ACTION_MEDIA_BUTTON.equals(strAction))
                {
                    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (keyEvent != null)
                    {
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                            _activity.onKeyDown(keyEvent.getKeyCode(), keyEvent);
                        else if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                            _activity.onKeyUp(keyEvent.getKeyCode(), keyEvent);
                    }
                }
            }
        }
    }
}
