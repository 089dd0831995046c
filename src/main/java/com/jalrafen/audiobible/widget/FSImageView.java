package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;

/**
 * ImageView that loads remote images (through Glide and the app's OkHttp client) and shows a
 * placeholder while loading and when the load fails.
 */
public class FSImageView extends ImageView {

    public FSImageView(final Context context) {
        super(context);
    }

    public FSImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FSImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageURL(@Nullable final String url) {
        setImageURL(url, 0);
    }

    /**
     * A placeholder of 0 means none.
     */
    public void setImageURL(@Nullable final String url, @DrawableRes final int placeholder) {
        setImageURL(url, placeholder, 0, 0, null);
    }

    /**
     * Loads the image scaled to width x height pixels when both are positive, and reports the
     * result to the listener when one is given.
     */
    public void setImageURL(
            @Nullable final String url,
            @DrawableRes final int placeholder,
            final int width,
            final int height,
            @Nullable final RequestListener<Drawable> listener) {
        load(url, placeholder != 0 ? ContextCompat.getDrawable(getContext(), placeholder) : null,
            width, height, listener);
    }

    /**
     * http and https URIs are loaded remotely; any other URI is loaded as ImageView does.
     */
    @Override
    public void setImageURI(@Nullable final Uri uri) {
        setImageURI(uri, (Drawable) null);
    }

    public void setImageURI(@Nullable final Uri uri, @DrawableRes final int placeholder) {
        setImageURI(uri, placeholder != 0 ? ContextCompat.getDrawable(getContext(), placeholder) : null);
    }

    public void setImageURI(@Nullable final Uri uri, @Nullable final Drawable placeholder) {
        load(uri != null ? uri.toString() : null, placeholder, 0, 0, null);
    }

    /**
     * Cancels a pending load and drops the image.
     */
    public void recycle() {
        // The application's request manager finds the request whichever manager started it, and
        // works while the activity is being destroyed.
        Glide.with(getContext().getApplicationContext()).clear(this);

        setImageDrawable(null);
    }

    /**
     * A null or empty url cancels any pending load and shows the placeholder alone.
     */
    private void load(
            @Nullable final String url,
            @Nullable final Drawable placeholder,
            final int width,
            final int height,
            @Nullable final RequestListener<Drawable> listener) {
        if (url == null || url.isEmpty()) {
            Glide.with(getContext().getApplicationContext()).clear(this);
            setImageDrawable(placeholder);
            return;
        }

        // Glide shows the placeholder while loading, and again when the load fails.
        RequestBuilder<Drawable> request = Glide.with(this)
            .load(url)
            .placeholder(placeholder)
            .listener(listener);

        if (width > 0 && height > 0) {
            request = request.override(width, height);
        }

        request.into(this);
    }
}
