/*
 * Shows the catalog category whose itemSize is "live" as a three-column grid of series, and starts
 * playback of a series when it is clicked. The grid waits behind a progress bar until
 * OnDemandCatalog has finished loading: it fills at once if the catalog is already loaded, and
 * otherwise fills when the local "ondemandCatalogLoaded" broadcast arrives. A click asks the
 * catalog for the series' episodes and opens the first one, in a TV audio or video playback
 * activity on TV devices or in MediaPlayerActivity elsewhere. Focus moving up out of the grid is
 * sent to the header view given through setHeaderFocusView.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.FocusHighlight.ZOOM_FACTOR_LARGE
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.TvAudioPlaybackActivity
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandCategory
import com.jalrafen.audiobible.data.ondemand.OnDemandEpisode
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.data.parser.item.MediaItem
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.widget.TvFocusHelper
import com.jalrafen.audiobible.widget.TvItemPresenter

class OnDemandLiveFragment : VerticalGridSupportFragment(),
    OnItemViewClickedListener,
    TvFocusHelper
{
    private lateinit var localBroadcastManager : LocalBroadcastManager
    private var headerFocusView : View? = null
    private var progressBar : ProgressBar? = null

    // Registered in onViewCreated and unregistered in onDestroyView, so it only acts while the
    // view exists.
    private val localBroadcastReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context : Context?, intent : Intent?)
        {
            when (intent?.action)
            {
                "ondemandCatalogLoaded" ->
                {
                    showItems()
                }
            }
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View?
    {
        // Set before super.onCreateView, which builds the grid from gridPresenter.
        gridPresenter = VerticalGridPresenter(ZOOM_FACTOR_LARGE, false)
        gridPresenter.numberOfColumns = 3
        val result = super.onCreateView(inflater, container, savedInstanceState)
        return result
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(Color.BLACK)
        // Runs after super.onViewCreated so that grid_frame can be found in the view.
        addProgressBar()
        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoaded"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoading"))
        // If the catalog is still loading, the loaded broadcast triggers showItems later.
        if (!OnDemandCatalog.isLoading())
        {
            showItems()
        }
    }

    override fun onStart()
    {
        super.onStart()
        // Moving focus up from the grid goes to the header view
        view?.let {
            (it.findViewById<View>(R.id.grid_frame) as BrowseFrameLayout).onFocusSearchListener = BrowseFrameLayout.OnFocusSearchListener { _, direction ->
                return@OnFocusSearchListener when (direction)
                {
                    View.FOCUS_UP -> headerFocusView
                    else -> null
                }
            }
        }
    }

    override fun onDestroyView()
    {
        // Removes the receiver from both filters registered in onViewCreated.
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
        super.onDestroyView()
    }

    override fun requestDefaultViewFocus()
    {
        // "tv0" is the tag that buildAdapter gives the first series, so focus goes to the first
        // grid item.
        view?.findViewWithTag<View?>("tv" + 0)?.requestFocus()
    }

    // Returns this so the call can be chained. The view is read only when focus moves up, so it
    // can be set at any time.
    fun setHeaderFocusView(focusView : View?) : Fragment
    {
        headerFocusView = focusView
        return this
    }

    override fun onItemClicked(itemViewHolder : Presenter.ViewHolder?, item : Any?, rowViewHolder : RowPresenter.ViewHolder?, row : Row?)
    {
        // Other item types are ignored.
        if (item is OnDemandSeries)
        {
            showSeries(item)
        }
    }

    private fun addProgressBar()
    {
        view?.findViewById<BrowseFrameLayout>(R.id.grid_frame)?.let { gridFrame ->
            val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER
            progressBar = ProgressBar(context)
            gridFrame.addView(progressBar, layoutParams)
        }
    }

    // If no live category exists, the progress bar stays visible and the grid stays empty.
    private fun showItems()
    {
        val category = findLiveCategory()

        if (category != null)
        {
            progressBar?.visibility = View.GONE
            buildAdapter(category.series)
        }
    }

    private fun findLiveCategory() : OnDemandCategory?
    {
        // The first category whose itemSize equals "live" wins, and later matches are ignored.
        OnDemandCatalog.categories.forEach { category ->
            if (category.itemSize == "live")
            {
                return category
            }
        }

        return null
    }

    private fun showSeries(series : OnDemandSeries)
    {
        // Only the first element the catalog passes back is played.
        OnDemandCatalog.getEpisode(series) { stream ->

            if (DeviceUtils.isTv())
            {
                showSeriesTV(series, stream.first())
            }
            else
            {
                showSeriesMobile(series, stream.first())
            }
        }
    }

    private fun showSeriesMobile(series : OnDemandSeries, stream : OnDemandEpisode)
    {
        Intent(requireContext(), MediaPlayerActivity::class.java).apply {
            putExtra("mediaTitle", series.name)
            if (series.audioOnly)
            {
                putExtra("audioURL", stream.source.toString())
                // The episode thumbnail is used when present, and the series standard image
                // otherwise. If neither exists, no placeholder extra is sent.
                val imageUrl = stream.thumbnailUrl ?: series.standardImageUrl
                imageUrl?.let { putExtra("placeHolderImageURL", it.toString()) }
            }
            else
            {
                putExtra("videoURL", stream.source.toString())
            }
            startActivity(this)
        }
    }

    private fun showSeriesTV(series : OnDemandSeries, stream : OnDemandEpisode)
    {
        val mediaItem = MediaItem().apply {
            name = stream.name
            summary = stream.description
            setURL(stream.source.toString())
        }
        // audioOnly picks the audio player, and anything else picks the video player.
        val activityClass = when (series.audioOnly)
        {
            true -> TvAudioPlaybackActivity::class.java
            false -> TvVideoPlaybackActivity::class.java
        }

        Intent(requireContext(), activityClass).apply {
            putExtra("mediaItem", mediaItem)
            startActivity(this)
        }
    }

    private fun buildAdapter(items : List<OnDemandSeries>)
    {
        // STYLE_SCHEDULE presenter with false as its second argument.
        val presenter = TvItemPresenter(TvItemPresenter.STYLE_SCHEDULE, false)
        ArrayObjectAdapter(presenter).apply {
            // Tags run from "tv0" upward in list order, so index 2 gets "tv2".
            // requestDefaultViewFocus relies on "tv0".
            items.forEachIndexed { index, onDemandSeries ->
                onDemandSeries.tvTag = "tv" + index
                add(onDemandSeries)
            }
            this@OnDemandLiveFragment.adapter = this
        }
        // Clicks are only handled once items are shown, because the listener is attached here.
        this@OnDemandLiveFragment.onItemViewClickedListener = this@OnDemandLiveFragment
    }
}
