package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * CardView whose height follows its width by a fixed aspect ratio (width / height). A ratio of 0,
 * the default, leaves the measured height as it is.
 */
public class AspectRatioCardView extends CardView {

    private float _aspectRatio;

    public AspectRatioCardView(final Context context) {
        super(context);
    }

    public AspectRatioCardView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioCardView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(final float aspectRatio) {
        _aspectRatio = aspectRatio;

        requestLayout();
    }

    /**
     * Example: a width of 560 px with a ratio of 2.8 gives a height of 200 px.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        if (_aspectRatio > 0) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.round(width / _aspectRatio), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
