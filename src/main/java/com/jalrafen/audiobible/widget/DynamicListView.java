package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ListView whose rows are reordered by dragging: a long press lifts the row, and while it is
 * dragged it swaps places with each neighbour it passes, in the list given to setItems (the
 * adapter's own list). The adapter must be a BaseAdapter with stable ids.
 */
public class DynamicListView extends ListView {

    private static final long INVALID_ID = Long.MIN_VALUE;

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private ArrayList<Object> _items;
    private final GestureDetector _longPressDetector;
    private final int _scrollStep;

    private long _draggedItemId = INVALID_ID;
    private Bitmap _hoverBitmap;
    private int _hoverTop;
    private int _hoverOffsetY;

    // </editor-fold>

    public DynamicListView(final Context context) {
        this(context, null);
    }

    public DynamicListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        _scrollStep = (int) (16 * getResources().getDisplayMetrics().density);

        _longPressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(final MotionEvent e) {
                startDrag((int) e.getX(), (int) e.getY());
            }
        });
    }

    public void setItems(final ArrayList<Object> items) {
        _items = items;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        if (_draggedItemId == INVALID_ID) {
            _longPressDetector.onTouchEvent(event);
            return super.dispatchTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveHover((int) event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        // The row being dragged is drawn as the hover image, so its place in the list stays empty.
        for (int i = 0; i < getChildCount(); i++) {
            final boolean dragged = _draggedItemId != INVALID_ID
                && getItemIdAtPosition(getFirstVisiblePosition() + i) == _draggedItemId;
            getChildAt(i).setVisibility(dragged ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);

        if (_hoverBitmap != null) {
            canvas.drawBitmap(_hoverBitmap, 0, _hoverTop, null);
        }
    }

    private void startDrag(final int x, final int y) {
        final int position = pointToPosition(x, y);

        if (_items == null || position == INVALID_POSITION) {
            return;
        }

        final View row = getChildAt(position - getFirstVisiblePosition());

        _hoverBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(_hoverBitmap));
        _hoverTop = row.getTop();
        _hoverOffsetY = y - row.getTop();
        _draggedItemId = getAdapter().getItemId(position);

        // The rows under the finger lose the touch that has become a drag.
        final long now = SystemClock.uptimeMillis();
        final MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();

        requestLayout();
    }

    private void moveHover(final int y) {
        _hoverTop = y - _hoverOffsetY;

        final int position = findDraggedPosition();
        final int hoverCenter = _hoverTop + _hoverBitmap.getHeight() / 2;
        final View above = getChildAt(position - 1 - getFirstVisiblePosition());
        final View below = getChildAt(position + 1 - getFirstVisiblePosition());

        // Swaps once the middle of the hover image passes the middle of a neighbour.
        if (above != null && position > 0 && hoverCenter < (above.getTop() + above.getBottom()) / 2) {
            swap(position, position - 1);
        } else if (below != null && position < _items.size() - 1 && hoverCenter > (below.getTop() + below.getBottom()) / 2) {
            swap(position, position + 1);
        }

        // Dragging near an edge scrolls the list.
        if (_hoverTop < 0) {
            smoothScrollBy(-_scrollStep, 0);
        } else if (_hoverTop + _hoverBitmap.getHeight() > getHeight()) {
            smoothScrollBy(_scrollStep, 0);
        }

        invalidate();
    }

    private void swap(final int from, final int to) {
        Collections.swap(_items, from, to);

        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    private int findDraggedPosition() {
        for (int i = 0; i < getCount(); i++) {
            if (getItemIdAtPosition(i) == _draggedItemId) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    private void endDrag() {
        _draggedItemId = INVALID_ID;
        _hoverBitmap = null;

        requestLayout();
        invalidate();
    }
}
