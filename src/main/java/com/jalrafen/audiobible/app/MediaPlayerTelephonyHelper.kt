/*
 * When a call rings or is answered, pauses the activity's bound player by clearing playWhenReady,
 * but only after playback has started and while the service and player exist. An idle state does
 * nothing, so playback is never resumed automatically.
 */
package com.jalrafen.audiobible.app

import android.telephony.TelephonyManager
import com.jalrafen.audiobible.activity.MediaPlayerActivity

class MediaPlayerTelephonyHelper(private val mediaActivity: MediaPlayerActivity) :
    TelephoneHelper(mediaActivity) {


    override fun handleCallStateChange(state: Int) {

        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
            }
            TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                if (mediaActivity.service != null && mediaActivity.playbackStarted && mediaActivity.service!!.exoPlayerInstance != null &&
                    mediaActivity.service!!.exoPlayerInstance!!.playWhenReady
                ) {
                    mediaActivity.service!!.exoPlayerInstance!!.playWhenReady = false
                }
            }
        }
    }
}
