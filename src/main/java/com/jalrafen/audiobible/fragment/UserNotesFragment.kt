/*
 * Shows the user's notes as a list of expandable cards, each of which can be edited, deleted with
 * an undo snackbar, or tapped to jump the main screen to its verse. The editor is launched through
 * a result launcher, and the index of the note being edited is held until the result comes back,
 * so that only that row is reloaded. Sorting and tag filtering both replace the adapter's items,
 * and needsSort and needsFilter call each other with sortFilterProcessStarted as a guard. The
 * nested adapter keeps a single expanded card and passes card and button clicks to the fragment,
 * using the view id and the note stored in each view's tag.
 */
package com.jalrafen.audiobible.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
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
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.activity.UserNoteEditorActivity
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.data.usercontent.UserNote
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationParent
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.jalrafen.audiobible.widget.Snackbar

class UserNotesFragment : UserContentCardListFragment(), ActivityResultCallback<ActivityResult>, NavigationItem {
    private var activityLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Adapter position of the note sent to the editor, or -1 while no edit is pending.
     */
    private var editedNoteIndex = -1
    /**
     * True only during needsSort, so that the needsFilter call made there filters instead of
     * starting another sort.
     */
    private var sortFilterProcessStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment itself receives the editor's result; registering here in onCreate places
        // the registration before the fragment starts.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showFab(false)
        setEmptyListText(getString(R.string.user_notes_empty_title), getString(R.string.user_notes_empty_message))

        val adapter = UserNotesAdapter(requireContext())

        // The id of the clicked view picks the action: the delete and edit buttons have their own
        // ids, and any other id, such as the card body, jumps to the note.
        adapter.setOnItemClickListener(object : UserNotesAdapter.OnItemClickListener {
            override fun onItemClick(id: Int, position: Int, note: UserNote) {
                when (id) {
                    R.id.user_note_card_delete_button -> delete(note, position)
                    R.id.user_note_card_edit_button -> edit(note, position)
                    else -> jump(note)
                }
            }
        })

        setAdapter(adapter)
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    override fun onResume() {
        super.onResume()

        // Runs the sort-then-filter pass each time the fragment resumes.
        needsFilter()
    }

    override fun onNavigatedTo() {
        val parent = findNavigationParent()
        parent?.toolbar?.setTitle(R.string.user_notes_title)
        // Paired with removeMenu in onNavigatingFrom, so the menu is added once for each time the
        // fragment is navigated to.
        addMenu()
    }

    override fun onNavigatingFrom() {
        removeMenu()
    }

    override fun onActivityResult(result: ActivityResult) {
        // Reload the edited note when the editor reports a change.
        if (editedNoteIndex != -1 && result.resultCode == Activity.RESULT_FIRST_USER) {
            refreshNote(editedNoteIndex)
        }
        // Cleared on every result, including a cancel, so a later result with no edit refreshes no
        // stale row.
        editedNoteIndex = -1
    }

    override fun onFilterByTags(tags: List<Tag>?) {
        // A null or empty tag list leaves the current items as they are rather than clearing the
        // list.
        if (tags.isNullOrEmpty()) return

        val adapter = adapter as UserNotesAdapter
        val items = mutableListOf<UserNote>()
        val userContentManager = Managers.get(UserContentManager::class.java)

        // Filters the items already shown, so it keeps the current sort order; a note stays if it
        // has any of the tags, and the break adds it once, e.g. tags {A, B} against note tags {B,
        // C} keeps the note once.
        for (item in adapter.items) {
            val noteTags = userContentManager.getUserContentTags(item)

            for (tag in tags) {
                if (noteTags.contains(tag)) {
                    items.add(item)
                    break
                }
            }
        }

        adapter.setItems(items)
    }

    override fun onSortByPosition() {
        val adapter = adapter as UserNotesAdapter
        val items = Managers.get(UserContentManager::class.java).userNotes!!

        // Orders by Bible position; two positions that are neither before nor after each other
        // compare as equal.
        items.sortWith { lhs, rhs ->
            when {
                lhs.position.before(rhs.position) -> -1
                lhs.position.after(rhs.position) -> 1
                else -> 0
            }
        }

        adapter.setItems(items)
    }

    override fun onSortByOldestFirst() {
        val adapter = adapter as UserNotesAdapter
        // SORT_ASC gives oldest first, while newest first uses the manager's default userNotes
        // order.
        val items = Managers.get(UserContentManager::class.java).getUserNotes(UserContentManager.SORT_ASC)

        adapter.setItems(items)
    }

    override fun onSortByNewestFirst() {
        val adapter = adapter as UserNotesAdapter
        val items = Managers.get(UserContentManager::class.java).userNotes

        adapter.setItems(items)
    }

    /**
     * Fetches the note again from the manager by its position and swaps it in for the old object
     * at the same row.
     */
    private fun refreshNote(i: Int) {
        val adapter = adapter as UserNotesAdapter
        val oldNote = adapter.getItem(i)
        val userContentManager = Managers.get(UserContentManager::class.java)

        adapter.replaceItem(oldNote!!, userContentManager.getUserNote(oldNote.position))
    }

    private fun edit(note: UserNote, i: Int) {
        editedNoteIndex = i

        val intent = Intent(requireContext(), UserNoteEditorActivity::class.java)
        // The editor gets the note's position under the "position" extra.
        intent.putExtra("position", note.position)
        activityLauncher?.launch(intent)
    }

    private fun jump(note: UserNote) {
        val intent = Intent(requireContext(), MainActivity::class.java)

        // MainActivity is started with this custom action and the note's position under
        // positionStart.
        intent.action = "newPosition"
        intent.putExtra("positionStart", note.position)

        startActivity(intent)
    }

    private fun delete(note: UserNote, i: Int) {
        val bible = Managers.get(Library::class.java).currentBible
        val userContentManager = Managers.get(UserContentManager::class.java)
        val adapter = adapter as UserNotesAdapter

        // The row disappears at once, but the note is removed from storage only when the snackbar
        // ends without undo; undo puts the same object back at the same index.
        adapter.removeItem(i)

        Snackbar.show(recyclerView, getString(R.string.user_note_removed_message_format, bible.getPositionTitle(note.position, Bible.PositionTitleFormat.FULL)), getString(R.string.undo)) { canceled ->
            if (canceled) {
                adapter.insertItem(note, i)
            } else {
                userContentManager.removeUserNote(note)
            }
        }
    }

    /**
     * With the flag clear this starts a sort, which then filters; with it set, it goes straight to
     * the superclass filter.
     */
    override fun needsFilter() {
        if (!sortFilterProcessStarted) {
            needsSort()
        } else {
            super.needsFilter()
        }
    }

    override fun needsSort() {
        // While the flag is set, needsFilter filters instead of starting another sort.
        if (!sortFilterProcessStarted) {
            sortFilterProcessStarted = true
        }
        // Order matters: sort first, then filter the sorted items, then clear the flag so the next
        // needsFilter starts a fresh pass.
        super.needsSort()
        needsFilter()
        sortFilterProcessStarted = false
    }

    private class UserNotesAdapter(context: Context) : AnimatedRecyclerViewAdapter<UserNote, UserNoteCardViewHolder>(context), View.OnClickListener {
        private val inflater = LayoutInflater.from(context)
        /**
         * Fetched once, so titles use the Bible that was current when the adapter was built.
         */
        private val bible = Managers.get(Library::class.java).currentBible
        private var itemClickListener: OnItemClickListener? = null
        private var expandedIndex = -1
        /**
         * The only note shown expanded; binding compares each item with it, so a recycled holder
         * shows the right state.
         */
        private var expandedItem: UserNote? = null

        fun setOnItemClickListener(listener: OnItemClickListener) {
            itemClickListener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserNoteCardViewHolder {
            val viewHolder = UserNoteCardViewHolder(inflater.inflate(R.layout.card_user_note, parent, false))

            // The adapter handles body, delete and edit clicks itself, telling them apart by view
            // id in onClick.
            viewHolder.itemView.setOnClickListener(this)
            viewHolder.deleteButton.setOnClickListener(this)
            viewHolder.editButton.setOnClickListener(this)
            // New cards start collapsed; onBindViewHolder then sets the state for the bound item.
            viewHolder.expandedContent.visibility = View.GONE

            viewHolder.expandButton.setOnClickListener {
                if (viewHolder.expandedContent.visibility == View.GONE) {
                    viewHolder.expandedContent.visibility = View.VISIBLE
                    viewHolder.expandButton.rotation = 180f
                    // Only one card is expanded at a time. The previous row is rebound, and
                    // because binding checks expandedItem, which is set just here, that row
                    // collapses.
                    val previousItem = expandedItem
                    // The holder's itemView tag holds the note it was last bound to, set by
                    // setTag.
                    expandedItem = viewHolder.itemView.tag as UserNote
                    if (previousItem != null) {
                        val previousIndex = getItemPosition(previousItem)
                        if (previousIndex >= 0) {
                            notifyItemChanged(previousIndex)
                        }
                    }
                    expandedIndex = getItemPosition(viewHolder.itemView.tag as UserNote)
                } else {
                    viewHolder.expandedContent.visibility = View.GONE
                    viewHolder.expandButton.rotation = 0f
                    // Collapsing the open card leaves no card expanded.
                    expandedIndex = -1
                    expandedItem = null
                }
            }

            return viewHolder
        }

        override fun onBindViewHolder(holder: UserNoteCardViewHolder, position: Int) {
            val item = getItem(position)

            // Stores the note on the clickable views, because onClick and the expand button read
            // the note from the tag.
            holder.setTag(item)
            holder.titleTextView.text = bible.getPositionTitle(item!!.position, Bible.PositionTitleFormat.FULL)
            holder.descriptionTextView.text = item.text
            holder.expandedContent.visibility = if (item == expandedItem) View.VISIBLE else View.GONE
            holder.expandButton.rotation = if (item == expandedItem) 180f else 0f
        }

        override fun onClick(view: View) {
            val viewId = view.id

            notifyClick(viewId, view.tag as UserNote)
        }

        private fun notifyClick(id: Int, item: UserNote) {
            // The position is looked up from the item rather than the holder, so it matches the
            // current list after removals or undo inserts.
            itemClickListener?.onItemClick(id, getItemPosition(item), item)
        }

        interface OnItemClickListener {
            fun onItemClick(id: Int, position: Int, note: UserNote)
        }
    }

    private class UserNoteCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleTextView: TextView = itemView.findViewById(R.id.user_note_card_title_text_view)
        var descriptionTextView: TextView = itemView.findViewById(R.id.user_note_card_description_text_view)
        var deleteButton: Button = itemView.findViewById(R.id.user_note_card_delete_button)
        var editButton: Button = itemView.findViewById(R.id.user_note_card_edit_button)
        var expandButton: View = itemView.findViewById(R.id.user_note_card_expand_button)
        var expandedContent: View = itemView.findViewById(R.id.user_note_card_expanded_content)

        /**
         * The expand button is not tagged; its listener reads the note from itemView instead.
         */
        fun setTag(tag: Any?) {
            itemView.tag = tag
            titleTextView.tag = tag
            descriptionTextView.tag = tag
            deleteButton.tag = tag
            editButton.tag = tag
        }
    }
}
