package com.jalrafen.audiobible.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * Used to determine if a phone call is in progress.  When a phone call is in progress (ringing, connected) if Audio Bible is
 * currently playing then audio playback is paused.  Once there is no phone call in progress playback is restored.
 */
abstract class TelephoneHelper(private val context: Context) {

    /**
     * Prevents double registration and unregistering a listener that was never registered.
     */
    private var isRegistered = false

    abstract fun handleCallStateChange(state: Int)

    private fun isReadPhoneStateGranted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED


    @Suppress("DEPRECATION")
    private val _phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        @Deprecated("Deprecated in Java", ReplaceWith("handleCallStateChange(state)"))
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            handleCallStateChange(state)
        }
    }


    /**
     * Built once at construction: null below Android S or when READ_PHONE_STATE is not granted at
     * that moment, and it stays null for this instance.
     */
    private val _telephonyCallback: TelephonyCallback? = createCallback()


    private fun createCallback(): TelephonyCallback? {

        if (!isReadPhoneStateGranted() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return object : TelephonyCallback(), TelephonyCallback.CallStateListener {

            override fun onCallStateChanged(state: Int) {
                handleCallStateChange(state)
            }
        }
    }


    /**
     * Registers the call back which is used to determine when there is an in progress call.
     */
    fun registerPhoneStateListener() {

        if (isRegistered) return

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // Without a callback or the permission, returns and leaves isRegistered false.
            val callback = _telephonyCallback ?: return
            if (!isReadPhoneStateGranted()) return
            // Call state changes are delivered on the main thread.
            telephonyManager.registerTelephonyCallback(context.mainExecutor, callback)
            isRegistered = true

        } else {

            @Suppress("DEPRECATION")
            telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            isRegistered = true
        }
    }


    /**
     * Un-registered the call back which is used to determine when there is an in progress call.
     */
    fun unregisterPhoneStateListener() {

        if (!isRegistered) return

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            val callback = _telephonyCallback ?: return
            telephonyManager.unregisterTelephonyCallback(callback)
            isRegistered = false

        } else {

            @Suppress("DEPRECATION")
            telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE)
            isRegistered = false
        }
    }
}
