/*
 * Static helpers that build MediaRoute2Info and TracingConfig builders, or assign a color-space or
 * bitmap-config field on a BitmapFactory.Options object that the caller passes in.
 */
package androidx.tracing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaRoute2Info;
import android.webkit.TracingConfig;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * The platform builder takes a route id and a display name, both required.
     */
    public static MediaRoute2Info.Builder m(String str, CharSequence charSequence) {
        return new MediaRoute2Info.Builder(str, charSequence);
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static void m_3() {
    }

    public static void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    /**
     * Sets the requested input color space, whereas m$1 below writes the output field
     * outColorSpace on the same options.
     */
    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void m$1(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
