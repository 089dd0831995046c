/*
 * Base activity that wraps each new base context with the user's preferred locale, so subclasses
 * resolve resources in that language.
 */
package com.jalrafen.audiobible.activity

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.util.LanguageUtils

open class LanguageAwareActivity: AppCompatActivity() {
    /**
     * newBase is asserted non-null, so a null context throws here.
     */
    override fun attachBaseContext(newBase: Context?) {
        // Ensure the correct display language is set

        super.attachBaseContext(LanguageUtils.attachLocale(newBase!!, UserSettings.getPreferredLocale()))
    }
}
