/*
 * Draws a circular progress indicator: a full background ring, a foreground arc for a fraction
 * where 1 is a full ring, a filled inner circle and, optionally, the value as a whole percentage
 * centered inside. setup builds the paints from styled attributes, and onSizeChanged fits the ring
 * and inner circle into the largest centered square. onDraw paints them whenever setPercentage or
 * showPercentageText invalidates the view. In the layout editor no paints or rects are created and
 * only the base view is drawn.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.TypedArrayKt;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.PixelUtils;

public class PercentageIndicatorView extends View {

    // <editor-fold defaultstate="collapsed" desc="Fields">

    float _percentage;
    boolean _showText;
    int _textSize;
    Paint _progressBackgroundPaint;
    Paint _progressForegroundPaint;
    Paint _textPaint;
    Paint _innerBackgroundPaint;
    RectF _progressRingRect;
    RectF _innerCircleRect;

    // </editor-fold>

    public PercentageIndicatorView(final Context context) {
        this(context, null);
    }

    public PercentageIndicatorView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentageIndicatorView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup(attrs);
    }

    private void setup(final AttributeSet attrs) {
        if (!isInEditMode()) { // Don't apply setup for visual editor
            _percentage = 0f;

            final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.PercentageIndicatorView, 0, 0);

            // Styleable indices: 0 text size, 1 ring background color, 2 progress color, 3 inner
            // fill color, 4 stroke width, 5 whether to show text; the defaults are 14sp, gray,
            // blue, transparent, 2dp and true.
            TypedArrayKt.use(styledAttributes, typedArray -> {
                final TypedValue value = new TypedValue();
                // The text color comes from the theme's textColorPrimary, read through the
                // resource id that the attribute resolves to.
                getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
                _textSize = typedArray.getDimensionPixelSize(
                    0, !isInEditMode() ? PixelUtils.fromSp(14) : 6);
                _textPaint = createTextPaint(ContextCompat.getColor(getContext(), value.resourceId), _textSize);

                final int strokeWidth = typedArray.getDimensionPixelSize(
                    4,
                    !isInEditMode() ? PixelUtils.fromDip(2) : 6);

                _progressBackgroundPaint = createPaintWithStroke(
                    typedArray.getColor(1, Color.GRAY),
                    strokeWidth);
                _progressForegroundPaint = createPaintWithStroke(
                    typedArray.getColor(2, Color.BLUE),
                    strokeWidth);
                _innerBackgroundPaint = createPaintWithFill(
                    typedArray.getColor(3, Color.TRANSPARENT));

                _showText = typedArray.getBoolean(
                    5, true);

                return null;
            });
        }
    }

    public void setPercentage(final float percentage) {
        _percentage = percentage;

        invalidate();
    }

    public float getPercentage() {
        return _percentage;
    }

    public String getPercentageText() {
        // Rounds to the nearest whole percent, e.g. 0.456 gives "46%".
        return Math.round(_percentage * 100) + "%";
    }

    public void showPercentageText(final boolean showText) {
        // Invalidates only when the value actually changes.
        if (_showText != showText) {
            _showText = showText;

            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!isInEditMode()) {
            final int size = Math.min(w, h);
            // verticalMargin is the left and right offset and horizontalMargin the top and bottom
            // offset that center the square; since size is the smaller side, one of them is always
            // 0.
            final int verticalMargin = (w - size) / 2;
            final int horizontalMargin = (h - size) / 2;

            final int spacing = PixelUtils.fromDip(1);

            // All sides are inset by half the stroke.
            // Example: 200x100 with stroke 4 gives (52,2,148,98), a 96px square.
            _progressRingRect = new RectF(
                verticalMargin + (_progressForegroundPaint.getStrokeWidth() / 2),
                horizontalMargin + (_progressForegroundPaint.getStrokeWidth() / 2),
                w - verticalMargin - (_progressForegroundPaint.getStrokeWidth() / 2),
                h - horizontalMargin - (_progressForegroundPaint.getStrokeWidth() / 2));

            // The inner circle sits inside the stroke's inner edge with a further 1dp gap;
            // continuing the example, if 1dp is 2px it spans (56,6,144,94), an 88px circle.
            _innerCircleRect = new RectF(
                _progressRingRect.left + (_progressForegroundPaint.getStrokeWidth() / 2) + spacing,
                _progressRingRect.top + (_progressForegroundPaint.getStrokeWidth() / 2) + spacing,
                _progressRingRect.right - (_progressForegroundPaint.getStrokeWidth() / 2) - spacing,
                _progressRingRect.bottom - (_progressForegroundPaint.getStrokeWidth() / 2) - spacing);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (!isInEditMode()) {
            // Draw base before progress
            canvas.drawArc(_progressRingRect, 270, 360, false, _progressBackgroundPaint);
            // Both arcs start at 270 degrees, the top, and sweep clockwise; a percentage of 0.25
            // sweeps 90 degrees and ends at the right.
            canvas.drawArc(_progressRingRect, 270, 360 * _percentage, false, _progressForegroundPaint);

            // Draw inner circle
            canvas.drawCircle(
                _innerCircleRect.centerX(),
                _innerCircleRect.centerY(),
                _innerCircleRect.width() / 2,
                _innerBackgroundPaint);

            // The baseline is lowered by half of ascent plus descent, ascent being negative, so
            // the glyphs are centered vertically on the view rather than sitting above the
            // midline.
            if (_showText) {
                canvas.drawText(
                    getPercentageText(),
                    (float) (getWidth() / 2.0),
                    (float) ((getHeight() / 2.0) -
                        ((_textPaint.descent() + _textPaint.ascent()) / 2.0f)),
                    _textPaint);
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Shared base for the paint helpers: anti-aliased with the given color, while the fill, stroke
     * and text variants add style, stroke width, alignment and size.
     */
    private Paint createPaint(final int color) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);

        return paint;
    }

    private Paint createPaintWithFill(final int color) {
        final Paint paint = createPaint(color);
        paint.setStyle(Paint.Style.FILL);

        return paint;
    }

    private Paint createPaintWithStroke(final int color, final int strokeWidth) {
        final Paint paint = createPaint(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        return paint;
    }

    private Paint createTextPaint(final int color, final int textSize) {
        final Paint paint = createPaintWithFill(color);
        // Centered alignment makes the x passed in onDraw the middle of the text rather than its
        // left edge.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);

        return paint;
    }

}
