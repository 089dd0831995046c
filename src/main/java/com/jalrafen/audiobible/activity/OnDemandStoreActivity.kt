/*
 * Shows the on-demand store as three tabs (store, my content, search) in a ViewPager2. Each
 * fragment is registered with its title in TabFragmentAdapter, and TabLayoutMediator then links
 * the tab strip to the pager.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.TabFragmentAdapter
import com.jalrafen.audiobible.fragment.OnDemandMyContentFragment
import com.jalrafen.audiobible.fragment.OnDemandSearchFragment
import com.jalrafen.audiobible.fragment.OnDemandStoreFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class OnDemandStoreActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_on_demand_store)
        setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.on_demand_store_title)
        val viewPager: ViewPager2 = findViewById(R.id.view_pager)
        val adapter = TabFragmentAdapter(supportFragmentManager, lifecycle)
        // Tab order follows the order of these calls, and the mediator reads the titles back by
        // position.
        adapter.addTabFragment(OnDemandStoreFragment(), getString(R.string.on_demand_store_title))
        adapter.addTabFragment(OnDemandMyContentFragment(), getString(R.string.on_demand_my_content))
        adapter.addTabFragment(OnDemandSearchFragment(), getString(R.string.search))
        viewPager.adapter = adapter
        // Swiping is disabled, so pages change only by tapping a tab.
        viewPager.isUserInputEnabled = false
        val tabLayout: TabLayout = findViewById(R.id.tabs)
        val tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = adapter.getPageTitle(position)
        }
        // The tabs are created and kept in sync only after attach.
        tabLayoutMediator.attach()
    }

}
