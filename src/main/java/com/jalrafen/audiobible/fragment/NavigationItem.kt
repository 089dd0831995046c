/*
 * Callbacks that NavigationFragment sends as a fragment becomes or stops being the top.
 */
package com.jalrafen.audiobible.fragment

interface NavigationItem
{
    fun onNavigatedTo()
    fun onNavigatingFrom()
}
