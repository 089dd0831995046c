/*
 * Pauses the AudioService when a call rings or is answered. Once the line goes idle, it resumes
 * the same track with the same analytics values, but only if this helper did the pausing, which it
 * tracks in the service's isResumePlayback flag.
 */
package com.jalrafen.audiobible.app

import android.telephony.TelephonyManager

class AudioTelephonyHelper(private val audioService: AudioService): TelephoneHelper(audioService.baseContext) {
    override fun handleCallStateChange(state: Int) {
        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                //IDLE
                if (audioService.isResumePlayback && !audioService.isPlaying) {
                    audioService.play(
                        audioService.currentTrack,
                        audioService.analyticsCategory,
                        audioService.analyticsLabel,
                        audioService.analyticsExtra
                    )
                }
                // Cleared on every idle state, so a later idle with no interrupted playback does
                // not restart audio.
                audioService.isResumePlayback = false
            }
            TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                //OFFHOOK, RINGING
                if (audioService.isPlaying) {
                    audioService.pause(true)
                    audioService.isResumePlayback = true
                }
            }
        }
    }
}
