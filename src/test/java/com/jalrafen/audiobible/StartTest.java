package com.jalrafen.audiobible;

import static org.junit.Assert.assertEquals;

import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
public class StartTest
{
    @Test
    public void phoneStartEndsOnMainScreen()
    {
        AppStart start = AppStart.start(60000);
        assertEquals(MainActivity.class, start.screen.getClass());
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvStartEndsOnTvMainScreen()
    {
        AppStart start = AppStart.start(60000, TvMainActivity.class);
        assertEquals(TvMainActivity.class, start.screen.getClass());
        assertEquals("[]", AppTestRunner.crashes.toString());
    }
}
