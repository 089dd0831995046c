/*
 * Gives leanback TV screens a shared base: a subclass picks a browse or a vertical-grid fragment
 * with setFragmentClass, and the setters for adapter, title, badge, headers and column count then
 * forward to whichever fragment was created, doing nothing before that call. A wait overlay
 * swallows every key except Back while it is shown. A BackgroundManager attached to the window in
 * onCreate shows a background image that Glide loads. Item clicks from either fragment end in
 * onItemClicked(Object), which subclasses override, and playMedia starts the video or audio
 * playback activity for a media item.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BaseSupportFragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;

public abstract class TvBrowseActivity extends TvActivity implements OnItemViewClickedListener {
    private View _waitOverlay;
    private TextView _waitTextView;
    /**
     * setFragmentClass sets this or the grid fragment according to the fragment's type; every
     * forwarding setter checks this one first, then the grid.
     */
    private BrowseSupportFragment _browseFragment;
    private VerticalGridSupportFragment _gridFragment;
    private BackgroundManager _backgroundManager;
    /**
     * True from showWaitIndicator until hideWaitIndicator; onKeyDown reads it to block input.
     */
    private boolean _waitShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tv_browse);

        _waitOverlay = findViewById(R.id.tv_browse_wait_overlay);
        _waitTextView = findViewById(R.id.tv_browser_wait_text_view);
        _backgroundManager = BackgroundManager.getInstance(this);
        // Attaching to the window lets the background sit behind whichever fragment fills the
        // container.
        _backgroundManager.attach(getWindow());
        // Starts with no background bitmap until a subclass supplies an image URL.
        setBackgroundImage(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the overlay is up, every key but Back is consumed, so focus cannot move around the
        // fragment underneath; Back still reaches the default handling.
        if (_waitShowing && keyCode != KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    protected void setFragmentClass(Class<? extends BaseSupportFragment> fragmentClass) {
        try {
            // Creates the fragment reflectively, so the class needs an accessible no-argument
            // constructor; if creation fails, the stack trace is printed and no fragment is shown.
            BaseSupportFragment fragment = fragmentClass.newInstance();

            if (fragment instanceof BrowseSupportFragment) {
                _browseFragment = (BrowseSupportFragment)fragment;
                _browseFragment.setBrandColor(getResources().getColor(R.color.app_bar_color, null));
            } else if (fragment instanceof VerticalGridSupportFragment) {
                _gridFragment = (VerticalGridSupportFragment)fragment;

                // The grid presenter is installed, then read back and given 3 columns as a default
                // that setGridColumnCount can change later.
                VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
                _gridFragment.setGridPresenter(gridPresenter);
                VerticalGridPresenter presenter = (VerticalGridPresenter)_gridFragment.getGridPresenter();
                presenter.setNumberOfColumns(3);
            } else {
                throw new IllegalArgumentException("Class must be either BrowseFragment or VerticalGridFragment.");
            }

            // An empty list adapter is installed at once, which also registers this activity as
            // the click listener before any subclass data arrives.
            setAdapter(new ArrayObjectAdapter(new ListRowPresenter()));

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        } catch(IllegalAccessException ie) {
            ie.printStackTrace();
        } catch(InstantiationException ie) {
            ie.printStackTrace();
        }
    }

    /**
     * Replacing the adapter also registers this activity as the click listener again on the active
     * fragment.
     */
    protected void setAdapter(ObjectAdapter adapter) {
        if (_browseFragment != null) {
            _browseFragment.setAdapter(adapter);
            _browseFragment.setOnItemViewClickedListener(this);
        } else if (_gridFragment != null) {
            _gridFragment.setAdapter(adapter);
            _gridFragment.setOnItemViewClickedListener(this);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (_browseFragment != null) {
            _browseFragment.setTitle(title.toString());
        } else if (_gridFragment != null) {
            _gridFragment.setTitle(title.toString());
        }
    }

    @Override
    public void setTitle(int title) {
        setTitle(getString(title));
    }

    protected void setBadgeDrawable(Drawable drawable) {
        if (_browseFragment != null) {
            _browseFragment.setBadgeDrawable(drawable);
        } else if (_gridFragment != null) {
            _gridFragment.setBadgeDrawable(drawable);
        }
    }

    protected void showHeaders(boolean show) {
        if (_browseFragment != null) {
            _browseFragment.setHeadersState(show ? BrowseSupportFragment.HEADERS_ENABLED : BrowseSupportFragment.HEADERS_DISABLED);
        }
    }

    protected void setGridColumnCount(int columnCount) {
        if (_gridFragment != null) {
            VerticalGridPresenter presenter = (VerticalGridPresenter)_gridFragment.getGridPresenter();
            presenter.setNumberOfColumns(columnCount);
        }
    }

    /**
     * An empty or null text hides the label, so showWaitIndicator(null, false) shows a bare
     * overlay; keepBackground picks the translucent overlay color, otherwise color 0, which is
     * fully transparent.
     */
    protected void showWaitIndicator(String text, boolean keepBackground) {
        _waitTextView.setText(text);
        _waitTextView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        int color = 0;

        if (keepBackground) {
            color = getResources().getColor(R.color.tv_overlay_translucent_color, null);
        }

        _waitOverlay.setBackgroundColor(color);
        _waitOverlay.setVisibility(View.VISIBLE);
        _waitShowing = true;
    }

    protected void hideWaitIndicator() {
        _waitOverlay.setVisibility(View.GONE);
        _waitShowing = false;
    }

    protected void setBackgroundImage(String url) {
        // Glide loads the URL as a center-cropped bitmap and caches the transformed result on
        // disk; when the target is cleared, the placeholder drawable replaces the bitmap. A null
        // URL just clears the background.
        if (url != null) {
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            _backgroundManager.setBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            _backgroundManager.setDrawable(placeholder);
                        }
                    });
        } else {
            _backgroundManager.setBitmap(null);
        }
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Drops the leanback view holders and row so subclasses only handle the clicked item.
        onItemClicked(item);
    }

    protected void onItemClicked(Object item) {
    }

    protected void playMedia(MediaItem mediaItem) {
        // Both branches pass the item and use its name as the "startTimeKey" extra; types other
        // than video and audio start nothing.
        if (mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            Intent videoPlayIntent = new Intent(this, TvVideoPlaybackActivity.class);
            videoPlayIntent.putExtra("mediaItem", mediaItem);
            videoPlayIntent.putExtra("startTimeKey", mediaItem.getName());
            startActivity(videoPlayIntent);
        } else if (mediaItem.getType() == MediaItem.MediaType.AUDIO) {
            Intent audioIntent = new Intent(this, TvAudioPlaybackActivity.class);
            audioIntent.putExtra("startTimeKey", mediaItem.getName());
            audioIntent.putExtra("mediaItem", mediaItem);
            startActivity(audioIntent);
        }
    }

}
