package com.jalrafen.audiobible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that reports user scrolling and vertical swipes to subclasses through the protected
 * hooks. A user scroll starts with the first drag and finishes once the content stops moving after
 * the finger is lifted, so a fling is included.
 */
public class FixedWebView extends WebView {

    // Interval at which the scroll position is compared after the finger is lifted
    private static final int SCROLL_CHECK_DELAY_MS = 100;

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private final GestureDetector _gestureDetector;
    private boolean _userScrolling;
    private int _lastScrollY;

    private final Runnable _scrollCheck = new Runnable() {
        @Override
        public void run() {
            if (getScrollY() != _lastScrollY) {
                _lastScrollY = getScrollY();
                postDelayed(this, SCROLL_CHECK_DELAY_MS);
            } else {
                _userScrolling = false;
                onUserScrollFinished();
            }
        }
    };

    // </editor-fold>

    public FixedWebView(final Context context) {
        this(context, null);
    }

    public FixedWebView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public FixedWebView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
                if (!_userScrolling) {
                    _userScrolling = true;
                    removeCallbacks(_scrollCheck);
                    onUserScrollStarted();
                }
                return false;
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                // Only a mainly vertical fling is a swipe. A positive velocity moves the finger
                // down the screen.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    if (velocityY > 0) {
                        onSwipeDown();
                    } else {
                        onSwipeUp();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        _gestureDetector.onTouchEvent(event);

        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(_scrollCheck);
        }
        if (_userScrolling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            _lastScrollY = getScrollY();
            postDelayed(_scrollCheck, SCROLL_CHECK_DELAY_MS);
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(_scrollCheck);

        super.onDetachedFromWindow();
    }

    protected void onUserScrollStarted() {
    }

    protected void onUserScrollFinished() {
    }

    protected void onSwipeDown() {
    }

    protected void onSwipeUp() {
    }
}
