/*
 * Shows one remote playlist passed in through an intent extra and imports it when the user asks.
 * onCreate reads the playlist, fills the views in loadPlaylist and registers a local broadcast
 * receiver that onDestroy removes again. Tapping the download button runs downloadPlaylist, which
 * fetches the playlist file on a background thread. It then moves to the main thread to hand the
 * bytes to UserContentManager and to open MainActivity on the new playlist. The screen closes
 * itself when a playlist-update broadcast marks an external import.
 */
package com.jalrafen.audiobible.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.IntentCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.playlist.RemotePlaylist
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.manager.ManagerHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.widget.FSImageView
import java.net.HttpURLConnection
import kotlin.concurrent.thread
import org.slf4j.LoggerFactory

class RemotePlaylistDetailsActivity : BaseActivity() {

    private val _logger = LoggerFactory.getLogger(RemotePlaylistDetailsActivity::class.java)

    /**
     * Kept so onDestroy can unregister the same instance; it stays null when onCreate returns
     * early without a playlist.
     */
    private var _localBroadcastReceiver: BroadcastReceiver? = null
    /**
     * Set only once the intent carries a playlist; loadPlaylist and downloadPlaylist both read it,
     * so they must not run before that.
     */
    private lateinit var _playlist: RemotePlaylist

    companion object {
        /**
         * Intent extra key under which callers pass the RemotePlaylist parcelable.
         */
        const val PLAYLIST = "playlist"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_remote_playlist_details)
        setDisplayHomeAsUpEnabled(true)

        val playlist = IntentCompat.getParcelableExtra(intent, PLAYLIST, RemotePlaylist::class.java)
        // Without a playlist the screen keeps its empty layout: no views are filled and no
        // receiver is registered.
        if (playlist == null) {
            return
        }
        _playlist = playlist
        setTitle(_playlist.title)

        loadPlaylist()

        // Close this screen once the playlist has been imported from an external source
        _localBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) {
                    return
                }

                // Only broadcasts flagged playlistExternal close the screen; other
                // playlistsUpdated broadcasts are ignored.
                if (intent.getBooleanExtra("playlistExternal", false)) {
                    finish()
                }
            }
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(_localBroadcastReceiver!!, IntentFilter("playlistsUpdated"))
    }

    override fun onDestroy() {
        super.onDestroy()

        // The null check covers the early return in onCreate, where nothing was registered.
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver!!)
        }
    }

    private fun loadPlaylist() {
        val imageView = findViewById<FSImageView>(R.id.remote_playlist_details_image_view)
        // The image and text views are looked up with null checks, so a layout lacking one of them
        // just skips it, while the download button is used without a check.
        if (imageView != null) {
            imageView.setImageURL(_playlist.bannerURL)
        }

        val titleTextView = findViewById<TextView>(R.id.remote_playlist_details_title_text_view)
        if (titleTextView != null) {
            titleTextView.text = _playlist.title
        }

        val sectionsTextView = findViewById<TextView>(R.id.remote_playlist_details_sections_text_view)
        if (sectionsTextView != null) {
            sectionsTextView.text = textForSectionCount(_playlist.sectionsCount)
        }

        val descriptionTextView = findViewById<TextView>(R.id.remote_playlist_details_description_text_view)
        if (descriptionTextView != null) {
            descriptionTextView.text = _playlist.description
        }

        val downloadButton = findViewById<View>(R.id.remote_playlist_details_download_button)
        downloadButton.setOnClickListener {
            downloadPlaylist()
        }
    }

    private fun downloadPlaylist() {
        // A playlist without a file URL makes the button do nothing.
        val url = _playlist.fileURL ?: return

        // Network work runs on a new thread for each tap, so a second tap starts a second
        // download.
        thread {
            var urlConnection: HttpURLConnection? = null
            try {
                val userAgent = NetworkHelper.getUserAgent()
                urlConnection = NetworkUtils.createUrlConnection(url, userAgent)
                urlConnection.setRequestProperty("Accept", "text/xml")
                urlConnection.connect()

                val httpResponse = urlConnection.responseCode
                // Any status other than 200 is logged and the import is skipped; exceptions go to
                // the catch below, and the finally block disconnects in every case.
                if (httpResponse != HttpURLConnection.HTTP_OK) {
                    _logger.error("failed to get remote playlists: ${urlConnection.responseCode} - ${urlConnection.responseMessage}")
                    return@thread
                }

                // use closes the stream once FileUtils.read has returned the data.
                val data = urlConnection.inputStream.use { FileUtils.read(it) }

                // importPlaylist and startActivity are posted to the main looper so that they run
                // on the UI thread.
                val handler = android.os.Handler(Looper.getMainLooper())
                handler.post {
                    Managers.get(UserContentManager::class.java).importPlaylist(this, data, object : ManagerHelper.CallbackUIWithResult<String> {
                        override fun onSuccess(result: String?) {
                            val intent = Intent(BibleApplication.getContext(), MainActivity::class.java)
                            intent.action = "newPlaylist"
                            // On success MainActivity starts with action newPlaylist and the
                            // returned UUID, positioned at section 0, item 0.
                            intent.putExtra("playlistUUID", result!!)
                            intent.putExtra("playlistSection", 0)
                            intent.putExtra("playlistSectionItem", 0)
                            startActivity(intent)
                        }

                        override fun onError(nErrorCode: Int, error: String?) {

                        }
                    })
                }
            }
            catch (e: Exception) {
                _logger.error("failed to get remote playlist: ${e.message}")
            }
            finally {
                urlConnection?.disconnect()
            }
        }
    }

    /**
     * Returns null for zero sections, which clears the text; any other count, for example 3, is
     * formatted into the section-count string.
     */
    private fun textForSectionCount(count: Int): String? = when (count) {
            0 -> null
            1 -> getString(R.string.playlist_card_section_count_format, count)
            else -> getString(R.string.playlist_card_section_count_format, count)
        }
}
