/*
 * Keeps a working copy and an original of the font and size read from UserSettings, lets the radio
 * group and seek bar change the working copy while pushing each change straight into the preview
 * book view, and compares the two copies in save when the screen is destroyed. The radio buttons
 * are built at run time from the two parallel string arrays of getAvailableFonts, each tagged with
 * its font value so the checked button can be turned back into that value. Size and seek bar
 * progress differ by the minimum size from resources.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.view.BookView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Edits the text font ("font") and size ("fontSize") settings with a preview in the book view. The
 * choice is saved on destroy, only for the values that changed.
 */
public class FontPickerActivity extends SettingsPreviewActivity implements RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
    private BookView _bookView;
    private TextView _sizeTextView;

    /**
     * Values as read at start; save compares against them so untouched settings are not written.
     */
    private String _originalFont;
    private String _font;
    private int _originalSize;
    private int _size;
    /**
     * Read in onCreate and added to seek bar progress to get the size in sp.
     */
    private int _minSize;

    /**
     * The fonts offered: first holds the stored values (font family names), second their display
     * names, in the same order.
     */
    public static Pair<ArrayList<String>, ArrayList<String>> getAvailableFonts(Context context)
    {
        Resources res = context.getResources();

        // onCreate reads both lists with the same index, so the two arrays must have the same
        // length and order.
        return new Pair<>(
                new ArrayList<>(Arrays.asList(res.getStringArray(R.array.font_picker_font_values))),
                new ArrayList<>(Arrays.asList(res.getStringArray(R.array.font_picker_font_names))));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (isFinishing())
        {
            return;
        }

        setContentView(R.layout.activity_font_picker);

        setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.font_picker_title);

        _bookView = findViewById(R.id.settings_preview_book_view);
        _sizeTextView = findViewById(R.id.font_picker_size_text_view);

        _originalFont = _font = UserSettings.getString("font");
        // 16 is used when no size is stored.
        _originalSize = _size = UserSettings.getInt("fontSize", 16);

        // One radio button per font, each drawn in its own font. The stored font is checked before
        // the listener is set, so opening the screen changes nothing.
        RadioGroup fontGroup = findViewById(R.id.font_picker_font_group);
        Pair<ArrayList<String>, ArrayList<String>> fonts = getAvailableFonts(this);

        for (int i = 0; i < fonts.first.size(); i++)
        {
            String value = fonts.first.get(i);

            RadioButton button = new RadioButton(this);
            button.setId(View.generateViewId());
            button.setTag(value);
            button.setText(fonts.second.get(i));
            button.setTypeface(Typeface.create(value, Typeface.NORMAL));
            fontGroup.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // A null or unlisted stored font leaves no button checked; _font keeps the stored
            // value until the user picks one.
            if (value.equalsIgnoreCase(_font))
            {
                fontGroup.check(button.getId());
            }
        }

        fontGroup.setOnCheckedChangeListener(this);

        // SeekBar counts from 0, so its progress is the size above the minimum.
        _minSize = getResources().getInteger(R.integer.font_picker_min_size);
        SeekBar sizeSeekBar = findViewById(R.id.font_picker_size_seek_bar);
        sizeSeekBar.setMax(getResources().getInteger(R.integer.font_picker_max_size) - _minSize);
        // With a minimum of 10, a maximum of 30 and size 16, the bar runs 0 to 20 and starts at 6.
        sizeSeekBar.setProgress(_size - _minSize);
        sizeSeekBar.setOnSeekBarChangeListener(this);

        updateSizeText();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // If onCreate returned early, both fonts are null and both sizes 0, so save writes
        // nothing.
        save();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        View button = group.findViewById(checkedId);

        // A cleared group reports id -1, which finds no view and leaves the font unchanged.
        if (button != null)
        {
            _font = (String) button.getTag();
            _bookView.setTypeface(Typeface.create(_font, Typeface.NORMAL));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Progress 6 over a minimum of 10 gives 16 sp.
        _size = _minSize + progress;
        _bookView.setTextSize(TypedValue.COMPLEX_UNIT_SP, _size);

        updateSizeText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    private void updateSizeText()
    {
        _sizeTextView.setText(getString(R.string.font_picker_size_format, _size));
    }

    private void save()
    {
        // Objects.equals also covers a null original font.
        if (!Objects.equals(_font, _originalFont))
        {
            UserSettings.setString("font", _font);
        }

        if (_size != _originalSize)
        {
            UserSettings.setInt("fontSize", _size);
        }
    }
}
