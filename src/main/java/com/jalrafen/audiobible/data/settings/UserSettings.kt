/*
 * Keeps the app's user-changeable settings in one private SharedPreferences store and exposes
 * typed getters and setters through a companion object, so the class itself is never instantiated.
 * initialize() must run before any other call: it opens the store, writes defaults for keys not
 * yet present, and only then registers a listener that relays each changed key as a local
 * broadcast. Doubles are stored as the raw bits of a long, and objects are stored as Gson JSON
 * strings. Changing the preferred locale records the prior language, broadcasts a language-change
 * signal, and clears the per-language Bible prompt flags.
 */
package com.jalrafen.audiobible.data.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.LanguageUtils
import com.google.gson.Gson

import java.lang.reflect.Type
import java.util.Locale

/**
 * For dealing with user preference settings
 */
class UserSettings private constructor() {

    companion object {
        // Shared preferences name for all changeable settings
        const val USER_SETTINGS_PREFERENCES_NAME = "user_settings"
        /**
         * Assigned only in loadPreferences(); any getter or setter called before initialize()
         * throws UninitializedPropertyAccessException because this is lateinit.
         */
        private lateinit var _preferences: SharedPreferences
        /**
         * Held in a field because SharedPreferences keeps only a weak reference to registered
         * listeners; a listener held in a local variable could be collected and stop firing.
         */
        private lateinit var _changeListener: SharedPreferences.OnSharedPreferenceChangeListener

        // Intents
        const val ACTION_USER_SETTINGS_CHANGED = "userSettingsChanged"
        /**
         * Extra on ACTION_USER_SETTINGS_CHANGED broadcasts that carries the stored key string
         * which changed, so receivers compare it against these constants.
         */
        const val USER_SETTINGS_CHANGED_SETTING = "userSettingsChangedSettings"

        // Preference change keys
        const val CURRENT_PLAYLIST = "currentPlaylist"
        /**
         * The string values, not the constant names, are what sit in the stored preferences (this
         * one is "currentBiblePosition"), so editing a value orphans the data already saved under
         * the old string.
         */
        const val CURRENT_POSITION = "currentBiblePosition"
        const val CURRENT_BIBLE = "currentBible"
        const val CURRENT_RANGE = "currentRange"
        const val CURRENT_RANGE_INDEX = "currentRangeIndex"
        const val PLAYER_MODE = "currentPlaybackState"
        const val AUDIO_FORMAT = "audioFormat"
        const val AUTO_DOWNLOAD_AUDIO_ENABLED = "autoDownload"
        const val HIGH_QUALITY_AUDIO_ENABLED = "useHighQualityAudio"
        const val AUTO_CHECK_FOR_NEW_BIBLE_CONTENT = "autoCheckForNewBibleContent"
        const val PLAY_CHAPTER_INTRO_ENABLED = "playChapterExtras"
        const val HIDE_UI_ENABLED = "autoHideUI"
        const val MULTI_COLUMN_ENABLED = "multicolumn"
        const val KEEP_SCREEN_ON_ENABLED = "disableAutoScreenLock"
        const val PLAYLIST_END_REPEAT_ENABLED = "repeatPlaylists"
        const val PLAYLIST_SECTION_END_PROMPT_ENABLED = "promptBetweenPlaylistSections"
        const val CONTENT_SYNC_ENABLED = "contentSyncEnabled"
        const val CONTENT_SYNC_PLAYLISTS = "contentSyncPlaylists"
        const val CONTENT_SYNC_BOOKMARKS = "contentSyncBookmarks"
        const val CONTENT_SYNC_TRACKERS = "contentSyncTrackers"
        const val CONTENT_SYNC_READING_POSITION = "contentSyncReadingPosition"
        const val CONTENT_SYNC_HIGHLIGHTS = "contentSyncHighlights"
        const val CONTENT_SYNC_NOTES = "contentSyncNotes"
        const val CONTENT_SYNC_TAGS = "contentSyncTags"
        const val CONTENT_LAST_SYNC_TIME = "lastSyncTime"
        const val USER_CONTENT_DATABASE_VERSION = "userContentDatabaseVersion"
        const val PREFERRED_LANGUAGE = "preferredLanguage"
        const val PREVIOUS_LANGUAGE = "previousLanguage"
        const val SHOW_PLAYER_NOTIFICATIONS = "showPlayerNotifications"
        const val SHOW_DOWNLOAD_STATUS_NOTIFICATIONS = "showDownloadStatusNotifications"
        const val CURRENTLY_SELECTED_BIBLE_VERSE = "currentlySelectedBibleVerse"
        const val FAST_PICKER_DISPLAY_MODE = "fastPickerDisplayMode"
        const val SECOND_SCREEN_TEXT_POSITION = "secondScreenTextPosition"
        const val BULK_DOWNLOAD_INITIATED = "bulkDownloadInitiated"
        const val APP_UPDATE_STARTED = "AppUpdateStarted"

        // Screen settings.
        const val TEXT_FONT = "font"
        const val TEXT_FONT_SIZE = "fontSize"
        const val TEXT_COLOR = "textColor"
        const val TEXT_BACKGROUND_COLOR = "textBackgroundColor"
        const val CURRENT_VERSE_TEXT_COLOR = "currentVerseTextColor"
        const val CURRENT_VERSE_INDICATOR_COLOR = "currentVerseIndicatorColor"
        const val CURRENT_VERSE_INDICATOR_STYLE = "currentVerseIndicatorStyle"
        const val USE_VIDEO_COMPAT_PLAYBACK = "useCompatVideoPlayback"
        const val APPEARANCE = "appearance"

        // Language related.
        const val APP_LANGUAGE_CHANGED = "app_language_changed" // Broadcast signal
        /**
         * Extra on APP_LANGUAGE_CHANGED broadcasts that holds the new preferred language tag.
         */
        const val NEW_APP_LANGUAGE = "new_app_language"
        // End keys

        @JvmStatic
        var loaded: Boolean = false

        @JvmStatic
        fun getInt(key: String) : Int {
            // A missing key yields -1, so a caller cannot tell an absent key from a stored -1.
            return getInt(key, -1)
        }

        @JvmStatic
        fun getInt(key: String, defaultValue: Int) : Int {
            return _preferences.getInt(key, defaultValue)
        }

        @JvmStatic
        fun setInt(key: String, value: Int): Boolean {
            // commit() writes synchronously and returns false when the disk write fails; every
            // setter here passes that result back.
            return _preferences.edit().putInt(key, value).commit()
        }

        @JvmStatic
        fun getLong(key: String): Long {
            // Missing keys read as -1L, matching the getInt convention.
            return _preferences.getLong(key, -1L)
        }

        @JvmStatic
        fun getLong(key: String, defaultValue: Long): Long {
            return _preferences.getLong(key, defaultValue)
        }

        @JvmStatic
        fun setLong(key: String, value: Long): Boolean {
            return _preferences.edit().putLong(key, value).commit()
        }

        @JvmStatic
        fun getDouble(key: String): Double {
            // Doubles live as long bits, so a missing key reads the long 0L, which decodes to 0.0.
            return java.lang.Double.longBitsToDouble(_preferences.getLong(key, 0L))
        }

        @JvmStatic
        fun getDouble(key: String, defaultValue: Double) : Double {
            // The default is converted to bits first so that a missing key decodes back to exactly
            // defaultValue, for example 1.5 goes to bits and back to 1.5. A key stored with a
            // non-long type makes getLong throw ClassCastException.
            return java.lang.Double.longBitsToDouble(
                    _preferences.getLong(key, java.lang.Double.doubleToLongBits(defaultValue)))
        }

        @JvmStatic
        fun setDouble(key: String, value: Double) : Boolean {
            // Storing the bit pattern keeps full double precision, which putFloat would lose.
            return _preferences.edit().putLong(key, java.lang.Double.doubleToLongBits(value)).commit()
        }

        @JvmStatic
        fun getBoolean(key: String) : Boolean {
            // A missing key reads as false.
            return getBoolean(key, false)
        }

        @JvmStatic
        fun getBoolean(key: String, defaultValue: Boolean) : Boolean {
            return _preferences.getBoolean(key, defaultValue)
        }

        @JvmStatic
        fun setBoolean(key: String, value: Boolean): Boolean {
            return _preferences.edit().putBoolean(key, value).commit()
        }

        @JvmStatic
        fun getString(key: String): String? {
            // Returns null when the key is absent.
            return getString(key, null)
        }

        @JvmStatic
        fun getString(key: String, defaultValue: String?): String? {
            return _preferences.getString(key, defaultValue)
        }

        @JvmStatic
        fun setString(key: String, value: String?): Boolean {
            // On Android, putString with a null value removes the key instead of storing null.
            return _preferences.edit().putString(key, value).commit()
        }

        @JvmStatic
        fun <T> getObject(key: String, type: Class<T>): T? {
            return getObject(key, type, null)
        }

        @JvmStatic
        fun <T> getObject(key: String, type: Class<T>, defaultValue: T?): T? {
            // An absent key returns defaultValue; a stored string that is not valid JSON for the
            // type makes Gson throw instead.
            val jsonString = getString(key)
            return if (jsonString != null) {
                // A new Gson instance is created on each call; with a plain Class, generic
                // contents such as list elements come back as Gson's own map types.
                Gson().fromJson(jsonString, type)
            } else {
                defaultValue
            }
        }

        @JvmStatic
        fun <T> getObject(key: String, type: Type): T? {
            // Delegates with a null default, so an absent key returns null.
            return getObject(key, type, null)
        }

        // This function is used for type-erased classes, for instance MutableList<Highlight> is actually MutableList<Any?> at runtime
        @JvmStatic
        fun <T> getObject(key: String, type: Type, defaultValue: T?): T? {
            // A parameterized Type keeps the element types during parsing, unlike the Class
            // overload.
            val jsonString = getString(key)
            return if (jsonString != null) {
                Gson().fromJson(jsonString, type)
            } else {
                defaultValue
            }
        }

        @JvmStatic
        fun setObject(key: String, obj: Any?): Boolean {
            // Gson turns a null obj into the text "null", so the key is kept and later reads back
            // as null through getObject instead of falling back to a default.
            return setString(key, Gson().toJson(obj))
        }

        @JvmStatic
        fun initialize() {
            // loaded is raised only after the store is opened, defaults are written, and the
            // listener is registered.
            loadPreferences()
            loaded = true
        }

        @JvmStatic
        fun resetTextSettings() {
            // Passing true overwrites all text settings and also resets appearance, unlike the
            // fill-only pass at startup.
            setTextDefaults(true)
        }

        private fun loadPreferences() {
            val context = BibleApplication.getContext()

            // Load the preferences
            _preferences = context.getSharedPreferences(USER_SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE)

            // Set initial value if not (set previously)
            setDefaults()

            // Preference change listener
            _changeListener =
                SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                    if (key != null) {
                        // Android passes a null key when the whole store is cleared; that case is
                        // dropped and no broadcast goes out.
                        notifyChange(key)
                    }
                }
            // Registered after setDefaults() so that writing first-run defaults sends no
            // settings-changed broadcasts. setPreferredLocale sends its own language broadcast
            // regardless.
            _preferences.registerOnSharedPreferenceChangeListener(_changeListener)
        }

        private fun setDefaults() {
            // On first run the preferred language is derived from the app code "zh-Hant". At this
            // point PREVIOUS_LANGUAGE is filled from getPreferredLocale(), which falls back to the
            // device locale. So on a device set to en-US the two differ, and the language-change
            // broadcast fires.
            if (!_preferences.contains(PREFERRED_LANGUAGE)) {
                val locale = Locale.forLanguageTag(
                    LanguageUtils.getNormalizedLanguageTagForAppCode(
                        "zh-Hant"
                    )
                )
                setPreferredLocale(locale)
            }
            if (!_preferences.contains(AUTO_CHECK_FOR_NEW_BIBLE_CONTENT)) {
                setBoolean(AUTO_CHECK_FOR_NEW_BIBLE_CONTENT, true)
            }
            if (!_preferences.contains(AUTO_DOWNLOAD_AUDIO_ENABLED)) {
                setBoolean(AUTO_DOWNLOAD_AUDIO_ENABLED, false)
            }
            // Written unconditionally, so AUDIO_FORMAT holds "mp3" after every initialization
            // whatever was stored before.
            setString(AUDIO_FORMAT, "mp3");
            if (!_preferences.contains(HIGH_QUALITY_AUDIO_ENABLED)) {
                setBoolean(HIGH_QUALITY_AUDIO_ENABLED, true)
            }
            if (!_preferences.contains(HIDE_UI_ENABLED)) {
                setBoolean(HIDE_UI_ENABLED, true)
            }
            if (!_preferences.contains(PLAY_CHAPTER_INTRO_ENABLED)) {
                setBoolean(PLAY_CHAPTER_INTRO_ENABLED, true)
            }
            if (!_preferences.contains(MULTI_COLUMN_ENABLED)) {
                // The default comes from DeviceUtils.isTablet() at first launch only. Once stored,
                // later device checks do not change it.
                setBoolean(MULTI_COLUMN_ENABLED, DeviceUtils.isTablet())
            }
            if (!_preferences.contains(KEEP_SCREEN_ON_ENABLED)) {
                setBoolean(KEEP_SCREEN_ON_ENABLED, false)
            }
            if (!_preferences.contains(PLAYLIST_SECTION_END_PROMPT_ENABLED)) {
                setBoolean(PLAYLIST_SECTION_END_PROMPT_ENABLED, false)
            }
            if (!_preferences.contains(PLAYLIST_END_REPEAT_ENABLED)) {
                setBoolean(PLAYLIST_END_REPEAT_ENABLED, false)
            }
            if (!_preferences.contains(CONTENT_SYNC_ENABLED)) {
                setBoolean(CONTENT_SYNC_ENABLED, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_PLAYLISTS)) {
                setBoolean(CONTENT_SYNC_PLAYLISTS, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_BOOKMARKS)) {
                setBoolean(CONTENT_SYNC_BOOKMARKS, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_TRACKERS)) {
                setBoolean(CONTENT_SYNC_TRACKERS, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_READING_POSITION)) {
                setBoolean(CONTENT_SYNC_READING_POSITION, false)
            }
            if (!_preferences.contains(CONTENT_SYNC_HIGHLIGHTS)) {
                setBoolean(CONTENT_SYNC_HIGHLIGHTS, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_NOTES)) {
                setBoolean(CONTENT_SYNC_NOTES, true)
            }
            if (!_preferences.contains(CONTENT_SYNC_TAGS)) {
                setBoolean(CONTENT_SYNC_TAGS, true)
            }
            if (!_preferences.contains(SHOW_PLAYER_NOTIFICATIONS)) {
                setBoolean(SHOW_PLAYER_NOTIFICATIONS, true)
            }
            if (!_preferences.contains(SHOW_DOWNLOAD_STATUS_NOTIFICATIONS)) {
                setBoolean(SHOW_DOWNLOAD_STATUS_NOTIFICATIONS, true)
            }

            if (!_preferences.contains(CURRENTLY_SELECTED_BIBLE_VERSE)) {
                // The seed comes from the stored CURRENT_POSITION JSON. When that is absent or
                // parses to null, it falls back to a BiblePosition built from AppSettings
                // "defaultBook" with 0 and 0.
                val position: BiblePosition? = getObject(
                    CURRENT_POSITION, BiblePosition::class.java) ?:
                        BiblePosition(AppSettings.getInt("defaultBook"), 0, 0)
                setObject(CURRENTLY_SELECTED_BIBLE_VERSE, position)
            }

            if (!_preferences.contains(SECOND_SCREEN_TEXT_POSITION)) {
                setString(SECOND_SCREEN_TEXT_POSITION, "middle")
            }

            if (!_preferences.contains(USE_VIDEO_COMPAT_PLAYBACK)) {
                // Compat video playback starts enabled exactly when
                // DeviceUtils.supportsExoPlayer() returns false.
                setBoolean(USE_VIDEO_COMPAT_PLAYBACK, !DeviceUtils.supportsExoPlayer())
            }


            if (!_preferences.contains(APPEARANCE)) {
                // Appearance is stored as Gson JSON of the enum constant, so readers must use
                // getObject with the AppearanceStyle class rather than getString.
                setDefaultAppearance()
            }

            // Set all text display related
            setTextDefaults(false)
        }

        private fun setDefaultAppearance() {
            setObject(APPEARANCE, AppearanceStyle.SYSTEM)
        }


        /**
         * With false, each of the seven text keys is written only if missing (the startup path).
         * With true, all of them are overwritten and appearance is reset too. Every write commits
         * separately, so each changed key produces its own broadcast.
         */
        private fun setTextDefaults(fromSettingsChange: Boolean) {
            val context = BibleApplication.getContext()

            if (!fromSettingsChange) {
                if (!_preferences.contains(TEXT_FONT)) {
                    setString(TEXT_FONT, "Sans-Serif")
                }
            } else {
                setString(TEXT_FONT, "Sans-Serif")
            }
            if (!fromSettingsChange) {
                if (!_preferences.contains(TEXT_FONT_SIZE)) {
                    // Font size default is 22 on tablets and 16 otherwise, as reported by
                    // DeviceUtils.isTablet().
                    setInt(TEXT_FONT_SIZE, if (DeviceUtils.isTablet()) 22 else 16)
                }
            } else {
                setInt(TEXT_FONT_SIZE, if (DeviceUtils.isTablet()) 22 else 16)
            }
            if (!fromSettingsChange) {
                if (!_preferences.contains(TEXT_COLOR)) {
                    setInt(
                        TEXT_COLOR,
                        ContextCompat.getColor(context, R.color.default_verse_text_color)
                    )
                }
            } else {
                setInt(
                    TEXT_COLOR,
                    ContextCompat.getColor(context, R.color.default_verse_text_color)
                )
            }

            if (!fromSettingsChange) {
                if (!_preferences.contains(TEXT_BACKGROUND_COLOR)) {
                    // The background default depends on the AppSettings flag
                    // "useChineseBackgroundColors": cream when true, white otherwise.
                    setInt(
                        TEXT_BACKGROUND_COLOR,
                        ContextCompat.getColor(
                            context,
                            if (AppSettings.getBoolean("useChineseBackgroundColors")) R.color.cn_cream_color
                            else R.color.white_color
                        )
                    )
                }
            } else {
                setInt(
                    TEXT_BACKGROUND_COLOR,
                    ContextCompat.getColor(
                        context,
                        if (AppSettings.getBoolean("useChineseBackgroundColors")) R.color.cn_cream_color
                        else R.color.white_color
                    )
                )
            }

            if (!fromSettingsChange) {
                if (!_preferences.contains(CURRENT_VERSE_TEXT_COLOR)) {
                    setInt(
                        CURRENT_VERSE_TEXT_COLOR,
                        ContextCompat.getColor(context, R.color.black_color)
                    )
                }
            } else {
                setInt(
                    CURRENT_VERSE_TEXT_COLOR,
                    ContextCompat.getColor(context, R.color.black_color)
                )
            }

            if (!fromSettingsChange) {
                if (!_preferences.contains(CURRENT_VERSE_INDICATOR_COLOR)) {
                    setInt(
                        CURRENT_VERSE_INDICATOR_COLOR,
                        ContextCompat.getColor(context, R.color.gray_color)
                    )
                }
            } else {
                setInt(
                    CURRENT_VERSE_INDICATOR_COLOR,
                    ContextCompat.getColor(context, R.color.gray_color)
                )
            }

            if (!fromSettingsChange) {
                if (!_preferences.contains(CURRENT_VERSE_INDICATOR_STYLE)) {
                    // Stores 3 when the resource boolean default_current_verse_text_bold is true,
                    // otherwise 1.
                    setInt(
                        CURRENT_VERSE_INDICATOR_STYLE,
                        if (context.resources.getBoolean(R.bool.default_current_verse_text_bold)
                        )
                            3
                        else 1
                    )
                }
            } else {
                setInt(
                    CURRENT_VERSE_INDICATOR_STYLE,
                    if (context.resources.getBoolean(R.bool.default_current_verse_text_bold)
                    )
                        3
                    else 1
                )
            }
            // Appearance is reset only on an explicit reset; at startup setDefaults() has already
            // filled APPEARANCE if it was missing.
            if (fromSettingsChange) {
                setDefaultAppearance()
            }
        }

        @JvmStatic
        fun forceKoreaSettings() {
            // Text defaults and appearance are reset first, then both audio flags are forced on
            // even if the user had turned them off.
            resetTextSettings()
            setObject(APPEARANCE, AppearanceStyle.SYSTEM)
            setBoolean(AUTO_DOWNLOAD_AUDIO_ENABLED, true)
            setBoolean(HIGH_QUALITY_AUDIO_ENABLED, true)
        }

        /**
         * Parses a comma-separated string of exactly three integers. "1,2,3" gives
         * BiblePosition(1, 2, 3), while "1,2" gives null. A part that is not an integer, including
         * one with spaces, throws NumberFormatException.
         */
        private fun convertPositionSetting(setting: String): BiblePosition? {
            val components = setting.split(",")
            return if (components.size == 3) {
                BiblePosition(
                    components[0].toInt(),
                    components[1].toInt(),
                    components[2].toInt()
                )}
            else null
        }

        private fun notifyChange(key: String) {
            // Send out a broadcast message to notify that a setting has been changed.
            val intent = Intent(ACTION_USER_SETTINGS_CHANGED)
            intent.putExtra(USER_SETTINGS_CHANGED_SETTING, key)
            // LocalBroadcastManager delivers only to receivers registered inside this process for
            // ACTION_USER_SETTINGS_CHANGED.
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)
        }

        @JvmStatic
        fun removeSetting(settingKey: String) {
            // apply() writes asynchronously and reports no result, unlike the commit-based
            // setters; the change listener still fires for the removal.
            _preferences.edit().remove(settingKey).apply()
        }

        @JvmStatic
        fun getPreferredLocale(): Locale {
            // A null or empty stored tag falls back to the device's default locale.
            val prefLanguage = getString(PREFERRED_LANGUAGE, null)
            prefLanguage?.let {
                if (prefLanguage.isNotEmpty()) {
                    return Locale.forLanguageTag(prefLanguage)
                }
            }
            return Locale.getDefault()
        }

        @JvmStatic
        fun setPreferredLocale(locale: Locale) {
            // The current preferred tag is copied to PREVIOUS_LANGUAGE before it is overwritten.
            // apply() updates memory at once, so the getPreferredLocale() calls below already see
            // the new value.
            _preferences.edit()
                .putString(PREVIOUS_LANGUAGE, getPreferredLocale().toLanguageTag()).apply()
            _preferences.edit().putString(PREFERRED_LANGUAGE, locale.toLanguageTag()).apply()
            // Setting the same locale twice stores an identical previous tag, so the locales
            // compare equal and nothing is broadcast. Going from en to fr differs and triggers the
            // broadcast.
            if (getPreferredLocale() != getPreviousLocale()) {
                val intent = Intent(APP_LANGUAGE_CHANGED)
                intent.putExtra(
                    NEW_APP_LANGUAGE,
                    getPreferredLocale().toLanguageTag()
                )
                LocalBroadcastManager.getInstance(
                    BibleApplication.getContext()
                ).sendBroadcast(intent)
                // These run after PREFERRED_LANGUAGE changes, so they reset the flags for the new
                // language. They store "" rather than removing the key, and the getters then
                // return "" instead of null.
                setRecommendedBibleSetForAppLanguage("")
                setAskedToInstallBibleForAppLanguage("")
            }
        }

        @JvmStatic
        fun getPreviousLocale(): Locale {
            // With no previous language stored, this returns the preferred locale, so the two
            // compare equal on a fresh store.
            val prevLanguage = getString(PREVIOUS_LANGUAGE, null)
            prevLanguage?.let {
                if (prevLanguage.isNotEmpty()) {
                    return Locale.forLanguageTag(prevLanguage)
                }
            }
            return getPreferredLocale()
        }

        @JvmStatic
        fun getRecommendedBibleSetForAppLanguage(): String? {
            // The key embeds the preferred language tag, so each app language keeps its own value.
            return getString(
                "alreadySetRecommendedBible_" + getPreferredLocale().toLanguageTag(),
            )
        }

        @JvmStatic
        fun setRecommendedBibleSetForAppLanguage(bibleSetId: String?) {
            // A null bibleSetId removes the key, since putString treats null as a removal.
            setString(
                "alreadySetRecommendedBible_" + getPreferredLocale().toLanguageTag(),
                bibleSetId,
            )
        }

        @JvmStatic
        fun getAskedToInstallBibleForAppLanguage(): String? {
            // Uses the same per-language key scheme as the recommended-Bible flag, under a
            // separate prefix.
            return getString(
                "alreadyAskedToInstallBible_" + getPreferredLocale().toLanguageTag(),
            )
        }

        @JvmStatic
        fun setAskedToInstallBibleForAppLanguage(bibleSetId: String?) {
            setString(
                "alreadyAskedToInstallBible_" + getPreferredLocale().toLanguageTag(),
                bibleSetId,
            )
        }

    }
}
