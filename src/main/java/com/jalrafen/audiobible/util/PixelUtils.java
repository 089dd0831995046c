/*
 * Converts dp and sp to whole pixels with the app context's density, rounding to the nearest
 * pixel; sp also follows the user's font scale.
 */
package com.jalrafen.audiobible.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.jalrafen.audiobible.app.BibleApplication;

/**
 * dp and sp to pixels, with the display metrics of the app context.
 */
public class PixelUtils {
    private PixelUtils() {
    }

    public static int fromDip(int dip) {
        // For example, 10 dp at density 2.625 gives 26.25, which rounds to 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getDisplayMetrics()));
    }

    public static int fromSp(int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDisplayMetrics()));
    }

    private static DisplayMetrics getDisplayMetrics() {
        return BibleApplication.getContext().getResources().getDisplayMetrics();
    }
}
