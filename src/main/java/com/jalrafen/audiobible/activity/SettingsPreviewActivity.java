package com.jalrafen.audiobible.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.view.BookView;

/**
 * Base for settings screens that preview the Bible text. After onCreate it styles the view
 * R.id.settings_preview_book_view from the stored text settings and appearance.
 */
public class SettingsPreviewActivity extends BaseActivity {

    /**
     * Runs after the subclass's onCreate, so its layout and state are in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        BookView bookView = findViewById(R.id.settings_preview_book_view);
        if (bookView != null) {
            AppearanceStyle style = UserSettings.getObject("appearance", AppearanceStyle.class);
            customizeBookView(bookView, style != null ? style : AppearanceStyle.SYSTEM);
        }
    }

    /**
     * The light and dark styles use fixed colours; only the system style uses the colours the user
     * chose (the settings screen allows editing them only then).
     */
    protected void customizeBookView(BookView bookView, AppearanceStyle style) {
        bookView.setTypeface(Typeface.create(UserSettings.getString("font"), Typeface.NORMAL));
        bookView.setTextSize(TypedValue.COMPLEX_UNIT_SP, UserSettings.getInt("fontSize", 16));
        bookView.setIndicatorStyle(UserSettings.getInt("currentVerseIndicatorStyle", BookView.INDICATOR_HIGHLIGHT));

        switch (style) {
            case LIGHT:
                bookView.setTextColor(getResources().getColor(R.color.black_color, null));
                bookView.setBackgroundColor(AppSettings.getBoolean("useChineseBackgroundColors") ? getResources().getColor(R.color.cn_cream_color, null) : Color.WHITE);
                bookView.setSelectedVerseTextColor(getResources().getColor(R.color.black_color, null));
                bookView.setSelectedVerseIndicatorColor(getResources().getColor(R.color.gray_color, null));
                break;
            case DARK:
                bookView.setTextColor(getResources().getColor(R.color.white_color, null));
                bookView.setBackgroundColor(getResources().getColor(R.color.bible_dark_mode_background, null));
                bookView.setSelectedVerseTextColor(getResources().getColor(R.color.white_color, null));
                bookView.setSelectedVerseIndicatorColor(getResources().getColor(R.color.gray_color, null));
                break;
            default:
                bookView.setTextColor(UserSettings.getInt("textColor"));
                bookView.setBackgroundColor(UserSettings.getInt("textBackgroundColor"));
                bookView.setSelectedVerseTextColor(UserSettings.getInt("currentVerseTextColor"));
                bookView.setSelectedVerseIndicatorColor(UserSettings.getInt("currentVerseIndicatorColor"));
                break;
        }
    }
}
