/*
 * Hosts a stack of child fragments and keeps the toolbar up button and NavigationItem callbacks in
 * step with it. push stacks fragments on the child back stack, while pop and popToRoot unwind it.
 * onStart announces the first top fragment once, and every later back-stack change tells the old
 * top it is left and the new top it is shown.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.jalrafen.audiobible.R

open class NavigationFragment : ToolbarAwareFragment(),
    FragmentManager.OnBackStackChangedListener
{
    // Stays true until the first onStart, so earlier back-stack changes only record the top
    // fragment.
    private var initialLoad = true
    private var lastTopFragment : Fragment? = null

    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
        childFragmentManager.addOnBackStackChangedListener(this)
    }

    override fun onStart()
    {
        super.onStart()
        if (initialLoad)
        {
            val showBack = (childFragmentManager.fragments.size > 1)
            setDisplayHomeAsUpEnabled(showBack)
            lastTopFragment = childFragmentManager.fragments.last()
            val item = childFragmentManager.fragments.last() as? NavigationItem
            item?.onNavigatedTo()
            initialLoad = false
        }
    }

    fun push(fragment : Fragment)
    {
        push(fragment, true)
    }

    fun push(fragment : Fragment, animated : Boolean)
    {
        val transaction = childFragmentManager.beginTransaction()
        // Enter and pop-enter slide in only when animated, and exit and pop-exit always slide out.
        transaction.setCustomAnimations(
            if (animated) R.anim.slide_in_right else 0,
            R.anim.slide_out_right,
            if (!animated) 0 else R.anim.slide_in_right,
            R.anim.slide_out_right
        )
        transaction.add(R.id.fragment_container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun pop() : Boolean
    {
        var result = false
        // With one child fragment or none, nothing is popped and false is returned.
        if (childFragmentManager.fragments.size > 1)
        {
            childFragmentManager.popBackStack()
            result = true
        }
        return result
    }

    fun popToRoot()
    {
        // A null name with INCLUSIVE pops every entry on the child back stack.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun getTopFragment() : Fragment?
    {
        var result : Fragment? = null
        if (childFragmentManager.fragments.size > 0)
        {
            result = childFragmentManager.fragments.last()
        }
        return result
    }

    override fun onBackStackChanged()
    {
        val showBack = (childFragmentManager.fragments.size > 1)
        setDisplayHomeAsUpEnabled(showBack)
        // Skipped before the first onStart, which sends the first onNavigatedTo itself.
        if (!initialLoad)
        {
            (lastTopFragment as? NavigationItem)?.onNavigatingFrom()
            (childFragmentManager.fragments.last() as? NavigationItem)?.onNavigatedTo()
        }
        lastTopFragment = childFragmentManager.fragments.last()
    }
}
