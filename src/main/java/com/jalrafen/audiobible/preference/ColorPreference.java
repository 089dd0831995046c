/*
 * Shows the persisted color as the background of an indicator view in the preference row. Each
 * constructor installs the color widget layout. onBindViewHolder captures the indicator and paints
 * it, and refreshValue can be called again after the stored int changes to repaint without
 * rebinding.
 */
package com.jalrafen.audiobible.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.jalrafen.audiobible.R;

/**
 * Used for preference items that allow the user to choose a color.
 */
public class ColorPreference extends Preference {
    /**
     * Indicator from the most recent bind; null before the first bind, when refreshValue paints
     * nothing.
     */
    private View _colorView;

    public ColorPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.preference_widget_color);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_color);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWidgetLayoutResource(R.layout.preference_widget_color);

    }

    /**
     * Refreshes the value of the top level preference view.
     */
    public void refreshValue() {
        int defaultValue = Color.BLACK;
        // Black is shown when no color has been persisted.
        int color = getPersistedInt(defaultValue);
        if (_colorView != null) {
            _colorView.setBackgroundColor(color);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML defaultValue is read as an int, falling back to black when absent.
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onPrepareForRemoval() {
        super.onPrepareForRemoval();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        _colorView = holder.findViewById(R.id.preference_color_indicator);
        refreshValue();
    }
}
