/*
 * Provides a screen with an export button that exports the user's content. When navigated to, it
 * sets the title of the navigation parent's toolbar.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.util.findNavigationParent

class ExportFragment : Fragment(), NavigationItem {
    var exportButton: Button? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflatorIn: LayoutInflater,
        containerIn: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflatorIn.inflate(R.layout.fragment_export_user_content, containerIn, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button is looked up in the activity's views, not in the inflated view passed in. If
        // it isn't found, no click listener is attached.
        val exportPlaylistButton = requireActivity().findViewById<Button>(R.id.button_export)
        exportButton = exportPlaylistButton
        if (exportPlaylistButton != null) {
            // Each click starts a new export through UserContentManager, using the fragment's
            // current context.
            exportPlaylistButton.setOnClickListener { view ->
                UserContentManager.manager().ExportData(requireContext())
            }
        }
    }

    override fun onNavigatedTo() {
        val dmfPossibleParent = findNavigationParent();
        // The title is set only when a navigation parent exists and has a toolbar. Otherwise
        // navigation leaves the title as it is.
        if (dmfPossibleParent != null && dmfPossibleParent.toolbar != null) {
            dmfPossibleParent.toolbar?.setTitle(R.string.export_my_content);
        }
    }

    /**
     * Leaving this screen needs no cleanup, and the toolbar title is not reset.
     */
    override fun onNavigatingFrom() {}
}
