/*
 * Covers UserSettings's first-run defaults, how values survive initialize, resetTextSettings, and
 * the local broadcasts sent when settings change. The first test reads the defaults, overwrites
 * some of them, calls initialize to show the user's values are kept, then resets the text
 * settings. The second test registers a LocalBroadcastManager receiver for the settings-changed
 * and language-changed actions. After each change it makes one AppStart.runUntil call whose
 * condition is already true, and only then reads what the receiver recorded.
 */
package com.jalrafen.audiobible.data.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The user's settings, as the application sets them up at start. */
@RunWith(AppTestRunner.class)
public class UserSettingsTest
{
    @Test
    public void firstRunDefaultsKeepUserChoicesAndResetRestoresText()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Sans-Serif", UserSettings.getString("font"));
        assertEquals(16, UserSettings.getInt("fontSize"));
        // The default background is looked up from the cn_cream_color resource, so this check
        // follows any change to that colour.
        assertEquals(app.getColor(R.color.cn_cream_color), UserSettings.getInt("textBackgroundColor"));
        assertEquals(3, UserSettings.getInt("currentVerseIndicatorStyle"));
        assertEquals(AppearanceStyle.SYSTEM, UserSettings.getObject("appearance", AppearanceStyle.class));
        assertEquals(new BiblePosition(0, 0, 0), UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class));
        assertTrue(UserSettings.getBoolean("contentSyncEnabled"));
        // The caller passes true as the default but gets false, which shows a stored first-run
        // default of false rather than a fallback.
        assertEquals(false, UserSettings.getBoolean("contentSyncReadingPosition", true));

        UserSettings.setInt("fontSize", 24);
        UserSettings.setString("font", "serif");
        UserSettings.setObject("appearance", AppearanceStyle.DARK);
        UserSettings.setBoolean("contentSyncEnabled", false);
        // A second initialize must keep the values set above instead of restoring the first-run
        // defaults.
        UserSettings.initialize();
        assertEquals(24, UserSettings.getInt("fontSize"));
        assertEquals(AppearanceStyle.DARK, UserSettings.getObject("appearance", AppearanceStyle.class));
        // The default of true is passed again, so getting false proves the user's value was
        // stored.
        assertEquals(false, UserSettings.getBoolean("contentSyncEnabled", true));

        // resetTextSettings brings back font, font size and appearance, but contentSyncEnabled
        // keeps the user's false.
        UserSettings.resetTextSettings();
        assertEquals(16, UserSettings.getInt("fontSize"));
        assertEquals("Sans-Serif", UserSettings.getString("font"));
        assertEquals(AppearanceStyle.SYSTEM, UserSettings.getObject("appearance", AppearanceStyle.class));
        assertEquals(false, UserSettings.getBoolean("contentSyncEnabled", true));
    }

    @Test
    public void changesAndLanguageSwitchesAreAnnounced()
    {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Each broadcast is recorded as action:setting:language, with a missing extra
                // shown as null. A font size change becomes "userSettingsChanged:fontSize:null".
                heard.add(intent.getAction() + ":" + intent.getStringExtra(UserSettings.USER_SETTINGS_CHANGED_SETTING)
                        + ":" + intent.getStringExtra(UserSettings.NEW_APP_LANGUAGE));
            }
        };
        IntentFilter filter = new IntentFilter(UserSettings.ACTION_USER_SETTINGS_CHANGED);
        filter.addAction(UserSettings.APP_LANGUAGE_CHANGED);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        UserSettings.setInt("fontSize", 30);
        AppStart.runUntil(() -> true, 0);
        assertEquals(List.of("userSettingsChanged:fontSize:null"), heard);

        // Sets a recommended bible set under both the starting locale and English, then switches
        // back. This way the switch below is a real change, and English already has a flag stored
        // for it to clear.
        Locale before = UserSettings.getPreferredLocale();
        UserSettings.setRecommendedBibleSetForAppLanguage("sample");
        UserSettings.setPreferredLocale(Locale.ENGLISH);
        UserSettings.setRecommendedBibleSetForAppLanguage("sample");
        UserSettings.setPreferredLocale(before);
        heard.clear();
        UserSettings.setPreferredLocale(Locale.ENGLISH);
        AppStart.runUntil(() -> true, 0);
        assertTrue(heard.toString(), heard.contains("app_language_changed:null:en"));
        // The previous locale is the one that was active before the switch.
        assertEquals(before, UserSettings.getPreviousLocale());
        assertEquals("a language switch clears the new language's flags", "", UserSettings.getRecommendedBibleSetForAppLanguage());

        heard.clear();
        // Setting English while English is already active must send no language-changed broadcast.
        UserSettings.setPreferredLocale(Locale.ENGLISH);
        AppStart.runUntil(() -> true, 0);
        assertTrue("the same language again is no switch: " + heard, heard.stream().noneMatch(h -> h.startsWith("app_language_changed")));
    }
}
