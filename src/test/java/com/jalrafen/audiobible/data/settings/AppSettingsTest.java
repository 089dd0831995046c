/*
 * Reads the app's fixed settings and its launch-driven flags through AppSettings's static getters
 * once the Robolectric application exists. The first test covers each getter type and what an
 * unknown key returns. The second calls AppSettings.initialize again and again to act as later
 * launches, following appUpdated, previousBuild and canAskForReview from launch to launch.
 */
package com.jalrafen.audiobible.data.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app's fixed settings, as the application loads them from res/xml/app_settings.xml at start. */
@RunWith(AppTestRunner.class)
public class AppSettingsTest
{
    @Test
    public void everyKindOfEntryIsReadWithItsType()
    {
        // Called only so that the application exists before AppSettings is read; the return value
        // is discarded.
        RuntimeEnvironment.getApplication();
        assertEquals("sample", AppSettings.getString("defaultBible"));
        assertEquals("https://api.example/appservice", AppSettings.getString("webServiceEndpoint"));
        assertEquals(2, AppSettings.getInt("liveStreamTimeout"));
        assertTrue(AppSettings.getBoolean("hasHighQualityAudio"));
        assertFalse(AppSettings.getBoolean("useOnDemandCatalog"));
        assertArrayEquals(new int[0], AppSettings.getIntArray("freeBooks"));
        assertEquals(List.of("version", "copyrights"), AppSettings.getStringArray("aboutItems"));
        assertEquals(BuildConfig.VERSION_NAME, AppSettings.getString("currentVersion"));
        assertEquals(BuildConfig.REQUIRE_USER_LOGIN, AppSettings.getBoolean("loginrequiretouseapp"));
        // For an unknown key, getString returns an empty string and getInt returns the default it
        // was given, 7 here.
        assertEquals("", AppSettings.getString("noSuchKey"));
        assertEquals(7, AppSettings.getInt("noSuchKey", 7));
    }

    @Test
    public void updateAndReviewPromptFollowTheStarts()
    {
        RuntimeEnvironment.getApplication();
        // Before any initialize call in the test, the application's own start counts as the first
        // launch.
        assertTrue("a first install counts as an update", AppSettings.getBoolean("appUpdated"));
        assertEquals(0, AppSettings.getInt("previousBuild"));
        assertFalse(AppSettings.getBoolean("canAskForReview"));

        // This call acts as the second launch. It clears appUpdated and records the current build
        // as the previous one.
        AppSettings.initialize();
        assertFalse(AppSettings.getBoolean("appUpdated"));
        assertEquals(BuildConfig.VERSION_CODE, AppSettings.getInt("previousBuild"));

        // The count starts at 3 because the application start and the call above were launches 1
        // and 2. For example, with reviewPromptLaunches at 5, the loop calls initialize for
        // launches 3, 4 and 5 and asserts false before each, so the prompt is first allowed after
        // launch 5.
        for (int start = 3; start <= AppSettings.getInt("reviewPromptLaunches"); start++)
        {
            assertFalse(AppSettings.getBoolean("canAskForReview"));
            AppSettings.initialize();
        }
        assertTrue(AppSettings.getBoolean("canAskForReview"));
        // After markAsReviewed the prompt is off, and the next launch does not turn it back on.
        AppSettings.markAsReviewed();
        assertFalse(AppSettings.getBoolean("canAskForReview"));
        AppSettings.initialize();
        assertFalse(AppSettings.getBoolean("canAskForReview"));
    }
}
