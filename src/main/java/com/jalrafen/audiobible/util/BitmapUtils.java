package com.jalrafen.audiobible.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.jalrafen.audiobible.R;

/**
 * Images for menu items: drawables named by a "resource://name" url, and placeholders shown
 * while a remote image loads.
 */
public class BitmapUtils {
    private static final int PLACEHOLDER_SIZE = 256;

    private BitmapUtils() {
    }

    /**
     * The drawable resource with this name, or null when there is none or it is not a bitmap.
     */
    public static Bitmap loadBitmapResource(Resources resources, String name) {
        int id = resources.getIdentifier(name, "drawable", R.class.getPackage().getName());
        if (id == 0)
            return null;
        return BitmapFactory.decodeResource(resources, id);
    }

    /**
     * A grey square with the title written across its middle, in white.
     */
    public static Drawable createPlaceHolder(Resources resources, String title) {
        Bitmap bitmap = Bitmap.createBitmap(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0x75, 0x75, 0x75));
        if (!TextUtils.isEmpty(title)) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(PLACEHOLDER_SIZE / 8f);
            String text = TextUtils.ellipsize(title, new android.text.TextPaint(paint), PLACEHOLDER_SIZE * 0.9f, TextUtils.TruncateAt.END).toString();
            float y = PLACEHOLDER_SIZE / 2f - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(text, PLACEHOLDER_SIZE / 2f, y, paint);
        }
        return new BitmapDrawable(resources, bitmap);
    }
}
