/*
 * Base activity for TV screens. It applies the user's preferred language before any resources
 * load, shows errors in a leanback error fragment laid over the content, and reports a screen name
 * to analytics only while the screen is resumed. A subclass sets the name with setGAScreenName,
 * and onResume reads it, so it must be set before resume to be reported; onPause clears it.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.leanback.app.ErrorSupportFragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.util.Locale;

public class TvActivity extends LanguageAwareActivity
{
    private String _googleAnalyticsScreenName;

    public void setGAScreenName(String ga_screen_name)
    {
        this._googleAnalyticsScreenName = ga_screen_name;
    }

    /**
     * The fragment is added over android.R.id.content. Its OK button removes the fragment first
     * and then calls the optional listener, so a null listener simply dismisses the error.
     */
    public void showErrorMsg(String msg, final View.OnClickListener clickListener)
    {
        final ErrorSupportFragment fragment = new ErrorSupportFragment();
        fragment.setTitle(getString(R.string.app_name));
        fragment.setMessage(msg);
        fragment.setDefaultBackground(true);
        fragment.setButtonText(getString(R.string.ok));
        fragment.setButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TvActivity.this.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                if (clickListener != null)
                {
                    clickListener.onClick(view);
                }
            }
        });
        TvActivity.this.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    @Override
    protected void attachBaseContext(Context context)
    {
        // A missing or empty "preferredLanguage" setting falls back to the device default locale.
        // Any other value is used as the language of a new Locale.
        String language = UserSettings.getString("preferredLanguage", null);
        Locale locale = TextUtils.isEmpty(language) ? Locale.getDefault() : new Locale(language);
        super.attachBaseContext(LanguageUtils.attachLocale(context, locale));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A null or empty name clears the analytics screen name, so the previous screen's name is
        // not reported for this one.
        if (this._googleAnalyticsScreenName == null || this._googleAnalyticsScreenName.isEmpty())
        {
            AnalyticsTracker.Tracker().setScreenName(null);
        }
        else
        {
            AnalyticsTracker.Tracker().setScreenName(this._googleAnalyticsScreenName);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AnalyticsTracker.Tracker().setScreenName(null);
    }
}
