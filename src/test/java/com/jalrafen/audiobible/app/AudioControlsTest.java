/*
 * Plays the Bible player from the main screen and then drives it from outside the screen, to check
 * whether the audio service is still playing. The media buttons and the noisy-audio signal come in
 * as app broadcasts, the phone state through the shadow telephony manager, and the sleep timer
 * through its service with a minute count. Each test relies on the setup having left playback
 * running. After each outside event, the main looper is idled, and the sleep timer test also lets
 * clock time pass, so that the posted work has run before playing() asks the service.
 */
package com.jalrafen.audiobible.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.Host;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.PlayerFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/** The sleep timer, media buttons and phone calls pause and resume the Bible player. */
@RunWith(AppTestRunner.class)
@Config(shadows = PlayerFragmentTest.DeviceMediaPlayer.class)
public class AudioControlsTest
{
    private Application app;
    private View player;

    @Before
    public void playGenesis()
    {
        app = RuntimeEnvironment.getApplication();
        // The phone call state is guarded by this permission, so it is granted before the app
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Each track reports 60 seconds of media and no preparation delay, so play starts as soon
        // as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity main = StartedApp.main(AppStart.launcherIntent());
        main.findViewById(R.id.main_tab_bible).performClick();
        ShadowLooper.idleMainLooper();
        // If no PlayerFragment is among the fragments, player stays null and the click below
        // throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PlayerFragment)
                player = f.requireView();
        player.findViewById(R.id.player_play_button).performClick();
        Host.serve();
        ShadowLooper.idleMainLooper();
        // Every test starts from this playing state, and its first check depends on it.
        assertTrue(playing());
    }

    @Test
    public void mediaButtonsPauseResumeToggleAndSkip()
    {
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(playing());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(playing());
        // The headset hook toggles: after the play above, it pauses, and play/pause then resumes.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse("the headset button toggles", playing());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(playing());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Next skips forward a chapter, so the position shows the first verse of chapter 2.
        assertEquals("Genesis 2:1", ((Button) player.findViewById(R.id.player_position_button)).getText().toString());

        app.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertFalse("unplugged headphones pause", playing());
        // Crashes caught by the runner are listed here, so an empty list prints as "[]".
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void sleepTimerPausesWhenItRunsOut()
    {
        app.startService(new Intent(app, SleepTimerService.class).putExtra(SleepTimerService.EXTRA_SLEEP_MINUTES, 2));
        Host.serve();
        // Two minutes is 120 seconds: at 119 the timer has not yet run out, and 2 more seconds
        // take it past the end.
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        assertTrue(playing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(playing());

        // a new start without minutes, as each app start does, cancels a running timer
        player.findViewById(R.id.player_play_button).performClick();
        app.startService(new Intent(app, SleepTimerService.class).putExtra(SleepTimerService.EXTRA_SLEEP_MINUTES, 1));
        Host.serve();
        // A start with no minutes extra stops the one-minute timer, so after two minutes the
        // player is still playing.
        app.startService(new Intent(app, SleepTimerService.class));
        Host.serve();
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertTrue(playing());
    }

    @Test
    public void aPhoneCallPausesAndItsEndResumes()
    {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses, off-hook keeps it paused, and only the return to idle resumes.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertFalse(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ShadowLooper.idleMainLooper();
        assertFalse(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertTrue(playing());

        // after a call that found the player paused, it stays paused
        player.findViewById(R.id.player_play_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Both state changes are made before the looper runs, and still the pause set by the user
        // holds.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        assertFalse(playing());
    }

    /** A media key as the platform delivers it: a broadcast to the app's media button receiver. */
    private void press(int keyCode)
    {
        // Only a key-down event is sent, with no matching key-up.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        ShadowLooper.idleMainLooper();
    }

    private static boolean playing()
    {
        // The answer comes from the audio service, not from the player screen's buttons.
        return Host.service(AudioService.class).isPlaying();
    }
}
