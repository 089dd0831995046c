package com.jalrafen.audiobible.fragment

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.jalrafen.audiobible.R

open class ToolbarAwareFragment : Fragment() {
    private var drawerToggle: ActionBarDrawerToggle? = null

    /**
     * Gets a reference to the Toolbar.
     *
     * @return A Toolbar instance; otherwise, `null` if the Toolbar
     * cannot be found.
     */
    val toolbar: Toolbar?
        get() = findToolbar()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            val drawerLayout =
                (activity as FragmentActivity).findViewById<DrawerLayout>(R.id.drawer_layout)
            // Only the outermost ToolbarAwareFragment owns a drawer toggle. Nested ones route
            // home-as-up through their ancestor.
            if (drawerLayout != null && !isChild) {
                drawerToggle =
                    ActionBarDrawerToggle(activity as Activity?, drawerLayout, toolbar,
                        R.string.drawer_open_description, R.string.drawer_close_description)
                // This fires only while the drawer indicator is disabled. Only TabFragment acts on
                // it, and other subclasses ignore it.
                drawerToggle!!.setToolbarNavigationClickListener {
                    // Back button was pressed, we should back navigate
                    if (this is TabFragment) {
                        val tabFragment = this@ToolbarAwareFragment as TabFragment

                        tabFragment.onBackPressed()
                    }
                }
                drawerLayout.addDrawerListener(drawerToggle!!)
                drawerToggle!!.syncState()
            }
        }
    }

    override fun onDestroyView() {
        drawerToggle?.let {
            activity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.removeDrawerListener(it)
        }
        drawerToggle = null
        super.onDestroyView()
    }

    /**
     * Displays or hides the ActionBar Home-as-Up indicator.
     *
     *
     * The ActionBar Home-as-Up indicator is not managed by an instance of
     * [ToolbarAwareFragment] when that instance is a child of another
     * instance of [ToolbarAwareFragment]. Ideally, we should only have
     * to handle Home-as-Up on an outermost [ToolbarAwareFragment].
     *
     * @param showHomeAsUp `true` To show the Home-as-Up indicator;
     * `false` To hide the Home-as-Up indicator
     */
    fun setDisplayHomeAsUpEnabled(showHomeAsUp: Boolean) {
        // This recurses up to the outermost ToolbarAwareFragment, which holds the toggle.
        if (isChild) {
            val parent = findParent()
            parent?.setDisplayHomeAsUpEnabled(showHomeAsUp)
        } else {
            // With the drawer indicator off, the toggle stops drawing its icon, so the back arrow
            // is set here. syncState then redraws the toggle state.
            drawerToggle?.isDrawerIndicatorEnabled = !showHomeAsUp
            val toolbar = toolbar
            toolbar?.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
            drawerToggle?.syncState()
        }
    }

    private fun findToolbar(): Toolbar? {
        // This is to find the root Toolbar for the entire hierarchy.
        var fragment: Fragment = this
        // The toolbar is looked up in the top-level fragment's view. The result is null before
        // that view exists or if it has no R.id.toolbar.
        while (fragment.parentFragment != null) {
            fragment = fragment.requireParentFragment()
        }
        val layout = fragment.view
        return layout?.findViewById(R.id.toolbar)
    }

    /**
     * This is true if any ancestor, not just the direct parent, is a ToolbarAwareFragment. Other
     * fragment types in between are skipped.
     */
    private val isChild: Boolean
        private get() {
            var isChild = false
            var parent = parentFragment
            while (parent != null) {
                if (parent is ToolbarAwareFragment) {
                    isChild = true
                    break
                }
                parent = parent.parentFragment
            }
            return isChild
        }

    private fun findParent(): ToolbarAwareFragment? {
        var parent: ToolbarAwareFragment? = null
        var fragment = parentFragment
        while (fragment != null) {
            if (fragment is ToolbarAwareFragment) {
                parent = fragment
                break
            }
            fragment = fragment.parentFragment
        }
        return parent
    }
}
