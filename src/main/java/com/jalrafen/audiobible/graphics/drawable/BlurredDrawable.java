package com.jalrafen.audiobible.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * A soft, blurred rendering of a gradient, used as a background and image placeholder. The
 * gradient is drawn into a small bitmap, box-blurred there, and stretched over the bounds with
 * filtering.
 */
public class BlurredDrawable extends Drawable {

    // The bitmap is this many times smaller than the bounds
    private static final int DOWNSCALE = 16;
    private static final int BLUR_RADIUS = 2;

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private final GradientDrawable _gradient;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect _source = new Rect();
    private Bitmap _bitmap;

    // </editor-fold>

    public BlurredDrawable(final Context context, final GradientDrawable gradient) {
        _gradient = gradient;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);

        if (bounds.isEmpty()) {
            _bitmap = null;
            return;
        }

        final int width = Math.max(1, bounds.width() / DOWNSCALE);
        final int height = Math.max(1, bounds.height() / DOWNSCALE);

        _bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        _gradient.setBounds(0, 0, width, height);
        _gradient.draw(new Canvas(_bitmap));
        blur(_bitmap);
        _source.set(0, 0, width, height);
    }

    @Override
    public void draw(final Canvas canvas) {
        if (_bitmap != null) {
            canvas.drawBitmap(_bitmap, _source, getBounds(), _paint);
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        _paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        _paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * One horizontal and one vertical box blur pass, with edges clamped.
     */
    private static void blur(final Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        final int[] pass = boxBlur(pixels, width, height, 1, width);
        bitmap.setPixels(boxBlur(pass, height, width, width, 1), 0, width, 0, 0, width, height);
    }

    /**
     * Blurs lines of length `length` (count `lines`) whose pixels are `step` apart and whose
     * starts are `lineStep` apart.
     */
    private static int[] boxBlur(final int[] in, final int length, final int lines, final int step, final int lineStep) {
        final int[] out = new int[in.length];
        final int count = BLUR_RADIUS * 2 + 1;

        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -BLUR_RADIUS; k <= BLUR_RADIUS; k++) {
                    final int p = in[line * lineStep + Math.max(0, Math.min(length - 1, i + k)) * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                }
                out[line * lineStep + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return out;
    }
}
