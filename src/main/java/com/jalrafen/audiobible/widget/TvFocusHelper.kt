package com.jalrafen.audiobible.widget

/**
 * Interface for requesting focus on the default view on TV.
 */
interface TvFocusHelper {
    /**
     * Implementers choose which view takes focus; nothing is returned.
     */
    fun requestDefaultViewFocus()
}
