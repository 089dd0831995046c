package com.jalrafen.audiobible.activity

import android.os.Bundle
import androidx.activity.compose.setContent
import com.jalrafen.audiobible.util.AnalyticsTracker

class TVRequiredLoginMoreInfoActivity : TvActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sent on every onCreate, including recreation after a configuration change.
        AnalyticsTracker.Tracker().sendEventWithCategory("tv_required_login", "more_info_viewed", "", 0)

        setContent {
            InfoPane()
        }
    }
}
