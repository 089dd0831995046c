package com.jalrafen.audiobible;

import static org.junit.Assert.assertEquals;

import com.jalrafen.audiobible.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest
{
    @Test
    public void phoneStartEndsOnMainScreen()
    {
        AppStart start = AppStart.start(60000);
        System.out.println("route: " + start.route);
        assertEquals(MainActivity.class, start.screen.getClass());
        assertEquals("[]", AppTestRunner.crashes.toString());
    }
}
