/*
 * Feeds the bible picker from one flat list, built once in init, that mixes String section titles
 * with Bible and BibleAppContentItem rows. The class of each row picks its view type and holder.
 * Binding fills the same card layout in two ways: installed bibles are marked when a matching
 * update item exists, and remote items are marked as remote. Taps go to a listener that the caller
 * sets after construction.
 */
package com.jalrafen.audiobible.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem
import com.jalrafen.audiobible.util.LanguageUtils

import java.util.Locale

internal class BiblesAdapter(context: Context,
                             selected: Bible,
                             installed: List<Bible>,
                             available: List<BibleAppContentItem>,
                             updated: List<BibleAppContentItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnClickListener {
        fun onBibleClick(bible: Bible, updateInfo: BibleAppContentItem?)
        fun onRemoteBibleClick(bible: BibleAppContentItem)
    }

    private val _context = context
    private val _selected = selected
    /**
     * These are the caller's lists, not copies; getUpdateInfo reads _updated each time a row is
     * bound.
     */
    private val _installed = installed
    private val _available = available
    private val _updated = updated

    private var _listener: OnClickListener? = null
    /**
     * Rows in display order: String entries are section titles, and all other entries are bibles.
     */
    private val _list = mutableListOf<Any>()

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_BIBLE = 1
    }

    init {
        buildList()
    }

    fun setOnClickListener(listener: OnClickListener) {
        _listener = listener
    }

    override fun getItemCount(): Int {
        return _list.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = _list[position]
        // Only section titles are Strings, so every other entry uses the bible card.
        return when(item) {
            is String -> TYPE_HEADER
            else -> TYPE_BIBLE
        }
    }

    fun isItemHeader(position: Int): Boolean {
        return getItemViewType(position) == TYPE_HEADER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return if(viewType == TYPE_HEADER) {
            val view = inflater.inflate(R.layout.list_section_header, parent, false)
            HeaderViewHolder(view)
        }
        else {
            val view = inflater.inflate(R.layout.card_bible, parent, false)
            BibleViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = _list[position]
        // Each branch needs both the row class and the holder class to match; any other pairing
        // leaves the holder untouched.
        if(item is String && holder is HeaderViewHolder) {
            bindHeaderViewHolder(holder, item)
        }
        else if(item is Bible && holder is BibleViewHolder) {
            bindBibleHolder(holder, item)
        }
        else if(item is BibleAppContentItem && holder is BibleViewHolder) {
            bindBibleHolder(holder, item)
        }
    }

    private fun bindHeaderViewHolder(holder: HeaderViewHolder, title: String) {
        holder.titleTextView.text = title
    }

    private fun bindBibleHolder(holder: BibleViewHolder, bible: Bible) {

        val updateInfo = getUpdateInfo(bible)

        holder.translationTextView.text = bible.translationDisplayAbbreviation
        holder.tileTextView.text = bible.name
        // Both visibilities are set on every bind because a recycled holder may still show the
        // badge or indicator from an earlier row.
        holder.updatedTextView.visibility = if(updateInfo != null) View.VISIBLE else View.GONE
        holder.remoteIndicator.visibility = View.GONE
        try {
            // The language name is shown in that language itself, for example a French tag
            // displays its French name.
            val locale = Locale.forLanguageTag(bible.language)
            holder.languageTextView.text = LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
        }
        catch (e: Exception) {
            // If isn't a valid locale just show the language value
            holder.languageTextView.text = bible.language
        }

        // The listener is read when the card is tapped, so a listener set after binding still
        // receives the click.
        holder.itemView.setOnClickListener {
            _listener?.onBibleClick(bible, updateInfo)
        }
    }

    private fun bindBibleHolder(holder: BibleViewHolder, bible: BibleAppContentItem) {

        holder.translationTextView.text = bible.translation
        holder.tileTextView.text = bible.name
        holder.updatedTextView.visibility = View.GONE
        // Remote items never carry update info; they show the remote indicator instead.
        holder.remoteIndicator.visibility = View.VISIBLE
        try {
            val locale = Locale.forLanguageTag(bible.language)
            holder.languageTextView.text = LanguageUtils.capitalize(locale.getDisplayName(locale), locale)
        }
        catch (e: Exception) {
            // If isn't a valid locale just show the language value
            holder.languageTextView.text = bible.language
        }

        holder.itemView.setOnClickListener {
            _listener?.onRemoteBibleClick(bible)
        }
    }

    private fun buildList() {
        _list.clear()

        // Suppress the "Available" heading if we're only showing the selected version
        val isSelectedOnly = _available.isEmpty() && _installed.isEmpty()

        // Add a heading if we're showing more than the selected bible
        if(!isSelectedOnly) {
            _list.add(_context.getString(R.string.selected))
        }
        _list.add(_selected)

        // Don't show the heading if only one item
        if(!isSelectedOnly) {
            _list.add(_context.getString(R.string.bibles_picker_available_tab))
            _list.addAll(_installed)
            _list.addAll(_available)
        }
    }

    private fun getUpdateInfo(bible: Bible) : BibleAppContentItem? {
        // Returns the first update item whose id equals the bible identifier, or null when none
        // matches.
        return _updated.find { bible.identifier == it.id }
    }
}
