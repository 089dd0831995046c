/*
 * Shows the stored tags as a list of expandable cards, each giving how many playlists, bookmarks,
 * highlights and user notes carry that tag. TagsAdapter binds each card from UserContentManager
 * and sends every button press through one click handler, which reads the TagViewHolder stored on
 * the pressed view and passes the view id, position and Tag to the fragment's OnItemClickListener.
 * That listener opens the matching list activity, renames the tag or deletes it. The tags are
 * reloaded in onResume, and a local "contentTagsUpdated" broadcast, listened for from onCreate to
 * onDestroy, rebinds every card.
 */
package com.jalrafen.audiobible.fragment

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.BookmarksActivity
import com.jalrafen.audiobible.activity.HighlightsActivity
import com.jalrafen.audiobible.activity.PlaylistsActivity
import com.jalrafen.audiobible.activity.UserNotesActivity
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationParent
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.jalrafen.audiobible.widget.Snackbar

class TagsFragment : UserContentCardListFragment(), NavigationItem {

    /**
     * Holds the card's views, looked up once per inflated card. expandButton is left out of
     * setOnClickListener and setTag because onCreateViewHolder gives it its own listener.
     */
    private class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleTextView: TextView
        var playlistsButton: View
        var playlistsCountTextView: TextView
        var bookmarksButton: View
        var bookmarksCountTextView: TextView
        var highlightsButton: View
        var highlightsCountTextView: TextView
        var userNotesButton: View
        var userNotesCountTextView: TextView
        var renameButton: View
        var deleteButton: View
        var expandButton: View
        var expandedContent: View

        init {
            titleTextView = itemView.findViewById(R.id.tag_card_title_text_view)
            playlistsButton = itemView.findViewById(R.id.tag_card_playlists_button)
            playlistsCountTextView = itemView.findViewById(R.id.tag_card_playlists_count_text_view)
            bookmarksButton = itemView.findViewById(R.id.tag_card_bookmarks_button)
            bookmarksCountTextView = itemView.findViewById(R.id.tag_card_bookmarks_count_text_view)
            highlightsButton = itemView.findViewById(R.id.tag_card_highlights_button)
            highlightsCountTextView =
                itemView.findViewById(R.id.tag_card_highlights_count_text_view)
            userNotesButton = itemView.findViewById(R.id.tag_card_user_notes_button)
            userNotesCountTextView =
                itemView.findViewById(R.id.tag_card_user_notes_count_text_view)
            renameButton = itemView.findViewById(R.id.tag_card_rename_button)
            deleteButton = itemView.findViewById(R.id.tag_card_delete_button)
            expandButton = itemView.findViewById(R.id.tag_card_expand_button)
            expandedContent = itemView.findViewById(R.id.tag_card_expanded_content)
        }

        /**
         * All six action buttons share one listener, so the adapter's onClick tells them apart by
         * view id.
         */
        fun setOnClickListener(onClickListener: View.OnClickListener) {
            playlistsButton.setOnClickListener(onClickListener)
            bookmarksButton.setOnClickListener(onClickListener)
            highlightsButton.setOnClickListener(onClickListener)
            userNotesButton.setOnClickListener(onClickListener)
            renameButton.setOnClickListener(onClickListener)
            deleteButton.setOnClickListener(onClickListener)
        }

        /**
         * Convenience method to set the tag for all views with a single value.
         *
         * @param tag A tag object
         */
        fun setTag(tag: Any?) {
            // The same holder tag goes on the row and on each clickable child, so the shared
            // onClick can find the item from any button.
            itemView.tag = tag
            playlistsButton.tag = tag
            bookmarksButton.tag = tag
            highlightsButton.tag = tag
            userNotesButton.tag = tag
            renameButton.tag = tag
            deleteButton.tag = tag
        }
    }

    private class TagsAdapter internal constructor(context: Context) :
        AnimatedRecyclerViewAdapter<Tag, TagViewHolder>(context), View.OnClickListener {
        private val inflater: LayoutInflater
        private val manager: UserContentManager
        private var listener: OnItemClickListener? = null
        /**
         * Adapter position of the one card shown expanded, or -1 when none is; at most one card is
         * open at a time.
         */
        private var expandedIndex: Int = -1

        init {
            inflater = LayoutInflater.from(context)
            manager = Managers.get(UserContentManager::class.java)
        }

        fun setOnItemClickListener(listener: OnItemClickListener?) {
            this.listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
            val view = inflater.inflate(R.layout.card_tag, parent, false)
            val holder = TagViewHolder(view)
            holder.setOnClickListener(this)
            // New holders start collapsed, and onBindViewHolder then sets the real state from
            // expandedIndex.
            holder.expandedContent.visibility = View.GONE
            // Toggles this card and keeps a single card open. For example, with card 2 open,
            // tapping card 5 shows card 5 at once and queues a rebind of card 2. That rebind runs
            // on a later layout pass, when expandedIndex already holds 5, so card 2 binds
            // collapsed.
            holder.expandButton.setOnClickListener { v: View? ->
                if (holder.expandedContent.visibility == View.GONE) {
                    // Show the expanded content
                    holder.expandedContent.visibility = View.VISIBLE
                    // The arrow is turned 180 degrees while the card is open; onBindViewHolder
                    // uses the same angles.
                    holder.expandButton.rotation = 180f

                    // Collapse the previously expanded item
                    if (expandedIndex >= 0) {
                        notifyItemChanged(expandedIndex)
                    }

                    // The row's position is the holder's current adapter position at the time of
                    // the click.
                    expandedIndex = holder.adapterPosition
                } else {
                    // Hide the expanded content
                    holder.expandedContent.visibility = View.GONE
                    holder.expandButton.rotation = 0f
                    // Resetting to -1 means no card binds as expanded on later rebinds.
                    expandedIndex = -1
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            // Assumes position is within the current items.
            val tag = getItem(position)!!
            holder.titleTextView.text = tag.name
            // The counts are queried from the manager on every bind, so any notifyDataSetChanged
            // also refreshes them after content changes.
            holder.playlistsCountTextView.text =
                manager.getPlaylists(tag).size.toString()
            holder.bookmarksCountTextView.text =
                manager.getBookmarks(tag).size.toString()
            holder.highlightsCountTextView.text =
                manager.getHighlights(tag).size.toString()
            holder.userNotesCountTextView.text =
                manager.getUserNotes(tag).size.toString()
            // Holders are recycled, so both expansion and arrow angle must be set from
            // expandedIndex here. Otherwise a view left open for one tag would show open for
            // another.
            holder.expandedContent.visibility = if (expandedIndex == position) View.VISIBLE
            else View.GONE
            holder.expandButton.rotation = if (expandedIndex == position) 180f else 0f

            // The holder, not the Tag, is stored, so onClick reads the position at click time and
            // stays correct after items are inserted or removed.
            holder.setTag(holder)
        }

        override fun onClick(v: View) {
            if (listener != null) {
                // Every clickable view carries its TagViewHolder, set through
                // TagViewHolder.setTag in onBindViewHolder.
                val index = (v.tag as TagViewHolder).adapterPosition
                // adapterPosition is -1 when the holder is no longer bound to an item, and
                // getOrNull then ends the click with no action.
                val tag = items.getOrNull(index) ?: return
                // The position passed on is the tag's index in items; delete later uses it as the
                // place to reinsert the tag on undo.
                listener!!.onItemClick(v.id, indexOf(tag), tag!!)
            }
        }

        interface OnItemClickListener {
            fun onItemClick(id: Int, position: Int, tag: Tag)
        }
    }

    /**
     * Any update broadcast rebinds every card, which re-reads the names and counts.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the fragment's whole lifetime, not just while the view exists, and paired
        // with the unregister in onDestroy. The action string must match the one the sender uses.
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(
                broadcastReceiver,
                IntentFilter("contentTagsUpdated")
            )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setEmptyListText(
            getString(R.string.tags_empty_title),
            getString(R.string.tags_empty_message)
        )
        // The listener dispatches on the id of the pressed button; a press on any other view id
        // does nothing.
        val adapter = TagsAdapter(requireContext())
        adapter.setOnItemClickListener(object : TagsAdapter.OnItemClickListener {
            override fun onItemClick(id: Int, position: Int, tag: Tag) {
                when (id) {
                    R.id.tag_card_playlists_button -> {
                        showPlaylists(tag)
                    }

                    R.id.tag_card_bookmarks_button -> {
                        showBookmarks(tag)
                    }

                    R.id.tag_card_highlights_button -> {
                        showHighlights(tag)
                    }

                    R.id.tag_card_user_notes_button -> {
                        showUserNotes(tag)
                    }

                    R.id.tag_card_rename_button -> {
                        rename(tag, position)
                    }

                    R.id.tag_card_delete_button -> {
                        delete(tag, position)
                    }
                }
            }
        })
        setAdapter(adapter)
        recyclerView!!.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
        )
    }

    /**
     * Tags are reloaded each time the fragment resumes, so returning from a list activity shows
     * current data.
     */
    override fun onResume() {
        super.onResume()
        (adapter as? TagsAdapter)?.setItems(UserContentManager.manager().getTags())
    }

    override fun onNavigatingFrom() {
        // Not used
    }

    /**
     * Sets the toolbar title only when a navigation parent and its toolbar are found.
     */
    override fun onNavigatedTo() {
        val parent = findNavigationParent()
        if (parent != null) {
            parent.toolbar?.setTitle(R.string.tags_title)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
    }

    /**
     * The card is removed from the list at once, but the tag is removed from storage only when the
     * snackbar reports that undo was not chosen. Undo puts the same Tag back at its old index, so
     * a tag deleted at position 3 returns to position 3.
     */
    private fun delete(tag: Tag, position: Int) {
        val adapter = this.adapter as TagsAdapter
        adapter.removeItem(tag)
        Snackbar.show(
            recyclerView, getString(R.string.tag_removed_message),
            getString(R.string.undo)
        ) { undo: Boolean ->
            if (undo) {
                adapter.insertItem(tag, position)
            } else {
                Managers.get(UserContentManager::class.java).removeTag(tag, false)
            }
        }
    }

    /**
     * The Save button is created with a null listener and replaced after show(). An invalid name
     * can then keep the dialog open instead of the dialog closing on every press.
     */
    private fun rename(tag: Tag, position: Int) {
        val view = View.inflate(requireContext(), R.layout.dialog_edit_text, null)
        val editText = view.findViewById<EditText>(R.id.edit_text)
        editText.setText(tag.name)
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.create_tag_prompt))
            .setView(view)
            .setPositiveButton(getString(R.string.save), null)
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
        // Clearing these window flags lets the EditText take focus and bring up the soft keyboard
        // inside the dialog.
        dialog.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )

        // This will set the dialog so that when an input method is opened
        // it will always be shown.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // Only Save gets a custom handler; Cancel keeps the default behaviour of closing the
        // dialog with no change.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(View.OnClickListener { v: View? ->
            val manager = Managers.get(
                UserContentManager::class.java
            )
            // Trims spaces and control characters from both ends. A name that ends up empty leaves
            // the dialog open with no error shown.
            val name = editText.text.toString().trim { it <= ' ' }
            if (!TextUtils.isEmpty(name)) {
                // The name is checked against the other stored tags before the rename is applied,
                // so two tags can't share a name.
                if (name == tag.name || !manager.tagExists(name)) {
                    // The name is changed on the Tag that the adapter lists, then written back
                    // through setTag.
                    tag.name = name
                    manager.setTag(tag)
                    dialog.dismiss()
                    // Rebinding every card shows the new name.
                    adapter!!.notifyDataSetChanged()
                } else {
                    editText.error = getString(R.string.tag_create_prompt_error)
                }
            }
        })
    }

    /**
     * The target activity receives the tag by its name in the "tag" extra, not as an object. The
     * three methods below are built the same way, with only the activity class changed.
     */
    private fun showPlaylists(tag: Tag) {
        val intent = Intent(requireContext(), PlaylistsActivity::class.java)
        intent.putExtra("tag", tag.name)
        startActivity(intent)
    }

    private fun showBookmarks(tag: Tag) {
        val intent = Intent(requireContext(), BookmarksActivity::class.java)
        intent.putExtra("tag", tag.name)
        startActivity(intent)
    }

    private fun showHighlights(tag: Tag) {
        val intent = Intent(requireContext(), HighlightsActivity::class.java)
        intent.putExtra("tag", tag.name)
        startActivity(intent)
    }

    private fun showUserNotes(tag: Tag) {
        val intent = Intent(requireContext(), UserNotesActivity::class.java)
        intent.putExtra("tag", tag.name)
        startActivity(intent)
    }
}
