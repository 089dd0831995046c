/*
 * Shows the user's bookmarks as a list of cards that can be sorted, filtered by tag, expanded,
 * edited, deleted with undo, or opened at their position in the main screen. Each sort reloads the
 * bookmarks from UserContentManager, and the tag filter then narrows that fresh list. A flag makes
 * every filter request run after a new sort. The private adapter binds the cards and reports
 * clicks back through a listener, passing the bookmark stored in the views' tags. Edits go through
 * an activity-result launcher registered in onCreate, and the edited row index is kept until the
 * result arrives.
 */
package com.jalrafen.audiobible.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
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
import com.jalrafen.audiobible.activity.BookmarkEditorActivity
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.usercontent.Bookmark
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationParent
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.jalrafen.audiobible.widget.Snackbar

class BookmarksFragment() : UserContentCardListFragment(), ActivityResultCallback<ActivityResult>, NavigationItem {

    /**
     * Registered in onCreate, before the fragment starts, as the activity result API requires.
     * edit() launches through it, and the result comes back to onActivityResult.
     */
    private var _activityLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Adapter index of the bookmark being edited, or -1 when no edit is pending. edit() sets it
     * and onActivityResult clears it.
     */
    private var _editedBookmarkIndex = -1
    /**
     * True while needsSort() runs, so the needsFilter() call it makes goes to the base filter
     * instead of starting another sort.
     */
    private var _sortFilterProcessStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showFab(false)
        setEmptyListText(getString(R.string.bookmarks_empty_title), getString(R.string.bookmarks_empty_message))

        val adapter = BookmarksAdapter(requireContext())
        adapter.setOnItemClickListener(object : BookmarksAdapter.OnItemClickListener {
            override fun onItemClick(id: Int, position: Int, bookmark: Bookmark) {
                when (id) {
                    R.id.bookmark_card_delete_button -> this@BookmarksFragment.delete(bookmark, position)
                    R.id.bookmark_card_edit_button -> this@BookmarksFragment.edit(bookmark, position)
                    else -> this@BookmarksFragment.jump(bookmark)
                }
            }
        })

        setAdapter(adapter)

        // Add a divider line between items.
        getRecyclerView().addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    override fun onResume() {
        super.onResume()

        // Rebuild the list on every resume. As needsFilter shows, this begins with a sort.
        needsFilter()
    }

    override fun onNavigatedTo() {
        findNavigationParent()?.toolbar?.setTitle(R.string.bookmarks)
        addMenu()
    }

    override fun onNavigatingFrom() {
        removeMenu()
    }

    override fun onActivityResult(result: ActivityResult) {
        // Only RESULT_FIRST_USER triggers a refresh. Any other result code leaves the row as it
        // was.
        if (_editedBookmarkIndex != -1 && result.resultCode == Activity.RESULT_FIRST_USER) {
            refreshBookmark(_editedBookmarkIndex)
        }

        // Reset even when no refresh happened, so a later result is not applied to an old row.
        _editedBookmarkIndex = -1
    }

    override fun needsFilter() {
        // Filtering always runs on freshly sorted items, so start with a sort when none is in progress.
        if (!_sortFilterProcessStarted) {
            // needsSort() calls back here once the items are sorted.
            needsSort()
            return
        }

        super.needsFilter()
    }

    /**
     * Trace from onResume: needsFilter() sees the flag false and calls here. The flag is set, the
     * base sort reloads the items, and needsFilter() now passes through to the base filter. The
     * flag is then cleared so the next request starts over with a sort.
     */
    override fun needsSort() {
        if (!_sortFilterProcessStarted) {
            // Mark the process as started so that needsFilter() filters instead of sorting again.
            _sortFilterProcessStarted = true
        }

        super.needsSort()

        // Apply the filter to the sorted items.
        needsFilter()

        _sortFilterProcessStarted = false
    }

    override fun onFilterByTags(tags: List<Tag>?) {
        // A null or empty tag list leaves the sorted items unchanged, so every bookmark stays
        // visible.
        if (!tags.isNullOrEmpty()) {
            val adapter = getAdapter() as BookmarksAdapter
            val filtered = ArrayList<Bookmark?>()
            val userContentManager = Managers.get(UserContentManager::class.java)
            // Add the bookmarks that have at least one of the tags to the array list.
            for (item in adapter.getItems()) {
                val itemTags = userContentManager.getUserContentTags(item)
                // Example: filtering by A and B keeps a bookmark tagged B and C only once, because
                // break stops at the first matching tag.
                for (tag in tags) {
                    if (itemTags.contains(tag)) {
                        filtered.add(item)
                        break
                    }
                }
            }
            // Update the adapter to use the filtered bookmarks.
            adapter.setItems(filtered)
        }
    }

    /**
     * Sorts the list by bookmark position.
     */
    override fun onSortByPosition() {
        val adapter = getAdapter() as BookmarksAdapter
        val bookmarks = Managers.get(UserContentManager::class.java).getBookmarks()
        // The comparator returns -1 or 1 from before()/after(). Positions that are neither before
        // nor after each other compare as equal.
        bookmarks.sortWith { p1, p2 -> if (p1.position.before(p2.position)) -1 else if (p1.position.after(p2.position)) 1 else 0 }
        adapter.setItems(bookmarks)
    }

    /**
     * Sorts the list newest first.
     */
    override fun onSortByNewestFirst() {
        val adapter = getAdapter() as BookmarksAdapter
        // Uses the manager's default order, unlike the SORT_ASC order used for oldest first.
        adapter.setItems(Managers.get(UserContentManager::class.java).getBookmarks())
    }

    /**
     * Sorts the list oldest first.
     */
    override fun onSortByOldestFirst() {
        val adapter = getAdapter() as BookmarksAdapter
        adapter.setItems(Managers.get(UserContentManager::class.java).getBookmarks(UserContentManager.SORT_ASC))
    }

    private fun jump(bookmark: Bookmark) {
        val intent = Intent(requireContext(), MainActivity::class.java)
        intent.setAction("newPosition")
        // The cast selects the Parcelable overload of putExtra, so the position is sent as a
        // parcel.
        intent.putExtra("positionStart", bookmark.position as Parcelable?)
        this.startActivity(intent)
    }

    private fun delete(bookmark: Bookmark, index: Int) {
        val adapter = getAdapter() as BookmarksAdapter
        val bible = Managers.get(Library::class.java).getCurrentBible()
        val userContentManager = Managers.get(UserContentManager::class.java)

        // Remove the bookmark from the adapter.
        adapter.removeItem(bookmark)

        // At this point the bookmark is only hidden from the list. It is removed from storage when
        // the snackbar closes without undo, and undo puts it back at the index it had when
        // clicked.
        Snackbar.show(
            getRecyclerView(),
            getString(
                R.string.bookmark_removed_message_format,
                bible!!.getPositionTitle(bookmark.position, Bible.PositionTitleFormat.FULL)),
            getString(R.string.undo)) { undo ->
                if (undo) {
                    // Put the bookmark back in.
                    adapter.insertItem(bookmark, index)
                } else {
                    userContentManager.removeBookmark(bookmark)
                }
            }
    }

    private fun edit(bookmark: Bookmark, index: Int) {
        // Remembered so that onActivityResult knows which row to refresh.
        _editedBookmarkIndex = index

        val intent = Intent(requireContext(), BookmarkEditorActivity::class.java)
        intent.putExtra("position", bookmark.position as Parcelable?)

        if (_activityLauncher != null) {
            _activityLauncher!!.launch(intent)
        }
    }

    private fun refreshBookmark(index: Int) {
        val adapter = getAdapter() as BookmarksAdapter
        val bookmark = adapter.getItem(index)
        val userContentManager = Managers.get(UserContentManager::class.java)
        // Looks up the stored copy by position, so changes made in the editor replace the old item
        // in place.
        adapter.replaceItem(bookmark!!, userContentManager.getBookmark(bookmark.position))
    }

    /**
     * Holds a card's views, which are looked up once when the card is inflated.
     */
    private class BookmarkCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleTextView: TextView = itemView.findViewById<TextView>(R.id.bookmark_card_title_text_view)
        var descriptionTextView: TextView = itemView.findViewById<TextView>(R.id.bookmark_card_description_text_view)
        var deleteButton: Button = itemView.findViewById<Button>(R.id.bookmark_card_delete_button)
        var editButton: Button = itemView.findViewById<Button>(R.id.bookmark_card_edit_button)
        var expandButton: View = itemView.findViewById<View>(R.id.bookmark_card_expand_button)
        var expandedContent: View = itemView.findViewById<View>(R.id.bookmark_card_expanded_content)

        /**
         * Gives the clickable views the bound bookmark, which onClick reads back. The expand
         * button and its content are not tagged, because the expand listener reads the tag on
         * itemView.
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
     * Binds bookmarks to cards, keeps at most one card expanded, and forwards card, delete and
     * edit clicks to the fragment's listener.
     */
    private class BookmarksAdapter(context: Context) : AnimatedRecyclerViewAdapter<Bookmark?, BookmarkCardViewHolder?>(context), View.OnClickListener {

        interface OnItemClickListener {
            fun onItemClick(id: Int, position: Int, bookmark: Bookmark)
        }

        /**
         * The expanded card is tracked by bookmark as well as by index, because indexes shift when
         * items are removed or reordered. Binding checks only the bookmark.
         */
        private var _expandedIndex = -1
        private var _expandedBookmark: Bookmark? = null
        private var _itemClickListener: OnItemClickListener? = null
        private val _inflater: LayoutInflater = LayoutInflater.from(context)
        private val _bible: Bible = Managers.get(Library::class.java).getCurrentBible()

        fun setOnItemClickListener(listener: OnItemClickListener) {
            _itemClickListener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkCardViewHolder {
            val view = _inflater.inflate(R.layout.card_bookmark, parent, false)
            val holder = BookmarkCardViewHolder(view)
            holder.itemView.setOnClickListener(this)
            holder.deleteButton.setOnClickListener(this)
            holder.editButton.setOnClickListener(this)
            // New cards start collapsed. Binding then sets the real state from _expandedBookmark.
            holder.expandedContent.visibility = View.GONE
            holder.expandButton.setOnClickListener { _ ->
                if (holder.expandedContent.visibility == View.GONE) {
                    holder.expandedContent.visibility = View.VISIBLE
                    holder.expandButton.rotation = 180f
                    val previous = _expandedBookmark
                    // Finds where the previously open bookmark sits now. The result is -1 when
                    // none was open, and only a non-negative position is rebound.
                    _expandedIndex = if (previous != null) getItemPosition(previous) else -1
                    if (_expandedIndex >= 0) {
                        // Rebinds the card that was open before; by the time it rebinds,
                        // _expandedBookmark is this card's bookmark, so the old one binds
                        // collapsed and only one card stays open.
                        notifyItemChanged(_expandedIndex)
                    }
                    _expandedIndex = getItemPosition(holder.itemView.tag as Bookmark)
                    _expandedBookmark = holder.itemView.tag as Bookmark
                } else {
                    // Collapsing clears both fields, so no card binds as open afterwards.
                    holder.expandedContent.visibility = View.GONE
                    holder.expandButton.rotation = 0f
                    _expandedIndex = -1
                    _expandedBookmark = null
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: BookmarkCardViewHolder, position: Int) {
            val bookmark = getItem(position)

            // Set components to reference the bookmark that they are associated with. Required for click processing.
            holder.setTag(bookmark)

            holder.titleTextView.text = _bible.getPositionTitle(bookmark!!.position, Bible.PositionTitleFormat.FULL)
            holder.descriptionTextView.text = bookmark.text
            // Views are recycled, so the expanded state is set on every bind. Without this, a
            // reused holder would keep another card's open state.
            holder.expandedContent.visibility = if (_expandedBookmark == bookmark) View.VISIBLE else View.GONE
            holder.expandButton.rotation = if (_expandedBookmark == bookmark) 180f else 0f
        }

        override fun onClick(v: View) {
            // The view's id selects the action in the fragment's listener: the delete button
            // deletes, the edit button edits, and any other view opens the bookmark.
            notifyClick(v.id, v.tag as Bookmark)
        }

        private fun notifyClick(id: Int, bookmark: Bookmark) {
            if (_itemClickListener != null) {
                // Passes the bookmark's current position rather than its position at bind time, so
                // delete, undo and edit use the row as it stands now.
                _itemClickListener!!.onItemClick(id, getItemPosition(bookmark), bookmark)
            }
        }
    }
}
