package com.jalrafen.audiobible.data.settings

import android.content.Context
import android.content.SharedPreferences
import com.jalrafen.audiobible.BuildConfig
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import org.slf4j.LoggerFactory
import org.xmlpull.v1.XmlPullParser

/**
 * The app's own fixed settings. They ship in res/xml/app_settings.xml and are read once by
 * initialize(). A few keys are worked out at start instead: currentVersion and
 * loginrequiretouseapp come from BuildConfig, appUpdated / previousBuild compare the build
 * stored on the last start with this one (a first install counts as an update from build 0),
 * and canAskForReview counts the starts.
 */
class AppSettings private constructor() {

    companion object {
        private const val APP_SETTINGS_PREFERENCES_NAME = "app_settings"
        private const val LAST_BUILD_KEY = "lastBuild"
        private const val REVIEWED_KEY = "reviewed"
        private const val LAUNCH_COUNT_KEY = "launchCount"

        private val logger = LoggerFactory.getLogger(AppSettings::class.java)
        private val settings = HashMap<String, Any>()
        private lateinit var _preferences: SharedPreferences

        @JvmStatic
        fun initialize() {
            val context = BibleApplication.getApplication().applicationContext
            _preferences = context.getSharedPreferences(APP_SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE)
            settings.clear()
            load(context)

            settings["currentVersion"] = BuildConfig.VERSION_NAME
            settings["loginrequiretouseapp"] = BuildConfig.REQUIRE_USER_LOGIN

            // The stored build is replaced now, so appUpdated stays true for this whole run only.
            val previousBuild = _preferences.getInt(LAST_BUILD_KEY, 0)
            settings["previousBuild"] = previousBuild
            settings["appUpdated"] = previousBuild != BuildConfig.VERSION_CODE
            // The review prompt is offered from the reviewPromptLaunches-th start on, until
            // markAsReviewed.
            val launches = _preferences.getInt(LAUNCH_COUNT_KEY, 0) + 1
            settings["canAskForReview"] = !_preferences.getBoolean(REVIEWED_KEY, false) &&
                launches >= getInt("reviewPromptLaunches", Int.MAX_VALUE)
            _preferences.edit()
                .putInt(LAST_BUILD_KEY, BuildConfig.VERSION_CODE)
                .putInt(LAUNCH_COUNT_KEY, launches)
                .apply()
            logger.info("App settings loaded: {} keys, previous build {}.", settings.size, previousBuild)
        }

        /**
         * Entries are <string|bool|int name="key">value</string>, <string-array> and <int-array>
         * with <item> children.
         */
        private fun load(context: Context) {
            val parser = context.resources.getXml(R.xml.app_settings)
            try {
                var name: String? = null
                var list: ArrayList<String>? = null
                var event = parser.eventType
                while (event != XmlPullParser.END_DOCUMENT) {
                    when (event) {
                        XmlPullParser.START_TAG -> when (parser.name) {
                            "string", "bool", "int" -> {
                                val key = parser.getAttributeValue(null, "name")
                                val type = parser.name
                                val text = parser.nextText().trim()
                                settings[key] = when (type) {
                                    "bool" -> text.toBoolean()
                                    "int" -> text.toInt()
                                    else -> text
                                }
                            }
                            "string-array", "int-array" -> {
                                name = parser.getAttributeValue(null, "name")
                                list = ArrayList()
                            }
                            "item" -> list?.add(parser.nextText().trim())
                        }
                        XmlPullParser.END_TAG -> if (name != null && parser.name.endsWith("-array")) {
                            settings[name] = if (parser.name == "int-array")
                                list!!.map { it.toInt() }.toIntArray() else list!!
                            name = null
                            list = null
                        }
                    }
                    event = parser.next()
                }
            } finally {
                parser.close()
            }
        }

        /** Returns "" for a key that is not set. */
        @JvmStatic
        fun getString(key: String): String {
            return settings[key]?.toString() ?: ""
        }

        @JvmStatic
        fun getBoolean(key: String): Boolean {
            return settings[key] as? Boolean ?: false
        }

        /** Returns 0 for a key that is not set. */
        @JvmStatic
        fun getInt(key: String): Int {
            return getInt(key, 0)
        }

        @JvmStatic
        fun getInt(key: String, defaultValue: Int): Int {
            return settings[key] as? Int ?: defaultValue
        }

        @JvmStatic
        fun getIntArray(key: String): IntArray {
            return settings[key] as? IntArray ?: IntArray(0)
        }

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun getStringArray(key: String): ArrayList<String> {
            return settings[key] as? ArrayList<String> ?: ArrayList()
        }

        @JvmStatic
        fun markAsReviewed() {
            settings["canAskForReview"] = false
            _preferences.edit().putBoolean(REVIEWED_KEY, true).apply()
        }

        @JvmStatic
        fun showPurchaseFlow(): Boolean {
            return getBoolean("showPurchaseFlow")
        }
    }
}
