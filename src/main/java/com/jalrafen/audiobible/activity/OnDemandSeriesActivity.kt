/*
 * Opens one on-demand series, found by the integer id in the intent, inside a generic fragment
 * container. The id and the two boolean extras are passed unchanged to OnDemandSeriesFragment as
 * arguments. If the catalog has no series for the id, the activity finishes.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import android.view.View
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.fragment.OnDemandSeriesFragment
import com.jalrafen.audiobible.util.DeviceUtils

class OnDemandSeriesActivity : BaseActivity() {
    companion object {
        const val ON_DEMAND_SERIES_ID="ondemandSeriesId"
        const val HIDE_PRICES="hidePrices"
        const val LINK_EPISODES_TO_PARENT_SERIES="linkToParentSeries"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_fragment)
        // On TV the toolbar is hidden.
        if(DeviceUtils.isTv())
            findViewById<View>(R.id.toolbar).visibility= View.GONE
        setDisplayHomeAsUpEnabled(true)
        // A missing extra gives -1, which leads to the finish branch whenever getSeries returns
        // null for it.
        val id=intent.getIntExtra(ON_DEMAND_SERIES_ID,-1)
        val hidePrices=intent.getBooleanExtra(HIDE_PRICES,false)
        val linkToParentSeries=intent.getBooleanExtra(LINK_EPISODES_TO_PARENT_SERIES,false)
        val series=OnDemandCatalog.getSeries(id)
        if(series!=null) {
            title = series.name
            val fragment = OnDemandSeriesFragment()
            fragment.arguments = Bundle().apply {
                putInt(ON_DEMAND_SERIES_ID, id)
                putBoolean(HIDE_PRICES,hidePrices)
                putBoolean(LINK_EPISODES_TO_PARENT_SERIES,linkToParentSeries)
            }
            // The fragment is added only on first creation; after recreation the fragment manager
            // restores the existing one, so adding it again would stack a duplicate.
            if(savedInstanceState==null) supportFragmentManager.beginTransaction().apply {
                add(R.id.fragment_container, fragment)
                commit()
            }
        }else{
            finish()
        }
    }
}
