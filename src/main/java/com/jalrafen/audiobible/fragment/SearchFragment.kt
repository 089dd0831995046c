/*
 * Shows full-text search results for the current Bible, limited to a scope picked from a four-tab
 * strip: all books, one of the two testaments, or the book of the user's current position. Query
 * edits, tab changes and local "bibleChanged" and "userSettingsChanged" broadcasts all lead to
 * performSearch. performSearch stops any running Searcher job and starts a new one over a
 * book-index range taken from minScope and maxScope. The Searcher callbacks then drive the UI: a
 * new adapter when a search starts, one card per result, and either a scroll back to the last
 * clicked row or the no-results message when it finishes.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.AnalyticsTracker
import com.jalrafen.audiobible.util.Searcher
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter
import com.google.android.material.tabs.TabLayout

class SearchFragment: Fragment() {
    /**
     * Tab order is fixed, and the index of each tab is the scope code read by minScope and
     * maxScope: 0 all, 1 Old Testament, 2 New Testament, 3 current book.
     */
    private val _tabs = ArrayList<TabLayout.Tab>()

    private var _localBroadcastReceiver: LocalBroadcastReceiver? = null
    private var _recyclerView: RecyclerView? = null
    private var _adapter: SearchResultsAdapter? = null
    private var _tabIndex = 0
    /**
     * Position whose book currently labels tab 3; it stays null until updateBookScope runs and
     * compares books against it.
     */
    private var _searchPosition: BiblePosition? = null
    private var _noResultsContainer: View? = null
    private var _noResultsTextView: TextView? = null
    private var _searchQuery = ""
    /**
     * Index of the last clicked result row; -1 means no scroll is pending after the next search.
     */
    private var _offset = -1

    private val _searcher = Searcher()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val searchInputEditText = view.findViewById<EditText>(R.id.search_input_edit_text)
        searchInputEditText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit starts a new search with the whole current text, not just the changed
                // part.
                _searchQuery = s.toString()
                performSearch()
            }
        })

        val tabStrip = view.findViewById<TabLayout>(R.id.search_scope_tab_strip)
        // Reset so a recreated view rebuilds the tab list from scratch, and so updateBookScope
        // treats the book as changed and relabels tab 3.
        _tabs.clear()
        _searchPosition = null
        _tabs.add(tabStrip.newTab().setText(R.string.all))
        _tabs.add(tabStrip.newTab().setText(R.string.oldtestament_abbrv))
        _tabs.add(tabStrip.newTab().setText(R.string.newtestament_abbrv))
        // The book tab gets its label in updateBookScope, from the short name of the current book.
        _tabs.add(tabStrip.newTab())
        for (tab in _tabs) {
            tabStrip.addTab(tab)
        }
        tabStrip.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabSelected(tab: TabLayout.Tab) {
                _tabIndex = _tabs.indexOf(tab)
                performSearch()
            }
        })

        _recyclerView = view.findViewById(R.id.search_recycler_view)
        if(_recyclerView != null)
            _recyclerView?.setLayoutManager(GridLayoutManager(requireContext(), resources.getInteger(R.integer.card_column_count)))

        _noResultsContainer = view.findViewById(R.id.search_no_results_text_container)
        _noResultsTextView = view.findViewById(R.id.search_no_results_message_text_view)


        // searcher listener
        _searcher.setOnSearchResultListener(object : Searcher.OnSearchResultListener {
            override fun onSearchStarted() {
                // Each search gets a fresh adapter, so results from an earlier query never mix
                // with the new ones.
                _adapter = SearchResultsAdapter(requireContext())
                _adapter?.setOnItemClickListener(object : SearchResultsAdapter.OnItemClickListener {
                    override fun onItemClick(id: Int, position: Int, result: Searcher.SearchResult) {
                        // Remember the clicked row so the list scrolls back to it after the next search
                        _offset = position
                    }
                })
                _recyclerView?.setAdapter(_adapter)
            }

            override fun onSearchResult(result: Searcher.SearchResult?) {
                if (result != null) {
                    _adapter?.addItem(result)
                }
            }

            override fun onSearchFinished(cancelled: Boolean) {
                // A missing adapter counts as zero results.
                if ((_adapter?.itemCount ?: 0) > 0) {
                    _noResultsContainer?.visibility = View.GONE

                    // scroll to offset
                    if (_offset != -1 && _recyclerView?.layoutManager != null) {
                        // Scrolls once, then clears the offset so later searches do not jump back
                        // to the same row.
                        _recyclerView?.layoutManager?.scrollToPosition(_offset)
                        _offset = -1
                    }
                } else {
                    _noResultsContainer?.visibility = View.VISIBLE
                    _noResultsTextView?.text = getString(R.string.search_no_results_message, _searchQuery)
                }
            }
        })


        val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        // Drops a receiver left from an earlier view, so the same broadcasts are not handled
        // twice.
        _localBroadcastReceiver?.let { localBroadcastManager.unregisterReceiver(it) }
        _localBroadcastReceiver = LocalBroadcastReceiver()
        localBroadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter( "bibleChanged"))
        localBroadcastManager.registerReceiver(_localBroadcastReceiver!!, IntentFilter( "userSettingsChanged"))

        // Labels tab 3 and runs the first search; with an empty query this only clears the list.
        updateBookScope()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (!hidden) {
            requireActivity().setTitle(R.string.search)

            AnalyticsTracker.Tracker().setScreenName("Search")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (_localBroadcastReceiver != null) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
            localBroadcastManager.unregisterReceiver(_localBroadcastReceiver!!)
        }
    }


    private inner class LocalBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when(action) {
                "bibleChanged" -> performSearch()
                "userSettingsChanged" -> updateBookScope()
            }
        }
    }


    /**
     * Reads the saved reading position. When it is missing, it falls back to the app's default
     * book, with zero for the other two position fields. Tab 3 is relabelled only when the book
     * differs from the one already shown; in every case the search reruns so results match the
     * scope.
     */
    private fun updateBookScope() {
        val position = UserSettings.getObject(
                "currentBiblePosition", BiblePosition::class.java) ?: BiblePosition(AppSettings.getInt("defaultBook"), 0, 0)
        if (_searchPosition == null || _searchPosition!!.book != position.book) {
            _searchPosition = position
            val book: Book = Library.manager().currentBible.getBook(position)
            _tabs[3].setText(book.shortName)
            performSearch()

            performSearch()
        } else {
            performSearch()
        }
    }


    private fun performSearch() {
        // An empty query clears the list and hides the no-results message instead of searching.
        if (!TextUtils.isEmpty(_searchQuery)) {
            val bible = Managers.get(Library::class.java).currentBible

            val minScope = minScope
            val maxScope = maxScope
            // Stopping first keeps results from an earlier query from reaching the new adapter.
            _searcher.stop()
            _searcher.search(bible.searchIndex, _searchQuery, minScope, maxScope)
        } else {
            _adapter = null
            _recyclerView?.setAdapter(null)
            _noResultsContainer!!.visibility = View.GONE
        }
    }

    /**
     * Lowest book index to search. For the New Testament tab it is the number of Old Testament
     * books: with 39 there, the range starts at index 39. For the book tab it is that book's own
     * index.
     */
    private val minScope: Int
        get() {
            if (_tabIndex == 2) {
                val bible = Managers.get(Library::class.java).currentBible
                return bible.getOldTestament().getBooks().size
            } else if (_tabIndex == 3) {
                return if (_searchPosition == null) 0 else _searchPosition!!.book
            } else {
                return 0
            }
        }

    /**
     * Highest book index to search. For the Old Testament tab it is its book count minus one: with
     * 39 books that is 38. For the book tab it equals minScope, so only one book is searched.
     * Otherwise MAX_VALUE leaves the top unbounded.
     */
    private val maxScope: Int
        get() {
            if (_tabIndex == 1) {
                val bible = Managers.get(Library::class.java).currentBible
                return bible.getOldTestament().getBooks().size - 1
            } else if (_tabIndex == 3) {
                return if (_searchPosition == null) kotlin.Int.Companion.MAX_VALUE else _searchPosition!!.book
            } else {
                return kotlin.Int.Companion.MAX_VALUE
            }
        }


    /**
     * Renders search results as cards and forwards clicks to a single fragment listener. It finds
     * the clicked result through the view tag that onBindViewHolder sets.
     */
    private class SearchResultsAdapter(context: Context): AnimatedRecyclerViewAdapter<Searcher.SearchResult, ResultViewHolder>(context), View.OnClickListener {
        interface OnItemClickListener {
            fun onItemClick(id: Int, position: Int, result: Searcher.SearchResult)
        }

        private val _inflater = LayoutInflater.from(context)
        private val _bible: Bible = Managers.get(Library::class.java).currentBible
        private var _listener: OnItemClickListener? = null

        fun setOnItemClickListener(l: OnItemClickListener?) {
            _listener = l
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder {
            val view: View = _inflater.inflate(R.layout.card_search_result, parent, false)
            val holer = ResultViewHolder(view)
            // The adapter itself handles clicks on every card; onClick tells cards apart through
            // their tag.
            holer.itemView.setOnClickListener(this)

            return holer
        }

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int) {
            val result: Searcher.SearchResult = getItem(position)!!

            holder.positionTextView.setText(_bible.getPositionTitle(result.position, Bible.PositionTitleFormat.FULL))
            // Result text may carry HTML markup, which is rendered in compact mode.
            holder.descriptionTextView.setText(Html.fromHtml(result.text, Html.FROM_HTML_MODE_COMPACT))
            // The bound result is stored on the card so onClick can read it back.
            holder.setTag(result)
        }

        override fun onClick(v: View) {
            val id = v.id
            val result = v.tag as Searcher.SearchResult
            notifyClick(id, result)
        }

        private fun notifyClick(id: Int, result: Searcher.SearchResult) {
            if (_listener != null) {
                // The row index is looked up from the result itself, because the click handler
                // only has the view.
                val position = indexOf(result)
                _listener?.onItemClick(id, position, result)
            }
        }
    }

    private class ResultViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var positionTextView: TextView = itemView.findViewById(R.id.search_result_card_title_text_view)
        var descriptionTextView: TextView = itemView.findViewById(R.id.search_result_card_description_text_view)

        fun setTag(tag: Any?) {
            itemView.setTag(tag)
        }
    }
}
