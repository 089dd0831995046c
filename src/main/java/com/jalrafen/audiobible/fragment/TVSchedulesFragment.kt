/*
 * Shows a three-column leanback grid of TV schedule categories parsed from a remote feed, and
 * opens TvScheduleActivity for the clicked one. The feed is parsed each time the view is created.
 * On completion the items are tagged "tv0", "tv1" and so on, and they become the grid's adapter,
 * with this fragment as the click listener. requestDefaultViewFocus uses those tags to find the
 * first card. The view given to setHeaderFocusView gets focus when the user moves up out of the
 * grid. Parse errors are ignored, so the grid stays empty.
 */
package com.jalrafen.audiobible.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.TvScheduleActivity
import com.jalrafen.audiobible.data.parser.FeedType
import com.jalrafen.audiobible.data.parser.Parser
import com.jalrafen.audiobible.data.parser.ParserFactory
import com.jalrafen.audiobible.data.parser.item.FeedItem
import com.jalrafen.audiobible.widget.TvFocusHelper
import com.jalrafen.audiobible.widget.TvItemPresenter

class TVSchedulesFragment : VerticalGridSupportFragment(), OnItemViewClickedListener, TvFocusHelper {
    /**
     * Stays null until setHeaderFocusView is called, so before that the up-focus listener returns
     * null.
     */
    private var headerFocusView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The presenter is set before super.onCreateView builds the grid.
        gridPresenter = VerticalGridPresenter(3, false)
        gridPresenter.numberOfColumns = 3
        loadSchedules()

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        view?.let {
            val grid = it.findViewById<View>(R.id.grid_frame) as BrowseFrameLayout
            // Moving focus up from the grid goes back to the header
            grid.setOnFocusSearchListener { _, focusDirection ->
                if (focusDirection == View.FOCUS_UP) headerFocusView else null
            }
        }
    }

    /**
     * Until the feed has loaded, no view has the tag "tv0" and this call does nothing.
     */
    override fun requestDefaultViewFocus() {
        view?.findViewWithTag<View>("tv0")?.requestFocus()
    }

    /**
     * Returns this so the call can be chained where the fragment is created.
     */
    fun setHeaderFocusView(focusView: View?): Fragment {
        headerFocusView = focusView
        return this
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        // An item that is not a FeedItem is sent as a null extra.
        startActivity(Intent(activity, TvScheduleActivity::class.java).putExtra("scheduleCategory", (item as? FeedItem) as Parcelable?))
    }

    private fun loadSchedules() {
        parseFeed("https://www.tvnetwork.example/live/externalapps/schedule.xml")
    }

    private fun parseFeed(feed: String) {
        val parser = ParserFactory.create(FeedType.SCHEDULE_CATEGORY)
        parser.parse(feed, object : Parser.ParserListener {
            override fun onCompletion(parser: Parser?, feeds: ArrayList<FeedItem>?, fromCache: Boolean) {
                // Throws if the parser reports completion with a null list. The fromCache flag is
                // not used.
                buildAdapter(feeds!!)
            }

            override fun onError(parser: Parser?, error: String?) { }
        })
    }

    private fun buildAdapter(items: ArrayList<FeedItem>) {
        val presenter = TvItemPresenter(TvItemPresenter.STYLE_SCHEDULE, false)
        val adapter = ArrayObjectAdapter(presenter)

        items.forEachIndexed { i, schedule ->
            run {
                // The third schedule, at index 2, gets the tag "tv2". Only "tv0" is looked up
                // here.
                schedule.tvTag = "tv$i"
                adapter.add(schedule)
            }
        }

        // Each completion installs a newly built adapter instead of adding to the current one.
        this.adapter = adapter
        onItemViewClickedListener = this
    }
}
