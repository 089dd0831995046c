/*
 * Runs the fragment's intent handling once, when the activity reaches onCreate.
 */
package com.jalrafen.audiobible.fragment

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class DynamicMenuFragmentLifecycleObserver(private val activity: AppCompatActivity, private val fragment: DynamicMenuFragment) : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            // The observer unregisters itself first, so this registration handles the intent only
            // once.
            activity.lifecycle.removeObserver(this)

            val intent = fragment.requireActivity().intent
            fragment.processIntent(intent)
        }
}
