/*
 * Answers two device checks from system state: television UI mode through the UI mode service, and
 * an Amazon manufacturer in the build information, ignoring case.
 */
package com.jalrafen.resourcelib;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Device checks for the resource providers.
 */
public class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean isTv(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // With no UI mode service the answer is false rather than an exception.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isKindleDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
