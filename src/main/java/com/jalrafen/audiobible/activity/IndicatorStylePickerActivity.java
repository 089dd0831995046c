/*
 * buttonForStyle and onCheckedChanged map between style values and radio button ids in opposite
 * directions, each falling back to highlight for anything it does not know. The stored style is
 * kept as the original and as a working value; only the working value follows the user's picks and
 * the preview, and onDestroy compares the two.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.view.BookView;

/**
 * Picks how the current verse is marked (setting "currentVerseIndicatorStyle": 0 none,
 * 1 highlight, 2 underline, 3 bold) and previews it in the book view. The choice is saved when the
 * screen closes, if it changed.
 */
public class IndicatorStylePickerActivity extends SettingsPreviewActivity implements RadioGroup.OnCheckedChangeListener {
    private int _originalStyle;
    private int _style;
    private BookView _bookView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_indicator_style_picker);
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.indicator_style_picker_title);

            _bookView = findViewById(R.id.settings_preview_book_view);
            // Highlight is the style used when none is stored.
            _originalStyle = _style = UserSettings.getInt(UserSettings.CURRENT_VERSE_INDICATOR_STYLE, BookView.INDICATOR_HIGHLIGHT);

            RadioGroup group = findViewById(R.id.indicator_style_picker_group);
            // The button is checked before the listener is set, so opening the screen neither
            // changes _style nor repaints the preview.
            group.check(buttonForStyle(_style));
            group.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.indicator_style_picker_none_button) {
            _style = BookView.INDICATOR_NONE;
        } else if (checkedId == R.id.indicator_style_picker_underline_button) {
            _style = BookView.INDICATOR_UNDERLINE;
        } else if (checkedId == R.id.indicator_style_picker_bold_button) {
            _style = BookView.INDICATOR_BOLD;
        } else {
            // Any other id, including -1 from a cleared group, counts as highlight.
            _style = BookView.INDICATOR_HIGHLIGHT;
        }

        if (_bookView != null) {
            _bookView.setIndicatorStyle(_style);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // An unknown stored value such as 7 checks the highlight button but stays in _style, so
        // nothing is written unless the user picks a button.
        if (_style != _originalStyle) {
            UserSettings.setInt(UserSettings.CURRENT_VERSE_INDICATOR_STYLE, _style);
        }
    }

    private static int buttonForStyle(int style) {
        switch (style) {
            case BookView.INDICATOR_NONE:
                return R.id.indicator_style_picker_none_button;
            case BookView.INDICATOR_UNDERLINE:
                return R.id.indicator_style_picker_underline_button;
            case BookView.INDICATOR_BOLD:
                return R.id.indicator_style_picker_bold_button;
            default:
                return R.id.indicator_style_picker_highlight_button;
        }
    }
}
