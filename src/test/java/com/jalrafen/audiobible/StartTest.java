/*
 * Checks where each device's start ends up. On a phone the start must reach the main screen; on a
 * TV it must reach the TV main screen, show its Home cards and the teaching row, and leave the
 * user signed out. In both cases the runner must have recorded no crash.
 */
package com.jalrafen.audiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.ImageCardView;

import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.function.Predicate;

@RunWith(AppTestRunner.class)
public class StartTest
{
    @Test
    public void phoneStartEndsOnMainScreen()
    {
        AppStart start = AppStart.start(60000);
        assertEquals(MainActivity.class, start.screen.getClass());
        // The crash list is compared in its string form with an empty list, so a failure prints
        // whatever crashes were recorded.
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvStartEndsOnTvMainScreen()
    {
        AppStart start = AppStart.start(60000, TvMainActivity.class);
        assertEquals(TvMainActivity.class, start.screen.getClass());
        View root = start.screen.getWindow().getDecorView();
        // The cards load later than the screen itself, so this polls up to 30 s for any shown
        // ImageCardView.
        assertTrue("the Home cards", AppStart.runUntil(() -> shows(root, v -> v instanceof ImageCardView), 30000));
        assertTrue(shows(root, v -> v instanceof TextView && "Audio Teaching".contentEquals(((TextView) v).getText())));
        assertFalse(LoginManager.manager().isLoggedIn());
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    /** Whether a shown view under this one passes the test. */
    private static boolean shows(View view, Predicate<View> test)
    {
        // A view counts only if it and all its ancestors are shown, so a hidden subtree is pruned
        // before any of its views is tested.
        if (!view.isShown())
            return false;
        if (test.test(view))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), test))
                    return true;
        return false;
    }
}
