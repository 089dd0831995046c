package com.jalrafen.audiobible.fragment

/**
 * A fragment shown as one of MainActivity's tabs. Back presses go to the selected tab first.
 */
interface TabFragment {
    /**
     * @return true when the tab consumed the back press (for example by popping its own stack);
     * false lets the activity handle it.
     */
    fun onBackPressed(): Boolean
}
