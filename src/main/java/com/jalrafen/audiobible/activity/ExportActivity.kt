/*
 * Shows a web page named by an intent extra, with its [LANGUAGE] placeholder filled from the
 * user's preferred locale, plus an export button that passes this activity to UserContentManager's
 * ExportData.
 */
package com.jalrafen.audiobible.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.util.LanguageUtils
import com.jalrafen.audiobible.view.FixedWebView
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ExportActivity : BaseActivity() {

    /**
     * Helpers
     */
    private val _logger: Logger = LoggerFactory.getLogger(
        ExportActivity::class.java
    )

    /**
     * Keys
     */
    companion object {
        // Intent extra key that holds the page URL; without it no page loads.
        const val EXPORT_PAGE_URL: String = "EXPORT_PAGE_URL_VALUE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set view
        setContentView(R.layout.activity_export)

        // Header title.
        setTitle(R.string.export_my_content)

        // On click.
        val exportButton = findViewById<Button>(R.id.export_button)
        // With the safe call, a layout lacking the button simply gets no listener.
        exportButton?.setOnClickListener { exportPressed() }

        setDisplayHomeAsUpEnabled(true)

        // Load the given url, if present.
        load(intent.getStringExtra(EXPORT_PAGE_URL))
    }

    private fun exportPressed() {
        UserContentManager.manager().ExportData(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun load(url: String?) {
        try {
            url?.let {
                // Every [LANGUAGE] token, matched case-sensitively, becomes the normalized
                // language tag, so a URL ending in /[LANGUAGE]/export gets the tag in that path
                // segment.
                val normalizedUrl = url.replace(
                    "[LANGUAGE]",
                    LanguageUtils.getNormalizedLanguageTagForLocale(UserSettings.getPreferredLocale()),
                    false
                )

                val wb = findViewById<FixedWebView>(R.id.export_webview)
                wb.setBackgroundColor(Color.WHITE)
                wb.settings.javaScriptEnabled = true
                // Together with the wide viewport, this zooms out so the page fits the screen
                // width.
                wb.settings.loadWithOverviewMode = true
                wb.settings.useWideViewPort = true

                wb.loadUrl(normalizedUrl)
            }
        } catch (e: Exception) {
            // Failures are only logged; the screen stays open without the page.
            _logger.error("Failed to load export page", e)
        }
    }
}
