package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its image in the view, then zooms with a pinch (up to MAX_ZOOM times the
 * fitted size), pans with a drag, and returns to the fitted size on a double tap.
 */
public class ZoomableImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private final Matrix _matrix = new Matrix();
    private final ScaleGestureDetector _scaleDetector;
    private final GestureDetector _gestureDetector;
    private float _zoom = 1f;

    // </editor-fold>

    public ZoomableImageView(final Context context) {
        this(context, null);
    }

    public ZoomableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setScaleType(ScaleType.MATRIX);

        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                // The factor is limited so the zoom stays between fitted and MAX_ZOOM.
                final float factor = Math.max(1f / _zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / _zoom));
                _zoom *= factor;
                _matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });

        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                _matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                fitImage();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);

        fitImage();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        fitImage();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        _scaleDetector.onTouchEvent(event);
        if (!_scaleDetector.isInProgress()) {
            _gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Scales the image to fit inside the view and centres it.
     */
    private void fitImage() {
        final Drawable drawable = getDrawable();

        // The detectors do not exist yet while ImageView's constructor sets an image.
        if (_gestureDetector == null || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        _zoom = 1f;
        _matrix.setRectToRect(
            new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
            new RectF(0, 0, getWidth(), getHeight()),
            Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    /**
     * Keeps the image from leaving the view: a side smaller than the view is centred, a larger one
     * cannot be dragged past its edges.
     */
    private void applyMatrix() {
        final Drawable drawable = getDrawable();

        if (drawable != null) {
            final RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            _matrix.mapRect(bounds);

            _matrix.postTranslate(
                correction(bounds.left, bounds.right, getWidth()),
                correction(bounds.top, bounds.bottom, getHeight()));
        }

        setImageMatrix(_matrix);
    }

    private static float correction(final float start, final float end, final int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
