package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jalrafen.audiobible.R

/**
 * The schedules tab of MainActivity. Its layout embeds SchedulesRootFragment as the root of the
 * navigation stack.
 */
class SchedulesFragment : NavigationFragment(), TabFragment {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_schedules, container, false)
    }

    override fun onBackPressed(): Boolean {
        return pop()
    }
}
