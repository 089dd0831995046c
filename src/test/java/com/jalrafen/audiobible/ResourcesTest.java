/*
 * Checks that the app's string resources load under the test runner by reading the app name
 * through the application context.
 */
package com.jalrafen.audiobible;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ResourcesTest {
    @Test
    public void readsAppStrings() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Audio Bible", context.getString(R.string.app_name));
    }
}
