/*
 * A navigation tab for playlists that can jump straight to a playlist's player. A jump requested
 * before the view exists is stored and replayed in onViewCreated. Once the view is ready, a jump
 * resets the stack to its root and pushes a sections list and then a player, each given the
 * playlist UUID. Every hidden-state change broadcasts a local "playlistsRefresh" intent and sets
 * the analytics screen name.
 */
package com.jalrafen.audiobible.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.util.AnalyticsTracker

class PlaylistsFragment : NavigationFragment(), TabFragment {
  /**
   * False until the view is created; jumpToPlaylist checks it to decide whether to navigate now or
   * defer.
   */
  private var ready = false

  /**
   * Pending jump target; non-null only while a deferred jump is waiting.
   */
  private var jumpUUID: String? = null
  private var jumpSection = 0
  private var jumpVerse = 0

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_playlists, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    ready = true

    jumpUUID?.let {
      jumpToPlaylist(it, jumpSection, jumpVerse)
    }
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)

    // Sent on both hide and show.
    val intent = Intent("playlistsRefresh")
    LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)

    val tracker = AnalyticsTracker.Tracker()
    tracker.setScreenName("Playlists")
  }

  override fun onBackPressed(): Boolean {
    // A PlayerFragment on top gets the first chance to handle back; otherwise the result of pop is
    // returned.
    val fragment = getTopFragment() as? PlayerFragment
    if (fragment?.onBackPressed() == true) {
      return true
    }

    return pop()
  }

  fun jumpToPlaylist(uuid: String, section: Int, verse: Int) {
    if (ready) {
      // The stack is cleared first so both pushes sit on the root. Pushing sections before the
      // player means going back from the player returns to the sections list.
      popToRoot()

      val listFragment = PlaylistsSectionsFragment()
      val listBundle = Bundle()
      listBundle.putString("playlistUUID", uuid)
      listFragment.arguments = listBundle
      push(listFragment)

      val playerFragment = PlayerFragment()
      val playerBundle = Bundle()
      playerBundle.putString("playlistUUID", uuid)
      playerBundle.putInt("playlistSection", section)
      playerBundle.putInt("playlistSectionVerse", verse)
      playerFragment.arguments = playerBundle
      push(playerFragment)

      // Cleared so that a later onViewCreated does not replay the same jump.
      jumpUUID = null
    } else {
      jumpUUID = uuid
      jumpSection = section
      jumpVerse = verse
    }
  }
}
