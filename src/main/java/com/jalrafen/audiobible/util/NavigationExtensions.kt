/*
 * Walks the parent fragment chain from the immediate parent upward, skipping the receiver itself.
 * Returns the nearest `NavigationFragment` ancestor, or null at the root.
 */
package com.jalrafen.audiobible.util

import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.fragment.NavigationFragment

fun Fragment.findNavigationParent(): NavigationFragment? {
    var parent = parentFragment
    while (parent != null) {
        if (parent is NavigationFragment) return parent
        parent = parent.parentFragment
    }
    return null
}
