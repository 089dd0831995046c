/*
 * Shows one HTML page from the raw guide JSON resource in a WebView, with a done button that
 * closes the activity. load() reads and parses the resource, takes the first entry of "pages" and
 * passes its "html" string to the WebView. Any missing piece leaves the WebView empty, and read or
 * parse errors are only logged.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.webkit.WebView
import android.widget.Button
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.util.FileUtils
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WhatsNewActivity : BaseActivity() {


    private val _logger: Logger = LoggerFactory.getLogger(GuideActivity::class.java)


    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle events
    ///////////////////////////////////////////////////////////////////////////


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_whats_new)

        // Listen for the done_button touch event.
        findViewById<Button>(R.id.done_button)?.setOnClickListener { donePressed() }

        // Load the topic.
        load()
    }


    ///////////////////////////////////////////////////////////////////////////
    // Other Methods
    ///////////////////////////////////////////////////////////////////////////


    private fun donePressed() {
        finish()
    }


    /**
     * Loads the topic.
     */
    private fun load() {

        try {
            val input = resources.openRawResource(R.raw.guide)
            val json = FileUtils.read(input)

            val jsonRoot = JSONObject(json)
            val jsonPages = jsonRoot.optJSONArray("pages")
            // optJSONArray returns null when the key is absent or is not an array, so that case
            // and an empty array both stop loading here.
            if (jsonPages == null || jsonPages.length() == 0) {
                _logger.error("pages missing.")
                return
            }

            // Only the first page is shown, and any later entries are ignored.
            val jsonPage = jsonPages.optJSONObject(0)

            val html = jsonPage.optString("html")
            // A missing "html" key also ends loading, leaving the WebView blank.
            if (html.isNullOrEmpty()) return

            findViewById<WebView>(R.id.webview)?.loadData(html, "text/html; charset=UTF-8", null)
        } catch (e: Exception) {
            // Catches I/O and JSON errors alike, so a bad resource never crashes the activity.
            _logger.error("Failed to read guide.json", e)
        }
    }
}
