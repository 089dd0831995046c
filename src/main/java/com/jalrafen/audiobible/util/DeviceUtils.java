/*
 * Answers questions about the device from Build constants, the application context's resources and
 * the UI mode service. Each method is static and reads the current state on every call, with no
 * cached values. Callers include the analytics device category and theme selection.
 */
package com.jalrafen.audiobible.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.jalrafen.audiobible.app.BibleApplication;

public class DeviceUtils
{
    public enum Orientation
    {
        UNKNOWN, PORTRAIT, LANDSCAPE;
    }

    public static String getModel()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isKindleDevice()
    {
        // A case-insensitive match on the manufacturer string only; the model is not checked.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    public static int getDisplayDensity()
    {
        // Dots per inch of the application context's display metrics.
        return BibleApplication.getContext().getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean isTablet()
    {
        Configuration config = BibleApplication.getContext().getResources().getConfiguration();
        // Any configuration whose smallest width is 533 dp or more counts as a tablet, whatever
        // the orientation.
        return config.smallestScreenWidthDp >= 533;
    }

    public static boolean isTv()
    {
        UiModeManager uiModeManager = (UiModeManager) BibleApplication.getContext().getSystemService(Context.UI_MODE_SERVICE);
        // True only when the current UI mode type is television.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean supportsDarkMode()
    {
        // Dark mode support here means API level 29 or higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isDarkMode()
    {
        // Stays false on API levels below 29, whatever the app or system setting is.
        boolean darkMode = false;
        if (supportsDarkMode())
        {
            int appNightMode = AppCompatDelegate.getDefaultNightMode();

            // The app has no fixed choice, so the system configuration decides.
            if (appNightMode == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM || appNightMode == AppCompatDelegate.MODE_NIGHT_UNSPECIFIED) //-100 not specified, -1 follow system
            {
                //Use the system night mode
                int currentNightMode = BibleApplication.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                // If the night bits are undefined, neither case matches and the result stays
                // false.
                switch (currentNightMode)
                {
                    case Configuration.UI_MODE_NIGHT_NO:
                        // Night mode is not active, we're using the light theme
                        darkMode = false;
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        // Night mode is active, we're using dark theme
                        darkMode = true;
                        break;
                }
            }
            else
            {
                // Any other fixed app mode, such as auto-battery, gives false; only MODE_NIGHT_YES
                // gives true.
                darkMode = (appNightMode == AppCompatDelegate.MODE_NIGHT_YES);
            }
        }

        return darkMode;
    }

    public static boolean supportsExoPlayer()
    {
        return true;
    }
}
