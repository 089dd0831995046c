/*
 * Chooses between a portrait and a landscape banner image and shows it, either from resources or
 * from urls. Each setter that supplies images clears the other kind, and urls take precedence
 * whenever either url is non-null. The orientation is resolved each time updateImage runs:
 * LANDSCAPE, or UNKNOWN while the screen is landscape, selects the landscape image. The identifier
 * is only stored for callers and takes no part in the choice.
 */
package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.jalrafen.audiobible.util.DeviceUtils;

/**
 * One banner page of BannerRotatorView: shows the portrait or the landscape image, from resources
 * or from urls, for the orientation it is given (UNKNOWN follows the screen). A missing image for
 * that orientation (resource -1, empty url) falls back to the other one.
 */
public class BannerView extends FSImageView {

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private String _identifier;
    private DeviceUtils.Orientation _orientation = DeviceUtils.Orientation.UNKNOWN;
    /**
     * -1 marks no resource for that orientation.
     */
    private int _portraitResource = -1;
    private int _landscapeResource = -1;
    private String _portraitUrl;
    private String _landscapeUrl;

    // </editor-fold>

    public BannerView(final Context context) {
        super(context);
    }

    public String getIdentifier() {
        return _identifier;
    }

    public void setIdentifier(final String identifier) {
        _identifier = identifier;
    }

    public void setOrientation(final DeviceUtils.Orientation orientation) {
        _orientation = orientation;

        updateImage();
    }

    public void setBannerResources(final int portraitResource, final int landscapeResource) {
        _portraitResource = portraitResource;
        _landscapeResource = landscapeResource;
        // Clearing the urls sends updateImage down the resource branch.
        _portraitUrl = null;
        _landscapeUrl = null;

        updateImage();
    }

    public void setBannerUrls(final String portraitUrl, final String landscapeUrl) {
        _portraitUrl = portraitUrl;
        _landscapeUrl = landscapeUrl;
        _portraitResource = -1;
        _landscapeResource = -1;

        updateImage();
    }

    private void updateImage() {
        // With UNKNOWN the screen configuration is read only when a setter calls this.
        final boolean landscape = _orientation == DeviceUtils.Orientation.LANDSCAPE
            || (_orientation == DeviceUtils.Orientation.UNKNOWN
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // A non-null url of either orientation picks this branch, even if it is empty.
        if (_portraitUrl != null || _landscapeUrl != null) {
            final String preferred = landscape ? _landscapeUrl : _portraitUrl;
            final String other = landscape ? _portraitUrl : _landscapeUrl;

            // Example: landscape with an empty landscape url and a portrait url loads the portrait
            // one; if both are empty, the image is cleared.
            setImageURL(!TextUtils.isEmpty(preferred) ? preferred : other);
        } else {
            final int preferred = landscape ? _landscapeResource : _portraitResource;
            final int other = landscape ? _portraitResource : _landscapeResource;
            final int resource = preferred != -1 ? preferred : other;

            // With both resources -1 the current image is left as it is.
            if (resource != -1) {
                setImageResource(resource);
            }
        }
    }
}
