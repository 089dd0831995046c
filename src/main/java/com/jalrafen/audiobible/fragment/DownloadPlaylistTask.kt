/*
 * Downloads a remote playlist as XML and hands it to the fragment, run as a function object
 * through invoke. A successful 200 response is read in full and then posted to the main looper,
 * where UserContentManager imports it and the fragment shows the playlist for uuid and section. On
 * any failure the error is logged, and the local playlist is shown only if localPlaylistExists.
 * Every path clears the fragment's _downloadingPlaylist flag, and the connection is always
 * disconnected.
 */
package com.jalrafen.audiobible.fragment

import android.os.Handler
import android.os.Looper

import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils

import java.net.HttpURLConnection

internal class DownloadPlaylistTask(private val url: String,
                                   private val fragment: DynamicMenuFragment,
                                   private val localPlaylistExists: Boolean,
                                   private val uuid: String,
                                   private val section: Int) : ()->Unit {
    override fun invoke() {
        val userAgent = NetworkHelper.getUserAgent()
        val ucn1 = NetworkUtils.createUrlConnection(url, userAgent)
        try {
            ucn1.setRequestProperty("Accept", "text/xml")
            ucn1.connect()
            val response = ucn1.responseCode
            // Any status other than 200 counts as failure. When localPlaylistExists is false,
            // nothing is shown and the method just returns.
            if (response != HttpURLConnection.HTTP_OK) {
                fragment._logger.error("failed to get remote playlists: " + response + " - " + ucn1.responseMessage)
                fragment._downloadingPlaylist = false
                if (localPlaylistExists) {
                    // Posting through a main-looper Handler puts the showPlaylist call on the main
                    // thread, whatever thread invoked this task.
                    val mainUI = Handler(Looper.getMainLooper())
                    mainUI.post{ fragment.showPlaylist(uuid, section, null, null) }
                }
                return
            }

            // The body is read completely here, before the post, so the string no longer depends
            // on the stream once finally disconnects.
            val s = FileUtils.read(ucn1.inputStream)
            val mainUI = Handler(Looper.getMainLooper())
            mainUI.post {
                val ucManager = Managers.get(UserContentManager::class.java)
                ucManager.importPlaylist(null, s, null)
                // On success the flag is cleared on the main thread after the import. The failure
                // paths clear it directly on the invoking thread.
                fragment._downloadingPlaylist = false
                fragment.showPlaylist(uuid, section, null, null)
            }
        } catch (ex: Exception) {
            // Exceptions from connect, reading or the response code end up here and follow the
            // same fallback as a non-200 status.
            fragment._logger.error("failed to get remote playlist: ${ex.message}")
            fragment._downloadingPlaylist = false
            if (localPlaylistExists) {
                val mainUI = Handler(Looper.getMainLooper())
                mainUI.post{ fragment.showPlaylist(uuid, section, null, null) }
            }
        } finally {
            // This runs on every path, including the early return after a bad status.
            ucn1.disconnect()
        }
    }
}
