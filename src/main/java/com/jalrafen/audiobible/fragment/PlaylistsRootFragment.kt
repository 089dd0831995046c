/*
 * Hosts two playlist tabs in a ViewPager2 and passes the navigation toolbar's menu callbacks on to
 * whichever tab fragment is current. onViewCreated builds the pager, links it to the TabLayout,
 * opens the on-device tab when playlists exist and listens for local "playlistsUpdated"
 * broadcasts. Tab selection and the navigation callbacks re-register this fragment as the
 * toolbar's MenuProvider, gated by _canAddMenu, which is kept across recreation through saved
 * state. The three menu callbacks each look up the tab fragment at _currentTabIndex and delegate
 * only when it is itself a MenuProvider.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager2.widget.ViewPager2
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.TabFragmentAdapter
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.util.findNavigationParent
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class PlaylistsRootFragment: Fragment(), NavigationItem, MenuProvider, TabLayout.OnTabSelectedListener {

    private lateinit var _pager: ViewPager2
    /**
     * Position of the selected tab, used by every menu callback to pick the adapter item; it falls
     * back to 0 when the tab is null.
     */
    private var _currentTabIndex: Int = 0
    private var _localBroadcastReceiver: BroadcastReceiver? = null
    private var _ready: Boolean = false
    /**
     * False from onNavigatingFrom until the next onNavigatedTo, and saved with the instance state
     * so a recreated fragment that was navigated away from keeps its menu off.
     */
    private var _canAddMenu: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_playlists_root, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            // A missing key defaults to true, as for a first creation.
            _canAddMenu = savedInstanceState.getBoolean("canAddMenu", true)
        }

        _pager = view.findViewById(R.id.view_pager)
        val adapter = TabFragmentAdapter(childFragmentManager, lifecycle)
        // Reuse tab fragments already restored by the child fragment manager
        adapter.addTabFragment(findFragmentByTag("f0") ?: RemotePlaylistsFragment(), getString(R.string.find_reading_plans))
        // Index 1 is the on-device tab that the startup check and the broadcast receiver switch
        // to.
        adapter.addTabFragment(findFragmentByTag("f1") ?: OnDevicePlaylistsFragment(), getString(R.string.my_reading_plans))

        _pager.adapter = adapter

        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        tabs.addOnTabSelectedListener(this)
        // Titles come from the adapter in the order the tabs were added, so position 0 shows
        // find_reading_plans and position 1 my_reading_plans.
        val mediator = TabLayoutMediator(tabs, _pager) { tab, position ->
            tab.text = adapter.getPageTitle(position)
        }
        mediator.attach()

        val playlists = UserContentManager.manager().playlists
        // A null or empty playlist list leaves the pager on tab 0; otherwise it jumps to tab 1
        // without animation.
        if (!playlists.isNullOrEmpty()) {
            _pager.setCurrentItem(1, false)
        }

        // Dropping an earlier receiver first keeps a view recreated on the same fragment instance
        // from leaving two receivers registered.
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver!!)
        }
        _localBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only broadcasts whose playlistExternal extra is true switch tabs; a missing
                // extra counts as false.
                if (intent != null && intent.getBooleanExtra("playlistExternal", false)) {
                    _pager.setCurrentItem(1)
                }
            }
        }
        LocalBroadcastManager.getInstance(requireActivity()).
                registerReceiver(_localBroadcastReceiver!!, IntentFilter("playlistsUpdated"))

        _ready = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("canAddMenu", _canAddMenu)
    }

    private fun findFragmentByTag(tag: String): Fragment? {
        return childFragmentManager.findFragmentByTag(tag)
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        _currentTabIndex = tab?.position ?: 0
        // Removing before adding keeps this provider registered once, and the toolbar rebuilds its
        // menu from the newly selected tab's fragment.
        removeMenu()
        addMenu()
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onNavigatedTo() {
        _canAddMenu = true
        findNavigationParent()?.toolbar?.setTitle(R.string.playlists_title)
        removeMenu()
        addMenu()
    }

    override fun onNavigatingFrom() {
        _canAddMenu = false
        removeMenu()
    }

    // The toolbar menu is only shown when the current tab's fragment provides one
    private fun addMenu() {
        // Checking view first keeps _pager, which is only set in onViewCreated, from being read
        // before the view exists.
        if (_canAddMenu && view != null) {
            val adapter = _pager.adapter as? TabFragmentAdapter
            if (adapter != null) {
                val frag = adapter.getItem(_currentTabIndex)
                if (frag is MenuProvider) {
                    findNavigationParent()?.toolbar?.addMenuProvider(this)
                }
            }
        }
    }

    private fun removeMenu() {
        findNavigationParent()?.toolbar?.removeMenuProvider(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver!!)
        }
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        if (view != null) {
            // Clearing drops the items left by the previously selected tab before that tab's
            // fragment adds its own.
            menu.clear()
            val adapter = _pager.adapter as? TabFragmentAdapter
            if (adapter != null) {
                val frag = adapter.getItem(_currentTabIndex)
                if (frag is MenuProvider) {
                    frag.onCreateMenu(menu, menuInflater)
                }
            }
        }
    }

    override fun onPrepareMenu(menu: Menu) {
        if (view != null) {
            val adapter = _pager.adapter as? TabFragmentAdapter
            if (adapter != null) {
                val frag = adapter.getItem(_currentTabIndex)
                if (frag is MenuProvider) {
                    frag.onPrepareMenu(menu)
                }
            }
        }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Stays false when there is no view, no adapter or a tab without a menu, which reports the
        // item as not handled here.
        var ret = false
        if (view != null) {
            val adapter = _pager.adapter as? TabFragmentAdapter
            if (adapter != null) {
                val frag = adapter.getItem(_currentTabIndex)
                if (frag is MenuProvider) {
                    ret = frag.onMenuItemSelected(menuItem)
                }
            }
        }
        return ret
    }
}
