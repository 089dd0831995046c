/*
 * Sends analytics to Firebase Analytics through one lazily created instance that all callers
 * share. The first call to Tracker creates it and records the device details once as user
 * properties. Each later call to Tracker sets the user id again if someone is logged in. The event
 * methods build a parameter Bundle with default values and refresh the "Language" user property
 * before logging, so a locale change shows up on the next event.
 */
package com.jalrafen.audiobible.util;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class AnalyticsTracker
{
    /**
     * Created on the first Tracker call and kept for the life of the process.
     */
    private static AnalyticsTracker _analyticsTracker;

    /**
     * Synchronized, so two threads calling at once cannot create two instances or record the
     * device properties twice.
     */
    public static synchronized AnalyticsTracker Tracker()
    {
        if (_analyticsTracker == null)
        {
            _analyticsTracker = new AnalyticsTracker();
            _analyticsTracker.setUserProperties();
        }

        // Runs on every call, not only the first, so a login after creation still sets the user id
        // the next time any caller gets the tracker.
        if (LoginManager.manager() != null && LoginManager.manager().isLoggedIn())
        {
            _analyticsTracker.setUser(LoginManager.manager().getUserSession().getClientID());
        }

        return _analyticsTracker;
    }

    private final FirebaseAnalytics _firebaseAnalytics;

    private AnalyticsTracker()
    {
        // Uses the application context, so the instance does not hold on to an activity.
        _firebaseAnalytics = FirebaseAnalytics.getInstance(BibleApplication.getApplication());
    }

    private void setUserProperties()
    {
        // These Build values do not change while the app runs, so they are sent only once, at
        // creation.
        _firebaseAnalytics.setUserProperty("device", Build.DEVICE);
        _firebaseAnalytics.setUserProperty("device_model", Build.MODEL);
        _firebaseAnalytics.setUserProperty("device_brand", Build.BRAND);
        _firebaseAnalytics.setUserProperty("device_manufacturer", Build.MANUFACTURER);
        _firebaseAnalytics.setUserProperty("design_display_name", Build.DISPLAY);
        _firebaseAnalytics.setUserProperty("hardware", Build.HARDWARE);
        _firebaseAnalytics.setUserProperty("product", Build.PRODUCT);

        // The TV check comes first, so a TV wide enough to pass the tablet check still reports
        // "smart_tv".
        _firebaseAnalytics.setUserProperty("device_category", DeviceUtils.isTv() ? "smart_tv" : (DeviceUtils.isTablet() ? "tablet" : "mobile" ));

        _firebaseAnalytics.setUserProperty("store", AppSettings.getString("storeName"));
    }

    /**
     * Sets the language property before the user id, so both are refreshed in the same call.
     */
    public void setUser(String identifier)
    {
        //Set properties with potential for change so they are updated at every setUser and changes are picked up
        _firebaseAnalytics.setUserProperty("Language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
        _firebaseAnalytics.setUserId(identifier);
    }

    /**
     * Only refreshes the "Language" user property; the name passed in is not used.
     */
    public void setScreenName(String name)
    {
        _firebaseAnalytics.setUserProperty("Language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
    }

    public void sendEventWithCategory(String category, String action, String label, long value)
    {
        Bundle params = new Bundle();

        // A null or empty action or label becomes "unknown", so the key always has a value.
        params.putString("action", TextUtils.isEmpty(action) ? "unknown" : action);
        params.putString("label", TextUtils.isEmpty(label) ? "unknown" : label);
        params.putLong("value", value);
        params.putString("app_language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
        if (BibleApplication.isInBackground())
        {
            // Added only when the app is in the background, for example when an event fires during
            // background playback.
            params.putLong("extend_session", 1);
        }

        //Set properties with potential for change so they are updated at every event and changes are picked up
        _firebaseAnalytics.setUserProperty("Language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
        // Spaces become underscores, so "Audio Player" is logged as "Audio_Player"; a null
        // category throws NullPointerException here.
        _firebaseAnalytics.logEvent(category.replace(' ', '_'), params);
    }

    public void sendEventWithCategory(String category, String action, String label, long value, Bundle customDimensions)
    {
        Bundle params = new Bundle();

        params.putString("action", TextUtils.isEmpty(action) ? "unknown" : action);
        params.putString("label", TextUtils.isEmpty(label) ? "unknown" : label);
        params.putLong("value", value);
        params.putString("app_language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
        if (BibleApplication.isInBackground())
        {
            params.putLong("extend_session", 1);
        }
        if (customDimensions != null && !customDimensions.isEmpty())
        {
            // Copied after the standard keys, so a custom dimension with the same key, such as
            // "label", replaces the default value.
            params.putAll(customDimensions);
        }

        //Set properties with potential for change so they are updated at every event and changes are picked up
        _firebaseAnalytics.setUserProperty("Language", LanguageUtils.getNormalizedLanguageTagForLocale(Locale.getDefault()));
        _firebaseAnalytics.logEvent(category.replace(' ', '_'), params);
    }
}
