/*
 * Builds a preview text of numbered sample verses from a string array resource and marks the verse
 * at SELECTED_VERSE_INDEX as the current one. That verse gets its own text colour plus a
 * highlight, bold or underline indicator. Each setter stores its value and rebuilds the whole text
 * through updateText, which also records the verse's character range. onDraw reads that range to
 * paint the underline itself over the laid-out text. The constructor builds the text once, so the
 * view has content before any setter runs.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalrafen.audiobible.R;

/**
 * Preview of the Bible text pane: a few numbered sample verses, the second one drawn as the
 * current verse with its own text colour and indicator (highlight, underline or bold).
 */
public class BookView extends TextView {

    /**
     * Values of the currentVerseIndicatorStyle setting.
     */
    public static final int INDICATOR_NONE = 0;
    public static final int INDICATOR_HIGHLIGHT = 1;
    public static final int INDICATOR_UNDERLINE = 2;
    public static final int INDICATOR_BOLD = 3;

    /**
     * Zero-based, so the second verse, which carries the superscript number 2.
     */
    private static final int SELECTED_VERSE_INDEX = 1;

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private int _selectedVerseTextColor = Color.BLACK;
    private int _selectedVerseIndicatorColor = Color.GRAY;
    private int _indicatorStyle = INDICATOR_HIGHLIGHT;
    /**
     * Character range of the current verse's text in the built string, excluding its number and
     * trailing space; it stays 0..0 if the array has fewer than two verses, and onDraw then draws
     * nothing.
     */
    private int _selectedStart;
    private int _selectedEnd;
    private final Paint _underlinePaint = new Paint();

    // </editor-fold>

    public BookView(final Context context) {
        this(context, null);
    }

    public BookView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BookView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        updateText();
    }

    public void setSelectedVerseTextColor(final int color) {
        _selectedVerseTextColor = color;

        updateText();
    }

    public void setSelectedVerseIndicatorColor(final int color) {
        _selectedVerseIndicatorColor = color;

        updateText();
    }

    public void setIndicatorStyle(final int style) {
        _indicatorStyle = style;

        updateText();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final Layout layout = getLayout();

        // The underline is drawn here because UnderlineSpan always takes the text colour.
        if (_indicatorStyle == INDICATOR_UNDERLINE && layout != null && _selectedEnd > _selectedStart) {
            // Example: a 36 px text size gives a 3 px line, whose top sits one thickness below the
            // baseline.
            final float thickness = getTextSize() / 12f;
            final int firstLine = layout.getLineForOffset(_selectedStart);
            final int lastLine = layout.getLineForOffset(_selectedEnd);

            _underlinePaint.setColor(_selectedVerseIndicatorColor);

            canvas.save();
            // Layout coordinates start at the text area, so padding and drawables must be added to
            // land under the glyphs.
            canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            for (int line = firstLine; line <= lastLine; line++) {
                // On the first line the underline starts at the verse's first character; middle
                // lines run the whole line width, and the last line stops at the verse's end
                // offset.
                final float left = line == firstLine ? layout.getPrimaryHorizontal(_selectedStart) : layout.getLineLeft(line);
                final float right = line == lastLine ? layout.getPrimaryHorizontal(_selectedEnd) : layout.getLineRight(line);
                final float top = layout.getLineBaseline(line) + thickness;

                // min and max keep the rectangle valid when right-to-left text puts the start
                // offset to the right of the end.
                canvas.drawRect(Math.min(left, right), top, Math.max(left, right), top + thickness, _underlinePaint);
            }
            canvas.restore();
        }
    }

    private void updateText() {
        final String[] verses = getResources().getStringArray(R.array.book_view_sample_verses);
        final SpannableStringBuilder text = new SpannableStringBuilder();

        for (int i = 0; i < verses.length; i++) {
            final int start = text.length();

            text.append(Integer.toString(i + 1));
            // Exclusive spans keep the space and verse text appended next from inheriting the
            // superscript and 0.7 size.
            text.setSpan(new SuperscriptSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(0.7f), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append(' ');

            final int verseStart = text.length();
            text.append(verses[i]);

            if (i == SELECTED_VERSE_INDEX) {
                // The range is recorded on every rebuild, so onDraw always uses offsets from the
                // current text.
                _selectedStart = verseStart;
                _selectedEnd = text.length();

                // The colour applies whatever the style; with INDICATOR_NONE it is the only mark,
                // and with INDICATOR_UNDERLINE no span is added because onDraw paints the line.
                text.setSpan(new ForegroundColorSpan(_selectedVerseTextColor), verseStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (_indicatorStyle == INDICATOR_HIGHLIGHT) {
                    text.setSpan(new BackgroundColorSpan(_selectedVerseIndicatorColor), verseStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (_indicatorStyle == INDICATOR_BOLD) {
                    text.setSpan(new StyleSpan(Typeface.BOLD), verseStart, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            text.append(' ');
        }

        // Setting the text lays it out again, so the next onDraw measures the new range.
        setText(text);
    }
}
