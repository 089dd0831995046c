/*
 * When the show_schedules_tab resource is true, supplies a fixed schedule feed, its feed type and
 * readability turned off as arguments for the parent list fragment.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.parser.FeedType

class SchedulesRootFragment : ItemsListCategoriesFragment() {
    // custom arguments added in onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        // set the arguments if we're showing the schedules tab
        if (resources.getBoolean(R.bool.show_schedules_tab)) {
            val args = Bundle()

            args.putString("feed", "https://feeds.example/live/externalapps/schedule.xml")
            args.putSerializable("feedType", FeedType.SCHEDULE_CATEGORY)
            args.putBoolean("readability", false)

            arguments = args
        }

        // The arguments are set before calling super, so the parent's onCreate can read them.
        super.onCreate(savedInstanceState)
    }
}
