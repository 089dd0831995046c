/*
 * Shows the user's highlights as cards that can be deleted, edited, expanded or tapped to jump to
 * their place in the text, and reorders or narrows that list through sort and filter hooks it
 * overrides. The adapter sends every click back through one listener, and the clicked view's id
 * picks the action. An edit stores the card's index, launches the picker, and the result handler
 * refreshes only that card. A delete removes the card at once but removes the highlight from the
 * manager only when the snackbar ends without undo. A flag shared by needsSort and needsFilter
 * makes every filter request run a sort first.
 */
package com.jalrafen.audiobible.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.HighlightPickerActivity
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.usercontent.Highlight
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationParent
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.jalrafen.audiobible.widget.Snackbar

class HighlightsFragment : UserContentCardListFragment(), ActivityResultCallback<ActivityResult>, NavigationItem {
    private var _activityLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * True only while needsSort runs, so the needsFilter call made inside it goes to the inherited
     * filter instead of starting another sort.
     */
    private var _sortFilterProcessStarted = false
    /**
     * Adapter index of the card sent to the picker, or -1 when no edit is waiting for a result.
     */
    private var _editedHighlightIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate, before the fragment starts, as launchers must be; this fragment
        // receives each result.
        _activityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(), this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showFab(false)
        setEmptyListText(getString(R.string.highlights_empty_title), getString(R.string.highlights_empty_message))
        val adapter = HighlightsAdapter(requireContext())
        // The delete and edit buttons map to their actions; any other id, such as the card's root
        // view, jumps to the highlight.
        adapter.setOnItemClickListener(object : HighlightsAdapter.OnItemClickListener {
            override fun onItemClick(id: Int, position: Int, highlight: Highlight) {
                when (id) {
                    R.id.highlight_card_delete_button -> delete(highlight, position)
                    R.id.highlight_card_edit_button -> edit(highlight, position)
                    else -> jump(highlight)
                }
            }
        })
        this.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    override fun onResume() {
        super.onResume()
        // The flag is false here, so this goes through needsSort and rebuilds the list from the
        // manager before filtering.
        needsFilter()
    }

    override fun onNavigatedTo() {
        findNavigationParent()?.toolbar?.setTitle(R.string.highlights)
        addMenu()
    }

    override fun onNavigatingFrom() {
        removeMenu()
    }

    override fun onActivityResult(result: ActivityResult) {
        if (_editedHighlightIndex != -1) {
            // The picker reports result code 1 when the highlight was changed
            if (result.resultCode == Activity.RESULT_FIRST_USER)
                refreshHighlight(_editedHighlightIndex)
        }
        // Cleared even on a cancelled result, so a later result can't be applied to a stale index.
        _editedHighlightIndex = -1
    }

    override fun needsFilter() {
        if (!_sortFilterProcessStarted)
            needsSort()
        else
            super.needsFilter()
    }

    // Sorting always runs first and then applies the filter to the sorted items
    override fun needsSort() {
        if (!_sortFilterProcessStarted)
            _sortFilterProcessStarted = true
        super.needsSort()
        needsFilter()
        // Cleared after the filter so that the next outside needsFilter call again starts with a
        // sort.
        _sortFilterProcessStarted = false
    }

    override fun onFilterByTags(tags: List<Tag>?) {
        // A null or empty tag list leaves the current items as they are.
        if (!tags.isNullOrEmpty()) {
            val adapter = adapter as HighlightsAdapter
            val items = ArrayList<Highlight?>()
            val manager = Managers.get(UserContentManager::class.java)
            // A highlight is kept if it has at least one of the tags; the break adds it only once,
            // so with tags A and B, a highlight tagged B and C appears once.
            for (h in adapter.items) {
                val highlightTags = manager.getUserContentTags(h)
                for (t in tags)
                    if (highlightTags.contains(t)) {
                        items.add(h)
                        break
                    }
            }
            adapter.setItems(items)
        }
    }

    override fun onSortByPosition() {
        val adapter = adapter as HighlightsAdapter
        val highlights = Managers.get(UserContentManager::class.java).highlights
        // Equal positions compare as 0, and the manager's list is sorted in place before it is
        // shown.
        highlights.sortWith { o1: Highlight, o2: Highlight ->
            if (o1.position.before(o2.position)) -1 else if (o1.position.after(o2.position)) 1 else 0
        }
        adapter.setItems(highlights)
    }

    override fun onSortByNewestFirst() {
        val adapter = adapter as HighlightsAdapter
        // The manager's list is shown without reordering here, while oldest-first asks the manager
        // for SORT_ASC.
        adapter.setItems(Managers.get(UserContentManager::class.java).highlights)
    }

    override fun onSortByOldestFirst() {
        val adapter = adapter as HighlightsAdapter
        adapter.setItems(Managers.get(UserContentManager::class.java).getHighlights(UserContentManager.SORT_ASC))
    }

    private fun jump(highlight: Highlight) {
        val intent = Intent(requireContext(), MainActivity::class.java)
        // MainActivity receives the "newPosition" action with the highlight's position under
        // "positionStart".
        intent.action = "newPosition"
        intent.putExtra("positionStart", highlight.position)
        startActivity(intent)
    }

    private fun delete(highlight: Highlight, index: Int) {
        val bible = Managers.get(Library::class.java).currentBible
        val manager = Managers.get(UserContentManager::class.java)
        val adapter = adapter as HighlightsAdapter
        // Only the card is removed now; the stored highlight remains until the snackbar closes
        // without undo, and undo puts the card back at its old index.
        adapter.removeItem(highlight)
        Snackbar.show(recyclerView, getString(R.string.highlight_removed_message_format,
                bible.getPositionTitle(highlight.position, Bible.PositionTitleFormat.FULL)),
                getString(R.string.undo)) { isUndoAction -> if (isUndoAction) adapter.insertItem(highlight, index) else manager.removeHighlight(highlight) }
    }

    private fun edit(highlight: Highlight, index: Int) {
        // Saved before launching so onActivityResult knows which card to refresh; the picker gets
        // a one-element list holding this highlight's position.
        _editedHighlightIndex = index
        val positions = arrayListOf(highlight.position)
        val intent = Intent(requireContext(), HighlightPickerActivity::class.java)
        intent.putParcelableArrayListExtra("positions", positions)
        _activityLauncher?.launch(intent)
    }

    private fun refreshHighlight(index: Int) {
        val adapter = adapter as HighlightsAdapter
        // The index must still point at the edited card, since p is unwrapped with !!.
        val p = adapter.getItem(index)
        val manager = Managers.get(UserContentManager::class.java)
        val h = manager.getHighlight(p!!.position)
        // No stored highlight at that position means the picker removed it, so the card is
        // dropped; otherwise the old object is swapped for the stored one.
        if (h == null)
            adapter.removeItem(p)
        else
            adapter.replaceItem(p, h)
    }

    /**
     * Holds the card's views, found once when the holder is created.
     */
    private class HighlightCardViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        var colorIndicator: View = view.findViewById(R.id.highlight_card_color_indicator)
        var titleTextView: TextView = view.findViewById(R.id.highlight_card_title_text_view)
        var descriptionTextView: TextView = view.findViewById(R.id.highlight_card_description_text_view)
        var editButton: Button = view.findViewById(R.id.highlight_card_edit_button)
        var deleteButton: Button = view.findViewById(R.id.highlight_card_delete_button)
        var expandButton: View = view.findViewById(R.id.highlight_card_expand_button)
        var expandedContent: View = view.findViewById(R.id.highlight_card_expanded_content)

        /**
         * The highlight is put on the root, both text views and both buttons, so a click on any of
         * them can recover it from the view's tag.
         */
        fun setTag(tag: Any?) {
            itemView.tag = tag
            titleTextView.tag = tag
            descriptionTextView.tag = tag
            deleteButton.tag = tag
            editButton.tag = tag
        }
    }

    /**
     * Binds highlights to cards and keeps at most one card expanded, tracked by its highlight
     * rather than by holder, because holders are recycled.
     */
    private class HighlightsAdapter(context: Context) : AnimatedRecyclerViewAdapter<Highlight?, HighlightCardViewHolder>(context), View.OnClickListener {
        interface OnItemClickListener {
            fun onItemClick(id: Int, position: Int, highlight: Highlight)
        }

        private var _itemClickListener: OnItemClickListener? = null
        private val _resources: Resources
        private val _inflater: LayoutInflater
        private val _bible: Bible
        /**
         * Position of the expanded card, or -1 when none is expanded; briefly reused for the
         * previously expanded card while a new one expands.
         */
        private var _expandedIndex = -1
        private var _expandedHighlight: Highlight? = null

        init {
            _resources = context.resources
            _inflater = LayoutInflater.from(context)
            // Read once when the adapter is built and used for every card's title and verse text.
            _bible = Managers.get(Library::class.java).currentBible
        }

        fun setOnItemClickListener(listener: OnItemClickListener?) {
            _itemClickListener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HighlightCardViewHolder {
            val view = _inflater.inflate(R.layout.card_highlight, parent, false)
            val holder = HighlightCardViewHolder(view)
            // One listener serves the root and both buttons; onClick tells them apart by view id.
            view.setOnClickListener(this)
            holder.deleteButton.setOnClickListener(this)
            holder.editButton.setOnClickListener(this)
            holder.expandedContent.visibility = View.GONE
            holder.expandButton.setOnClickListener {
                if (holder.expandedContent.visibility == View.GONE) {
                    holder.expandedContent.visibility = View.VISIBLE
                    holder.expandButton.rotation = 180f
                    // Only one card stays expanded. The update runs at the next layout, after the
                    // highlight below has changed, so the old card rebinds collapsed.
                    _expandedIndex = _expandedHighlight?.let { getItemPosition(it) } ?: -1
                    if (_expandedIndex >= 0) notifyItemChanged(_expandedIndex)
                    // The expand button has no tag of its own, so the highlight is read from the
                    // root view's tag.
                    _expandedIndex = getItemPosition(holder.itemView.tag as Highlight)
                    _expandedHighlight = holder.itemView.tag as Highlight
                } else {
                    holder.expandedContent.visibility = View.GONE
                    holder.expandButton.rotation = 0f
                    _expandedIndex = -1
                    _expandedHighlight = null
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: HighlightCardViewHolder, position: Int) {
            val h = getItem(position)
            holder.setTag(h)
            // Items must be non-null at bind time because of the !! here.
            val color = _resources.getColor(Highlight.getHighlightColorResID(h!!.color), null)
            holder.colorIndicator.setBackgroundColor(color)
            holder.titleTextView.text = _bible.getPositionTitle(h.position, Bible.PositionTitleFormat.FULL)
            val v = _bible.getVerse(h.position)
            // A position with no verse gets an empty description.
            holder.descriptionTextView.text = if (v != null) v.plainText else ""
            // Holders are recycled, so the expanded state is reapplied from the highlight on every
            // bind.
            holder.expandedContent.visibility = if (_expandedHighlight == h) View.VISIBLE else View.GONE
            holder.expandButton.rotation = if (_expandedHighlight == h) 180f else 0f
        }

        override fun onClick(v: View) {
            // The position is looked up at click time through getItemPosition, so it matches the
            // list even after inserts or removals since binding.
            notifyClick(v.id, v.tag as Highlight)
        }

        private fun notifyClick(id: Int, h: Highlight) {
            _itemClickListener?.onItemClick(id, getItemPosition(h), h)
        }
    }
}
