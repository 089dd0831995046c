/*
 * Converts between the app's bundled locale codes and Java `Locale` tags, and builds
 * locale-specific contexts, strings and number text. The two `getNormalizedLanguageTag...` methods
 * undo each other for the two Chinese script codes and pass every other tag through unchanged.
 * `getCurrentLocale` feeds `isRTL`. `getLocalizedString` and `attachLocale` both work on a copy of
 * the context's configuration, but only `attachLocale` changes the process-wide default locale.
 */
package com.jalrafen.audiobible.util

import android.content.Context
import android.content.res.Configuration
import android.text.TextUtils
import android.view.View
import com.jalrafen.audiobible.BuildConfig
import java.text.NumberFormat
import java.util.Locale

class LanguageUtils {
    companion object {

        /**
         * Maps the bundled locale codes to [Locale]s, translating "zh-Hant" to
         * Locale.TRADITIONAL_CHINESE and "zh-Hans" to Locale.SIMPLIFIED_CHINESE.
         */
        @JvmStatic
        fun getAvailableLanguages(): List<Locale> {
            // The result keeps the order of `BuildConfig.BUNDLED_LOCALES`, one `Locale` per code.
            return BuildConfig.BUNDLED_LOCALES.map { code ->
                when (code) {
                    "zh-Hant" -> Locale.TRADITIONAL_CHINESE
                    "zh-Hans" -> Locale.SIMPLIFIED_CHINESE
                    else -> Locale.forLanguageTag(code)
                }
            }
        }


        /**
         * Compares whole tags, so only exact matches are renamed. `Locale.TRADITIONAL_CHINESE` has
         * the tag "zh-TW", so a zh-TW locale yields "zh-Hant". A locale tagged "zh-HK" comes back
         * as "zh-HK".
         */
        @JvmStatic
        fun getNormalizedLanguageTagForLocale(locale: Locale): String {
            val locTag = locale.toLanguageTag()
            return if (locTag == Locale.TRADITIONAL_CHINESE.toLanguageTag()) {
                "zh-Hant"
            } else if (locTag == Locale.SIMPLIFIED_CHINESE.toLanguageTag()) {
                "zh-Hans"
            } else {
                locTag
            }
        }


        /**
         * The reverse of `getNormalizedLanguageTagForLocale`: "zh-Hant" becomes "zh-TW" and
         * "zh-Hans" becomes "zh-CN". Any other code, including plain "zh", is returned as given.
         */
        @JvmStatic
        fun getNormalizedLanguageTagForAppCode(code: String): String {
            return if (code == "zh-Hant") {
                Locale.TRADITIONAL_CHINESE.toLanguageTag()
            } else if (code == "zh-Hans") {
                Locale.SIMPLIFIED_CHINESE.toLanguageTag()
            } else {
                code
            }
        }


        /**
         * Index 0 of the configuration's locale list is the highest-priority locale.
         */
        @JvmStatic
        fun getCurrentLocale(context: Context): Locale {
            return context.resources.configuration.locales[0]
        }


        @JvmStatic
        fun getLocalizedString(context: Context, resId: Int, locale: Locale): String {
            // Copies the configuration so the caller's context keeps its own locale, and only the
            // temporary context resolves `resId` in `locale`.
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            return context.createConfigurationContext(config).resources.getString(resId)
        }


        /**
         * Returns a new context and leaves the passed one unchanged, so callers must use the
         * result. `Locale.setDefault` changes the JVM default for the whole process, which affects
         * later `Locale.getDefault()` calls elsewhere.
         */
        @JvmStatic
        fun attachLocale(context: Context, locale: Locale): Context {
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            config.setLayoutDirection(locale)
            Locale.setDefault(locale)
            return context.createConfigurationContext(config);
        }


        /**
         * Capitalize first letter of a String.
         *
         * @param source the [String] to capitalize
         * @param locale the [Locale] to use for capitalization
         *
         * @return the capitalized [String]
         * @see String.replaceFirstChar
         */
        @JvmStatic
        fun capitalize(source: String, locale: Locale): String {
            var output = source

            // An empty string is returned as is. Only a lowercase first char is changed, and
            // `titlecase` can return more than one char: "ßeta" becomes "Sseta". An already
            // capitalized or non-letter first char, as in "1kings", is kept.
            if (source.isNotEmpty()) {
                output = StringBuilder()
                    .append(if (source[0].isLowerCase()) source[0].titlecase(locale) else source[0].toString())
                    .append(source.substring(1))
                    .toString()
            }

            return output
        }


        @JvmStatic
        fun isRTL(context: Context): Boolean {
            // Based on the configured locale rather than any view's resolved direction; an "ar"
            // locale yields true.
            val layoutDir = TextUtils.getLayoutDirectionFromLocale(getCurrentLocale(context))
            return layoutDir == View.LAYOUT_DIRECTION_RTL
        }


        @JvmStatic
        fun translateNumber(num: Int, locale: String): String {
            // The string goes to the `Locale(language)` constructor, so it is read as a language
            // code. With "de", 1234 formats as "1.234".
            val format = NumberFormat.getInstance(Locale(locale))
            return format.format(num)
        }

    }

}
