/*
 * Shows the TV login screen by placing a TvLoginFragment in a fragment container on a layout with
 * no toolbar.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.fragment.TvLoginFragment

class TvLoginActivity : TvActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_generic_fragment_without_toolbar)

        // After recreation the fragment manager restores the fragment by itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState != null) return
        val fragment = TvLoginFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fragment_container, fragment)
        transaction.commit()
    }
}
