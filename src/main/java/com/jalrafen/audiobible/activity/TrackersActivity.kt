/*
 * Hosts the trackers list by setting a generic fragment layout, the list title and an up button,
 * then pushing a TrackersFragment into it.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.fragment.TrackersFragment

class TrackersActivity : BaseFragmentActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_generic_fragment)
        setTitle(R.string.trackers_list_title)
        this.setDisplayHomeAsUpEnabled(true)

        push(TrackersFragment(), "")
    }
}
