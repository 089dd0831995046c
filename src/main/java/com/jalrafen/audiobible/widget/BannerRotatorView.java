/*
 * Rotates through banner images in a ViewPager, advancing one page every ten seconds. The inner
 * adapter stores each banner's portrait and landscape source by identifier in insertion order.
 * Once there are two or more banners it reports a large fixed page count and maps positions back
 * by modulo, so paging wraps round. Timing comes from a Handler that re-posts its own tick
 * message: start and stop add or remove that message, touches pause it, and detaching stops it and
 * records whether to restart on reattach. Page clicks arrive at this view's onClick and go to an
 * OnBannerClickListener.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalrafen.audiobible.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class BannerRotatorView extends ViewPager implements View.OnClickListener {

    // <editor-fold defaultstate="collapsed" desc="Fields">

    // First custom defined message
    private static final int TICK_MESSAGE = 1;

    // 10 Seconds
    private static final int TIMER_FREQUENCY = 10000;

    private Handler _handler;
    private final BannerAdapter _bannerAdapter = new BannerAdapter(this);
    private ImageView.ScaleType _scaleType = ImageView.ScaleType.FIT_CENTER;
    private DeviceUtils.Orientation _orientation = DeviceUtils.Orientation.UNKNOWN;
    private OnBannerClickListener _listener;
    /**
     * Set on detach when a tick was pending, so reattaching restarts rotation only if it had been
     * running.
     */
    private boolean _resumeOnAttach;

    public interface OnBannerClickListener {
        void onBannerClick(BannerView bannerView);
    }

    private class BannerAdapter extends PagerAdapter {

        /**
         * Page count reported once there are at least two banners; positions map to banners by
         * modulo, so the pager can move through many positions cycling over the same banners.
         */
        private static final int NUMBER_OF_PAGES = 1000;
        /**
         * Banner sources keyed by identifier; each entry holds a portrait and a landscape value,
         * both Integer resource ids or both String URLs.
         */
        private final HashMap<String, HashMap<String, Object>> _banners = new HashMap<>();
        /**
         * Keeps insertion order, which the HashMap does not, and is the list that positions are
         * mapped onto.
         */
        private final ArrayList<String> _bannerIdentifiers = new ArrayList<>();
        private final OnClickListener _listener;

        public BannerAdapter(final OnClickListener listener) {
            super();

            _listener = listener;
        }

        public void clear() {
            _banners.clear();
            _bannerIdentifiers.clear();

            notifyDataSetChanged();
        }

        /**
         * Ignored when both sources are null, the identifier is null, or the identifier is already
         * present, so a duplicate id never replaces an earlier banner.
         */
        public void addBanner(
                @NonNull final Object portraitResource,
                @NonNull final Object landscapeResource,
                @NonNull final String identifier) {
            if ((portraitResource != null || landscapeResource != null) && identifier != null && !_bannerIdentifiers.contains(identifier)) {
                final HashMap<String, Object> banner = new HashMap<>();
                banner.put("portrait", portraitResource);
                banner.put("landscape", landscapeResource);

                _bannerIdentifiers.add(identifier);
                _banners.put(identifier, banner);

                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            // With zero or one banner the real size is returned, so a single banner shows as one
            // page with nothing to swipe to.
            return _banners.size() > 1 ? NUMBER_OF_PAGES : _banners.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
            // A fresh BannerView is built for each page; positionToIndex maps e.g. position 7 with
            // three banners to index 1.
            final String identifier = _bannerIdentifiers.get(positionToIndex(position));
            final HashMap<String, Object> properties = _banners.get(identifier);

            final Object portraitProperty = properties != null ? properties.get("portrait") : null;
            final Object landscapeProperty = properties != null ? properties.get("landscape") : null;

            final BannerView bannerView = new BannerView(getContext());
            bannerView.setIdentifier(identifier);
            bannerView.setOnClickListener(_listener);
            bannerView.setScaleType(_scaleType);
            bannerView.setOrientation(_orientation);

            // Both sources must be the same type; the public addBanner overloads supply either two
            // Integers or two Strings.
            if (portraitProperty instanceof Integer && landscapeProperty instanceof Integer) {
                bannerView.setBannerResources((int) portraitProperty, (int) landscapeProperty);
            } else if (portraitProperty instanceof String && landscapeProperty instanceof String) {
                bannerView.setBannerUrls((String) portraitProperty, (String) landscapeProperty);
            }

            container.addView(bannerView);

            return bannerView;
        }

        @Override
        public void destroyItem(
            @NonNull final ViewGroup container,
            final int position,
            @NonNull final Object object) {
            if (object instanceof BannerView) {
                final BannerView view = (BannerView) object;

                view.recycle();
            }

            container.removeView((View) object);
        }

        private int positionToIndex(final int position) {
            return position % _banners.size();
        }


        /**
         * POSITION_NONE makes the pager destroy and rebuild every live page on
         * notifyDataSetChanged, which is how orientation and scale type changes reach pages
         * already shown.
         */
        @Override
        public int getItemPosition(@NonNull final Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(@NonNull final View view, @NonNull final Object item){
            return view == item;
        }
    }

    // </editor-fold>

    public BannerRotatorView(final Context context) {
        this(context, null);
    }

    public BannerRotatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setAdapter(_bannerAdapter);

        // Each tick advances one page and re-posts itself, so after start the rotation continues
        // until stop removes the pending message. Example: at page 999 of 1000 the next item is 0;
        // with one banner the count is 1 and the item stays 0.
        _handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                final int count = _bannerAdapter.getCount();
                if (count > 0) {
                    setCurrentItem((getCurrentItem() + 1) % count);
                }

                _handler.sendEmptyMessageDelayed(TICK_MESSAGE, TIMER_FREQUENCY);

                return true;
            }
        });
    }

    public void start() {
        _handler.sendEmptyMessageDelayed(TICK_MESSAGE, TIMER_FREQUENCY);
    }

    public void stop() {
        _handler.removeMessages(TICK_MESSAGE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (_resumeOnAttach) {
            _resumeOnAttach = false;
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Must be read before stop clears the queue.
        _resumeOnAttach = _handler.hasMessages(TICK_MESSAGE);
        stop();

        super.onDetachedFromWindow();
    }

    public void addBanner(
            @DrawableRes final int portraitResource,
            @DrawableRes final int landscapeResource,
            @NonNull final String identifier) {
        addBannerInternal(portraitResource, landscapeResource, identifier);
    }

    public void addBanner(
            final String portraitUrl,
            final String landscapeUrl,
            @NonNull final String identifier) {
        // Null and empty URLs are both passed as an empty String, so the adapter's non-null check
        // passes and its String branch still applies.
        addBannerInternal(
            (portraitUrl == null || portraitUrl.isEmpty()) ? "" : portraitUrl,
            (landscapeUrl == null || landscapeUrl.isEmpty()) ? "" : landscapeUrl,
            identifier);
    }

    private void addBannerInternal(
            final Object portraitProperty,
            final Object landscapeProperty,
            @NonNull final String identifier) {
        _bannerAdapter.addBanner(portraitProperty, landscapeProperty, identifier);

        // Paging is enabled only when the adapter reports more than one page, that is, when there
        // are two or more banners.
        setEnabled(_bannerAdapter.getCount() > 1);
    }

    /**
     * Returns the adapter's page count, which is 1000 rather than the number of banners once two
     * or more have been added.
     */
    public int getBannerCount() {
        return _bannerAdapter.getCount();
    }

    /**
     * Stops rotation as well as clearing; adding banners afterwards does not restart it until
     * start is called or a touch is released.
     */
    public void removeBanners() {
        stop();

        _bannerAdapter.clear();
    }

    public void setOrientation(final DeviceUtils.Orientation orientation) {
        _orientation = orientation;

        _bannerAdapter.notifyDataSetChanged();
    }

    public void setScaleType(final ImageView.ScaleType scaleType) {
        _scaleType = scaleType;

        _bannerAdapter.notifyDataSetChanged();
    }

    public void setOnBannerClickListener(final OnBannerClickListener listener) {
        _listener = listener;
    }

    /**
     * The adapter was given this view as every page's click listener, so all page clicks arrive
     * here.
     */
    @Override
    public void onClick(final View view) {
        if (view instanceof BannerView) {
            if (_listener != null) {
                _listener.onBannerClick((BannerView) view);
            }
        }
    }

    /**
     * Down and move cancel the pending tick, while up and cancel queue a new one, so rotation
     * resumes a full ten seconds after the user lets go.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Pause the rotation while the user touches the pager
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            _handler.removeMessages(TICK_MESSAGE);
            break;
        case MotionEvent.ACTION_CANCEL:
            _handler.sendEmptyMessageDelayed(TICK_MESSAGE, TIMER_FREQUENCY);
            break;
        case MotionEvent.ACTION_UP:
            _handler.sendEmptyMessageDelayed(TICK_MESSAGE, TIMER_FREQUENCY);
            break;
        case MotionEvent.ACTION_DOWN:
            _handler.removeMessages(TICK_MESSAGE);
            break;
        }

        return super.onTouchEvent(event);
    }

    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
