/*
 * Drives ZoomableImageView with synthetic touch events to check the zoom limits, the drag bounds
 * and the double-tap reset. The image's place on screen is found by mapping the drawable's own
 * size through the view's image matrix. touch builds events with one or more pointers on a clock
 * that advances 50 ms per event, and pinch builds two-finger gestures from it.
 */
package com.jalrafen.audiobible.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ZoomableImageViewTest
{
    private ZoomableImageView image;
    /**
     * The clock advances 50 ms before every event, and downTime holds the time of the last
     * ACTION_DOWN, which each event of that gesture carries.
     */
    private long clock = SystemClock.uptimeMillis();
    private long downTime;

    @Test
    public void pinchZoomStaysBetweenFittedAndFiveTimesDragStopsAtTheEdgesDoubleTapRefits()
    {
        Activity activity = WidgetHost.open();
        activity.setContentView(R.layout.fragment_image_viewer);
        image = activity.findViewById(R.id.image_viewer_image_view);
        // A 100 by 50 bitmap is twice as wide as tall, so fitted to the view width it is w/2 high,
        // from cy - w/4 to cy + w/4.
        image.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        WidgetHost.idle(0);
        int w = image.getWidth(), h = image.getHeight();
        float cx = w / 2f, cy = h / 2f;
        RectF fitted = bounds();
        assertEquals("fitted to the width, centred", px(new RectF(0, cy - w / 4f, w, cy + w / 4f)), px(fitted));

        // The span grows from 150 to 900, six times, so the scale is held at five times the fitted
        // size.
        pinch(cx, cy, 150, 170, 900);
        assertEquals("at most five times the fitted size", 5 * fitted.width(), bounds().width(), 0.5f);
        // The span shrinks from 1000 to 100, a tenth, so the scale stops at the fitted size.
        pinch(cx, cy, 1000, 980, 100);
        assertEquals("no smaller than fitted", px(fitted), px(bounds()));

        pinch(cx, cy, 150, 170, 900);
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        // Zoomed in, dragging right and down stops with the image's left and top edges at the
        // view's edges. Dragging far the other way stops at the right and bottom edges.
        touch(MotionEvent.ACTION_MOVE, cx + 1000, cy + 1000);
        RectF dragged = bounds();
        assertEquals(0, dragged.left, 0.5f);
        assertEquals(0, dragged.top, 0.5f);
        touch(MotionEvent.ACTION_MOVE, cx - 9000, cy - 9000);
        dragged = bounds();
        assertEquals(w, dragged.right, 0.5f);
        assertEquals(h, dragged.bottom, 0.5f);
        assertTrue(dragged.width() > w && dragged.height() > h);
        touch(MotionEvent.ACTION_UP, cx - 9000, cy - 9000);

        // Two taps 50 ms apart on the event clock count as a double tap.
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx, cy);
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_UP, cx, cy);
        assertEquals("a double tap fits it again", px(fitted), px(bounds()));
    }

    private RectF bounds()
    {
        Drawable drawable = image.getDrawable();
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        image.getImageMatrix().mapRect(bounds);
        return bounds;
    }

    /**
     * Rounded to whole pixels so that small float differences in the matrix don't fail the
     * comparisons.
     */
    private static String px(RectF r)
    {
        return Math.round(r.left) + "," + Math.round(r.top) + " " + Math.round(r.right) + "," + Math.round(r.bottom);
    }

    /** Two fingers on a horizontal line through the centre, half the span apart from it at each step. */
    private void pinch(float cx, float cy, float... halfSpans)
    {
        touch(MotionEvent.ACTION_DOWN, cx - halfSpans[0], cy);
        // The second finger's down event carries pointer index 1 in the action bits, and only this
        // event and the moves list both pointers.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - halfSpans[0], cy, cx + halfSpans[0], cy);
        for (int i = 1; i < halfSpans.length; i++)
            touch(MotionEvent.ACTION_MOVE, cx - halfSpans[i], cy, cx + halfSpans[i], cy);
        // The fingers lift where the last move left them, so lifting doesn't change the zoom.
        float last = halfSpans[halfSpans.length - 1];
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - last, cy, cx + last, cy);
        touch(MotionEvent.ACTION_UP, cx - last, cy);
    }

    private void touch(int action, float... xy)
    {
        clock += 50;
        if (action == MotionEvent.ACTION_DOWN)
            downTime = clock;
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta state and button state are 0, the precision is 1, the device id, edge flags and
        // flags are 0, and the source is the touchscreen.
        image.dispatchTouchEvent(MotionEvent.obtain(downTime, clock, action, n, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
