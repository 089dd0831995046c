/*
 * Tab fragment that hosts the user content navigation stack. Showing trackers resets the stack to
 * its root and pushes the trackers list. An export request is forwarded as a local broadcast using
 * UserContentRootFragment's action. Back presses pop the stack.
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

class UserContentFragment : NavigationFragment(), TabFragment {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_content, container, false)
    }

    fun showTrackers() {
        // The trackers list is pushed on the root, as its row in UserContentRootFragment does.
        popToRoot()
        push(TrackersFragment())
    }

    fun showUserContentExport() {
        // forward the message as a broadcast
        val intent = Intent(UserContentRootFragment.SHOW_USER_CONTENT_EXPORT)
        // The application context is used, so the broadcast reaches any receiver registered
        // locally for this action.
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent)
    }

    override fun onBackPressed(): Boolean {
        // The result of pop is reported as whether the back press was handled.
        return pop()
    }
}
