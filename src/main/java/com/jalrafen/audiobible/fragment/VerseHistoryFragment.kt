/*
 * Shows the user's verse history as a list of cards and reopens a tapped entry in MainActivity.
 * onViewCreated builds a HistoryAdapter and gives it a click listener. onResume reloads the
 * entries from HistoryManager into that adapter each time the fragment comes back into view.
 * Binding fills each card from the current Bible, plus a playlist name looked up in
 * UserContentManager, and stores the card's position in its view tag. The adapter's onClick reads
 * that tag back to find the entry and passes it to the listener, which sends either a
 * "newPlaylist" or a "newPosition" intent.
 */
package com.jalrafen.audiobible.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MainActivity
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.history.HistoryEntry
import com.jalrafen.audiobible.data.history.HistoryManager
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.findNavigationParent
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter

class VerseHistoryFragment : UserContentCardListFragment(), NavigationItem {
    /**
     * Looks up the three text views of a card_history layout once per holder, so binding only sets
     * text.
     */
    private class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleTextView: TextView
        var descriptionTextView: TextView
        var playlistNameTextView: TextView

        init {
            titleTextView = itemView.findViewById<TextView>(R.id.history_card_title_text_view)
            descriptionTextView = itemView.findViewById<TextView>(R.id.history_card_description_text_view)
            playlistNameTextView = itemView.findViewById<TextView>(R.id.history_card_playlist_name_text_view)
        }
    }

    /**
     * The adapter is the click listener for every card it creates, so all clicks arrive in its
     * onClick. Each card is then told apart only by the position stored in its tag.
     */
    private class HistoryAdapter(context: Context) :
        AnimatedRecyclerViewAdapter<HistoryEntry, HistoryViewHolder>(context), View.OnClickListener {
        fun interface OnItemClickListener {
            fun onItemClick(id: Int, position: Int, entry: HistoryEntry)
        }

        private val _inflater: LayoutInflater
        /**
         * Null until setOnItemClickListener is called; notifyClick ignores clicks while it is
         * null.
         */
        private var _itemClickListener: OnItemClickListener? = null


        init {

            _inflater = LayoutInflater.from(context)
        }

        fun setOnItemClickListener(listener: OnItemClickListener?) {
            _itemClickListener = listener
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): HistoryViewHolder {
            // attachToRoot is false because RecyclerView attaches the view itself; parent is still
            // needed for layout parameters.
            val view = _inflater.inflate(R.layout.card_history, parent, false)
            val holder = HistoryViewHolder(view)

            holder.itemView.setOnClickListener(this)

            return holder
        }

        override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
            // The Bible is read on every bind, so cards show whichever Bible is current when they
            // are bound or rebound.
            val bible = Managers.get(Library::class.java).currentBible
            val entry = getItem(position)!!

            holder.titleTextView.setText(bible.getPositionTitle(entry.position, Bible.PositionTitleFormat.FULL))
            holder.descriptionTextView.setText(bible.getVerse(entry.position).plainText)
            // Passing null clears a recycled card's playlist name when the entry is not from a
            // playlist. The entry holds the playlist's UUID, so its name is looked up.
            holder.playlistNameTextView.setText(if (entry.isPlaylistEntry) Managers.get(UserContentManager::class.java).getPlaylist(entry.playlist)?.name else null)

            // the adapter position is read back in onClick
            holder.itemView.tag = position
        }

        /**
         * The clicked view is the card's root view, so id is that root view's id.
         */
        override fun onClick(v: View) {
            val id = v.id
            // The tag holds the position from the card's most recent onBindViewHolder call.
            val position = v.tag as Int
            notifyClick(id, position)
        }

        private fun notifyClick(id: Int, position: Int) {
            if (_itemClickListener != null) {
                val entry = getItem(position)

                _itemClickListener!!.onItemClick(id, position, entry!!)
            }
        }
    }

    /**
     * No floating button is used here, and the two strings are the texts for an empty history.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showFab(false)
        setEmptyListText(getString(R.string.history_empty_title), getString(R.string.history_empty_message))

        val adapter = HistoryAdapter(requireContext())
        adapter.setOnItemClickListener(object : HistoryAdapter.OnItemClickListener {
            override fun onItemClick(id: Int, position: Int, entry: HistoryEntry) {
                val intent = Intent(requireContext(), MainActivity::class.java)
                // A playlist entry reopens by playlist UUID, section and item within the section.
                // Any other entry reopens at its Bible position.
                if (entry.isPlaylistEntry) {
                    intent.setAction("newPlaylist")
                    intent.putExtra("playlistUUID", entry.playlist)
                    intent.putExtra("playlistSection", entry.playlistSection)
                    intent.putExtra("playlistSectionItem", entry.playlistVerse)
                } else {
                    intent.setAction("newPosition")
                    // The cast selects the Parcelable overload of putExtra for the position.
                    intent.putExtra("positionStart", entry.position as Parcelable?)
                }

                startActivity(intent)
            }
        })
        setAdapter(adapter)

        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    /**
     * The list reloads on every resume, so entries added while another screen was in front appear
     * on return. The safe cast skips the reload if the adapter is not a HistoryAdapter.
     */
    override fun onResume() {
        super.onResume()

        (adapter as? HistoryAdapter)?.setItems(
            Managers.get(HistoryManager::class.java).entries
        )
    }

    override fun onNavigatedTo() {
        // The title is set only when the fragment sits inside a navigation parent that has a
        // toolbar.
        val parent: NavigationFragment? = findNavigationParent()
        if (parent != null) {
            val toolbar: Toolbar? = parent.toolbar
            if (toolbar != null) toolbar.setTitle(R.string.history_activity_title)
        }
    }

    /**
     * Nothing was set up in onNavigatedTo that needs undoing here.
     */
    override fun onNavigatingFrom() {
    }
}
