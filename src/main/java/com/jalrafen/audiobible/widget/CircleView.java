/*
 * Draws a FrameLayout's content clipped to a circle, with an optional ring border. onSizeChanged
 * allocates an offscreen bitmap matching the view and wraps it in a BitmapShader on the inner
 * paint. draw renders the normal view content into that bitmap, then paints a circle filled by the
 * shader, followed by the stroked border.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.core.content.res.TypedArrayKt;

import com.jalrafen.audiobible.R;

/**
 * Displays the view in a circular mask with optional border
 */
public class CircleView extends FrameLayout {

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private Paint _innerPaint;
    private Paint _borderPaint;
    private Bitmap _bitmap;
    private Canvas _bitmapCanvas;

    // </editor-fold>

    public CircleView(final Context context) {
        this(context, null);
    }

    public CircleView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup(attrs);
    }

    public void setBorderColor(final int color) {
        _borderPaint.setColor(color);
    }

    public void setBorderSize(final int borderSize) {
        _borderPaint.setStrokeWidth(borderSize);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // At least 1x1, since a bitmap cannot be created with a zero dimension; the bitmap and its
        // shader are replaced on every size change.
        _bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        _bitmapCanvas = new Canvas(_bitmap);
        final Shader shader = new BitmapShader(_bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        _innerPaint.setShader(shader);
    }

    @Override
    public void draw(final Canvas canvas) {
        _bitmap.eraseColor(Color.TRANSPARENT);
        // Erased first so the previous frame does not show through; the background and children
        // are drawn into the offscreen bitmap, not to the real canvas.
        super.draw(_bitmapCanvas);

        // Creates a circular mask
        final int width = _bitmap.getWidth() / 2;
        // width and height hold the center, half the bitmap size. Example: 120x80 gives center
        // (60,40) and radius 40.
        final int height = _bitmap.getHeight() / 2;
        // The border uses a radius shortened by half the stroke so the whole stroke stays inside
        // the circle: a 4px stroke at radius 40 covers 36 to 40.
        final int radius = Math.min(width, height);

        // Draw circular view
        canvas.drawCircle(width, height, radius, _innerPaint);

        // Draw border
        canvas.drawCircle(width, height, radius - _borderPaint.getStrokeWidth() / 2f, _borderPaint);
    }

    private void setup(final AttributeSet attrs) {
        // Paints must exist before the attribute block calls the border setters.
        createPaint();

        final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CircleView, 0, 0);

        TypedArrayKt.use(styledAttributes, typedArray -> {
            // Index 0 is read as the border color and index 1 as the border size in pixels,
            // defaulting to transparent and 0, so no border shows unless one is set.
            final int borderColor = typedArray.getColor(0, Color.TRANSPARENT);
            final int borderSize = typedArray.getDimensionPixelSize(1, 0);

            setBorderColor(borderColor);
            setBorderSize(borderSize);

            return null;
        });

        // Ensure a color background is set
        if (!(getBackground() instanceof ColorDrawable)) {
            // A background drawable clears a ViewGroup's default will-not-draw state, so the
            // framework calls this view's draw override, which the clipping depends on.
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void createPaint() {
        _innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _borderPaint.setStyle(Paint.Style.STROKE);
    }

}
