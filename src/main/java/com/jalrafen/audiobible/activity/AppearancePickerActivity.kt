/*
 * Lets the user choose a light, dark or system appearance and previews it in this activity before
 * applying it app-wide. Picking a radio button sets this activity's local night mode and recreates
 * it. The picked style survives the recreation through the saved instance state. When the activity
 * closes for good with a style that differs from the stored one, the style is persisted and set as
 * the default night mode.
 */
package com.jalrafen.audiobible.activity

import android.os.Build
import android.os.Bundle
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatDelegate

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.settings.AppearanceStyle
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.view.BookView

/**
 * Activity for choosing the light/dark mode/style of the app
 */
class AppearancePickerActivity : SettingsPreviewActivity(), RadioGroup.OnCheckedChangeListener {
    /**
     * Read when the instance is built, so a recreated instance still sees the stored value,
     * because nothing is saved until the final close; SYSTEM is used when no value is stored.
     */
    private val originalStyle = UserSettings.getObject("appearance", AppearanceStyle::class.java) ?: AppearanceStyle.SYSTEM
    private lateinit var styleGroup: RadioGroup
    private var bookView: BookView? = null
    /**
     * Tells a self-triggered recreation apart from a real close; onSaveInstanceState and onDestroy
     * both depend on it.
     */
    private var isRecreating = false

    private lateinit var style: AppearanceStyle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_appearance_picker)

        setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.appearance)

        styleGroup = findViewById(R.id.appearance_picker_style_group)
        styleGroup.setOnCheckedChangeListener(this)

        // A saved style only exists after a recreation; a fresh launch falls back to
        // originalStyle.
        style = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            savedInstanceState?.getSerializable("style", AppearanceStyle::class.java)
        }
        else {
            @Suppress("DEPRECATION")
            savedInstanceState?.getSerializable("style") as? AppearanceStyle
        } ?: originalStyle

        // The listener is already attached, so this check reaches onCheckedChanged, but the style
        // is unchanged and nothing recreates.
        setInitialValues()
    }

    override fun customizeBookView(bookView: BookView, style: AppearanceStyle) {
        // Passes the picked style rather than the given one, so the preview shows the pending
        // choice.
        super.customizeBookView(bookView, this.style)
        this.bookView = bookView
    }

    override fun recreate() {
        super.recreate()
        isRecreating = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (isRecreating) {
            outState.putSerializable("style", style)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recreation also destroys the activity, so only the final close persists the choice.
        if (!isRecreating) {
            if (style != originalStyle) {
                save()
            }
        }
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        val newStyle = when (checkedId) {
            R.id.appearance_picker_light_button -> AppearanceStyle.LIGHT
            R.id.appearance_picker_dark_button -> AppearanceStyle.DARK
            else -> AppearanceStyle.SYSTEM
        }
        // Without this guard, re-checking the current button would recreate the activity again.
        if (newStyle != style) {
            style = newStyle
            updateAppearance()
        }
    }

    private fun setInitialValues() {
        when (style) {
            AppearanceStyle.LIGHT -> styleGroup.check(R.id.appearance_picker_light_button)
            AppearanceStyle.DARK -> styleGroup.check(R.id.appearance_picker_dark_button)
            else -> styleGroup.check(R.id.appearance_picker_system_button)
        }
    }

    private fun updateAppearance() {
        when(style) {// Update this activity's night mode
            AppearanceStyle.LIGHT -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO
            AppearanceStyle.DARK -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
            else -> delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }

        recreate()
    }

    private fun save() {
        // Update the saved settings
        UserSettings.setObject("appearance", style)

        // Update the app-wide night mode
        when (style){
            AppearanceStyle.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            AppearanceStyle.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }
}
