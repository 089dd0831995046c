/*
 * Builds a sectioned list of study materials for the current Bible and, when a reading position is
 * saved in settings, for the book at that position, then opens the tapped entry. The list is
 * rebuilt on every resume and every time the fragment is shown again. Both paths go through
 * loadOptions, which needs the view from onCreateView because it looks up the list view there. A
 * tap either pushes the material onto the parent StudyOptionsContainerFragment or passes control
 * to the billing manager's study check.
 */
package com.jalrafen.audiobible.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.bible.RelatedMaterial
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.widget.SectionedListAdapter

class StudyOptionsFragment : Fragment(), AdapterView.OnItemClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list, container, false)
    }

    override fun onResume() {
        super.onResume()
        loadOptions()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            requireActivity().setTitle(R.string.study)
            val tracker = AnalyticsTracker.Tracker()
            tracker.setScreenName("Study Options")
            loadOptions()
        }
    }

    /**
     * The cast to RelatedMaterialItemInfo holds because loadOptions adds only that type.
     * Bible-wide entries carry a null position, so the access check for them is given null. If the
     * parent fragment is not a StudyOptionsContainerFragment, an allowed tap does nothing.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val adapter = parent!!.adapter as SectionedListAdapter
        val info = adapter.getItem(position) as RelatedMaterialItemInfo
        val billingManager = Managers.get(BillingManager::class.java)

        // List files are always browsable; study texts need a position the user may display
        if (info.relatedMaterial.file.endsWith(".list") || billingManager.canDisplayStudyText(info.position)) {
            val studyContainer = parentFragment as? StudyOptionsContainerFragment
            studyContainer?.push(info.relatedMaterial.file, info.relatedMaterial.title, true)
        } else {
            billingManager.checkStudyAllowed(requireActivity(), null, null)
        }
    }

    private fun loadOptions() {
        val adapter = SectionedListAdapter(requireContext())
        var items: MutableList<RelatedMaterialItemInfo>
        val bible = Library.manager().currentBible
        // Counts only book materials, so ids stay distinct across sections: three Bible materials
        // get 0, 1 and 2 from their loop index, and three book materials get 100, 101 and 102.
        var index = 0

        // A null or empty material list adds no "Bible study" header at all.
        if ((bible.relatedMaterials?.size ?: 0) > 0) {
            items = ArrayList<RelatedMaterialItemInfo>()
            for ((i, material) in Library.manager().currentBible.relatedMaterials.withIndex()) {
                items.add(RelatedMaterialItemInfo(material, null, i))
            }
            adapter.addSection("Bible study", items)
        }

        // Without a saved position the book section is skipped, which leaves only the Bible
        // section or an empty list.
        val position = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)
        if (position != null) {
            val book = Library.manager().currentBible.getBook(position)

            if ((book.relatedMaterials?.size ?: 0) > 0) {
                items = ArrayList()
                for (material in Library.manager().currentBible.getBook(position).relatedMaterials) {
                    // Book study ids are offset so they don't collide with Bible study ids
                    items.add(RelatedMaterialItemInfo(material, position, index++ + 100))
                }
                adapter.addSection("Book study", items)
            }
        }

        // requireView throws if this runs before the view exists or after it is destroyed.
        val listView: ListView = requireView().findViewById(R.id.list_view)
        listView.adapter = adapter
        listView.onItemClickListener = this
    }

    /**
     * A null position marks Bible-wide material. A book item stores the result of position.copy()
     * rather than the object read from settings.
     */
    private class RelatedMaterialItemInfo(relatedMaterial: RelatedMaterial, position: BiblePosition?, id: Int) : SectionedListAdapter.ItemInfo(relatedMaterial.title, null, -1, id) {
        var relatedMaterial: RelatedMaterial = relatedMaterial
        var position: BiblePosition? = null

        init {
            if (position != null) {
                this.position = position.copy()
            }
        }
    }
}
