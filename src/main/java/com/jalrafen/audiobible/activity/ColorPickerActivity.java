package com.jalrafen.audiobible.activity;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.view.BookView;
import com.jalrafen.audiobible.view.SingleCheckedGroup;
import com.google.common.collect.HashBiMap;

import java.util.Objects;

/**
 * Edits one int color setting, named by the COLOR_PROPERTY_KEY extra, and previews it in the book
 * view. The choice is saved on destroy only if it differs from the stored value.
 */
public class ColorPickerActivity extends SettingsPreviewActivity implements SingleCheckedGroup.OnCheckedChangeListener
{
    public static final String COLOR_PROPERTY_KEY = "colorProperty";

    private BookView _bookView;
    private SingleCheckedGroup _colorGroup;

    private String _key;
    private int _originalColor;
    private int _color;

    /**
     * Maps button ID to color and back. HashBiMap rejects a color already bound to another button,
     * so every palette color must be distinct.
     */
    private HashBiMap<Integer, Integer> _colorMap;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_color_picker);

        setDisplayHomeAsUpEnabled(true);

        _bookView = findViewById(R.id.settings_preview_book_view);
        _colorGroup = findViewById(R.id.color_picker_button_group);
        _colorGroup.setOnCheckedChangeListener(this);

        setInitialValues();

        setTitle();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Saving here means every way of leaving the screen keeps the last checked color. There is
        // no cancel path.
        save();
    }

    @Override
    public void onCheckedChanged(SingleCheckedGroup group, int checkedId)
    {
        // Button IDs not in the current palette map to Color.BLACK.
        int color = getCorrespondingColor(checkedId);

        // Checking the color already in effect leaves the preview untouched.
        if (_color != color)
        {
            _color = color;

            updateSample();
        }
    }

    /**
     * Retrieves the current color value and determines which button is checked.
     */
    private void setInitialValues()
    {
        Resources res = getResources();

        _colorMap = HashBiMap.create();

        _key = getIntent().getStringExtra(COLOR_PROPERTY_KEY);

        if (_key != null)
        {
            // The starting value is kept so save() can skip writing when nothing changed.
            _originalColor = _color = UserSettings.getInt(_key);

            // The Chinese background palette applies only to the text background, and only when
            // the app setting is on. In that case it replaces the standard palette entirely.
            if (_key.equalsIgnoreCase("textBackgroundColor") && AppSettings.getBoolean("useChineseBackgroundColors"))
            {
                _colorMap.put(R.id.color_picker_color_button_cn_blue, res.getColor(R.color.cn_blue_color, null));
                _colorMap.put(R.id.color_picker_color_button_cn_cream, res.getColor(R.color.cn_cream_color, null));
                _colorMap.put(R.id.color_picker_color_button_cn_gray, res.getColor(R.color.cn_gray_color, null));
                _colorMap.put(R.id.color_picker_color_button_cn_green, res.getColor(R.color.cn_green_color, null));

                findViewById(R.id.color_picker_standard_color_container).setVisibility(View.GONE);
            }
            else
            {
                _colorMap.put(R.id.color_picker_color_button_black, res.getColor(R.color.black_color, null));
                _colorMap.put(R.id.color_picker_color_button_blue, res.getColor(R.color.blue_color, null));
                _colorMap.put(R.id.color_picker_color_button_blue_sky, res.getColor(R.color.blue_sky_color, null));
                _colorMap.put(R.id.color_picker_color_button_gray, res.getColor(R.color.gray_color, null));
                _colorMap.put(R.id.color_picker_color_button_gray_dark, res.getColor(R.color.gray_dark_color, null));
                _colorMap.put(R.id.color_picker_color_button_green, res.getColor(R.color.green_color, null));
                _colorMap.put(R.id.color_picker_color_button_green_light, res.getColor(R.color.green_light_color, null));
                _colorMap.put(R.id.color_picker_color_button_khaki, res.getColor(R.color.khaki_color, null));
                _colorMap.put(R.id.color_picker_color_button_red, res.getColor(R.color.red_color, null));
                _colorMap.put(R.id.color_picker_color_button_salmon, res.getColor(R.color.salmon_dark_color, null));
                _colorMap.put(R.id.color_picker_color_button_white, res.getColor(R.color.white_color, null));
                _colorMap.put(R.id.color_picker_color_button_yellow, res.getColor(R.color.yellow_color, null));

                findViewById(R.id.color_picker_chinese_standalone_color_container).setVisibility(View.GONE);
            }

            // A stored color not in the palette checks the black button. _color and the preview are
            // then restored to the stored value.
            _colorGroup.check(getCorrespondingButtonID(_color));
            _color = _originalColor;
            updateSample();
        }
        else // The parent activity didn't supply the key of the color to edit, just finish() the activity.
        {
            // With no key, setTitle and save() both do nothing, so finishing leaves the setting
            // unchanged.
            finish();
        }
    }

    /**
     * Sets the title of this activity based on the color type being edited.
     */
    private void setTitle()
    {
        if (_key != null)
        {
            // Keys must match those in updateSample. Unknown keys keep the default title.
            switch (_key)
            {
                case "textColor":
                    setTitle(R.string.user_settings_text_category_text_color);
                    break;
                case "textBackgroundColor":
                    setTitle(R.string.user_settings_text_category_text_background_color);
                    break;
                case "currentVerseTextColor":
                    setTitle(R.string.user_settings_text_category_current_verse_color);
                    break;
                case "currentVerseIndicatorColor":
                    setTitle(R.string.user_settings_text_category_current_verse_indicator_color);
                    break;
            }
        }
    }

    /**
     * Updates the color of the sample text in the preview area.
     */
    private void updateSample()
    {
        if (_key != null)
        {
            switch (_key)
            {
                case "textColor":
                    _bookView.setTextColor(_color);
                    break;
                case "textBackgroundColor":
                    _bookView.setBackgroundColor(_color);
                    break;
                case "currentVerseTextColor":
                    _bookView.setSelectedVerseTextColor(_color);
                    break;
                case "currentVerseIndicatorColor":
                    _bookView.setSelectedVerseIndicatorColor(_color);
                    break;
            }
        }
    }

    /**
     * Saves the selected value if it differs from the original value.
     */
    private void save()
    {
        // Nothing is written when the key is missing or the color is unchanged.
        if ((_key != null) && (_color != _originalColor))
        {
            UserSettings.setInt(_key, _color);
        }
    }

    /**
     * Retrieves the resource ID of the color picker button to check that corresponds to the given color.
     * @param color The color.
     * @return The resource ID of the button that corresponds to the given color.
     */
    private int getCorrespondingButtonID(int color)
    {
        if (_colorMap.containsValue(color))
        {
            // The containsValue check above guarantees a mapping, so the inverse lookup is never
            // null.
            return Objects.requireNonNull(_colorMap.inverse().get(color));
        }

        return R.id.color_picker_color_button_black;
    }

    /**
     * Retrieves the color corresponding to the given ID of the color picker button.
     * @param id The ID of the color picker button.
     * @return The color corresponding to the ID of the color picker button.
     */
    private int getCorrespondingColor(int id)
    {
        if (_colorMap.containsKey(id))
        {
            return Objects.requireNonNull(_colorMap.get(id));
        }

        return Color.BLACK;
    }
}
