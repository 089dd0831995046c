package com.jalrafen.audiobible.data.usercontent;

import androidx.annotation.ColorRes;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;

/**
 * A highlighted verse. Color is an index 0-7, where 0 means no highlight.
 */
public class Highlight extends UserContent {
    private static final int[] COLORS = {
            R.color.highlight_color_0,
            R.color.highlight_color_1,
            R.color.highlight_color_2,
            R.color.highlight_color_3,
            R.color.highlight_color_4,
            R.color.highlight_color_5,
            R.color.highlight_color_6,
            R.color.highlight_color_7
    };

    public BiblePosition position;
    public int color;

    /**
     * An index outside 0-7 gives the colour of 0.
     */
    @ColorRes
    public static int getHighlightColorResID(int color) {
        return (color >= 0 && color < COLORS.length) ? COLORS[color] : COLORS[0];
    }
}
