/*
 * Filters the on-demand catalog by the text in a search field and shows the matching series as
 * tappable tiles in a flexbox grid. Each text change calls OnDemandCatalog.search, and the
 * callback replaces the list's adapter only if its query still matches the field, so answers for
 * older text are dropped. A local broadcast receiver switches between a progress bar and the
 * results list as the catalog reports loading or loaded. The searchReady flag blocks searches
 * until the catalog is loaded. Tapping a tile opens the series screen, and further helpers start
 * playback of a series' first episode on TV or mobile activities.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity
import com.jalrafen.audiobible.activity.TvAudioPlaybackActivity
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.data.parser.item.MediaItem
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.TvFocusHelper
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import java.net.URL

class OnDemandSearchFragment : Fragment(), TvFocusHelper
{
    // Holds the three views of one result tile, looked up once when the tile is inflated.
    private class ResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
        val imageView: FSImageView = itemView.findViewById(R.id.image_view)
        val audioOnlyView: TextView = itemView.findViewById(R.id.audio_only_text_view)
        val purchaseStatusView: TextView = itemView.findViewById(R.id.purchase_status_text_view)
    }

    // Wraps a fixed list of results; each completed search builds a new adapter instead of
    // changing this one.
    private class ResultsAdapter(
        private val context: Context,
        private val results: List<OnDemandSeries>,
        private val onClick: (OnDemandSeries) -> Unit
    )
        : RecyclerView.Adapter<ResultViewHolder>()
    {
        val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultViewHolder
        {
            val view = inflater.inflate(R.layout.on_demand_category_series_item, parent, false)
            return ResultViewHolder(view)
        }

        override fun getItemCount(): Int
        {
            return results.size
        }

        override fun onBindViewHolder(holder: ResultViewHolder, position: Int)
        {
            val series = results[position]
            // The placeholder drawable is passed along with the URL from getImageUrl.
            holder.imageView.setImageURL(getImageUrl(series).toString(), R.drawable.on_demand_series_placeholder)
            holder.audioOnlyView.visibility = if (series.audioOnly) View.VISIBLE else View.INVISIBLE
            // Purchase status is always hidden in search results, whatever the series holds.
            holder.purchaseStatusView.visibility = View.INVISIBLE

            holder.itemView.setOnClickListener { onClick(series) }
        }

        /**
         * Prefers the standard image and falls back to the narrow one, returning null when neither
         * is set.
         */
        private fun getImageUrl(series: OnDemandSeries): URL?
        {
            return series.standardImageUrl ?: series.narrowImageUrl
        }
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var searchInput: EditText
    private lateinit var recyclerView: RecyclerView
    // Stays false until the catalog is reported loaded; search returns at once while it is false.
    private var searchReady: Boolean = false
    // Mirrors the search field's latest focus state, set by the field's focus listener.
    private var searchInputHadFocus: Boolean = false
    private lateinit var localBroadcastManager: LocalBroadcastManager

    // Called through TvFocusHelper to put focus on the search field.
    override fun requestDefaultViewFocus()
    {
        searchInput.requestFocus()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        return inflater.inflate(R.layout.fragment_on_demand_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.progress_bar)

        searchInput = view.findViewById(R.id.edit_text)
        searchInput.onFocusChangeListener = View.OnFocusChangeListener { searchInputView, hasFocus -> searchInputHadFocus = hasFocus }
        // Done, next and previous actions return false so the default handling still runs, then
        // pull focus back to the field 250 ms later.
        searchInput.setOnEditorActionListener { textView, actionId, keyEvent -> when (actionId)
        {
            EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_PREVIOUS ->
            {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ searchInput.requestFocus() }, 250)
                false
            } else -> false
        } }
        searchInput.addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?)
            {
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {
            }

            // Searches on every change, so each keystroke starts a new catalog query.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
                search(s.toString())
            }
        })

        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = FlexboxLayoutManager(requireContext())
        // The condition is also true when the list loses focus, so focus leaving the list is sent
        // back to the search field as well.
        recyclerView.onFocusChangeListener = View.OnFocusChangeListener() { recyclerViewView, hasFocus ->
            // Prevent focus from reaching this view unless it contains items.
            if (!hasFocus || (recyclerView.adapter?.itemCount ?: 0) == 0)
            {
                searchInput.requestFocus()
            }
        }
        val itemDecoration = FlexboxItemDecoration(requireContext())
        itemDecoration.setOrientation(FlexboxItemDecoration.HORIZONTAL)
        // No fill is set, so the drawable adds only empty gaps of on_demand_item_spacing between
        // tiles.
        val divider = GradientDrawable()
        divider.setSize(
            resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
            resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing)
        )
        itemDecoration.setDrawable(divider)
        recyclerView.addItemDecoration(itemDecoration)
        (recyclerView.layoutManager as? FlexboxLayoutManager)?.setJustifyContent(JustifyContent.SPACE_AROUND)

        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        // The same receiver is registered for both actions; the single unregisterReceiver call in
        // onDestroyView removes both registrations.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoaded"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoading"))
        // The starting state comes from the catalog's current flag, since a broadcast sent before
        // this registration is never received.
        if (!OnDemandCatalog.isLoading())
        {
            // Catalog is already loaded.
            showSearch()
        }
        else
        {
            hideSearch()
        }
    }

    override fun onDestroyView()
    {
        // Unregisters before the views go away, because the receiver changes progressBar and
        // recyclerView.
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
        super.onDestroyView()
    }

    private val localBroadcastReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context?, intent: Intent?)
        {
            // Only two actions are registered, so anything other than loading means the catalog
            // has loaded.
            if (intent?.action == "ondemandCatalogLoading")
            {
                hideSearch()
            }
            else
            {
                showSearch()
            }
        }
    }

    private fun search(searchTerm: String)
    {
        // Text typed while loading is ignored here; showSearch runs the search again for it once
        // the catalog is ready.
        if (!searchReady) return

        if (searchTerm.length > 0)
        {
            // Example: typing "jo" then "joh" starts two queries; if the "jo" results arrive after
            // the field reads "joh", they fail the check below and are discarded.
            OnDemandCatalog.search(searchTerm, { query, results ->
                // Only update the adapter if the results are for the current term.
                if (query == searchInput.text.toString())
                {
                    recyclerView.adapter = ResultsAdapter(requireContext(), results, { series -> showSeries(series) })
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            })
        }
        else
        {
            // Empty text clears the list instead of querying the catalog.
            recyclerView.adapter = null
        }
    }

    // Opens the series screen, identified only by the seriesId extra.
    internal fun showSeries(series: OnDemandSeries)
    {
        val intent = Intent(requireContext(), OnDemandSeriesActivity::class.java)
        intent.putExtra("ondemandSeriesId", series.seriesId)
        startActivity(intent)
    }

    // DeviceUtils.isTv decides whether the TV or the mobile player starts.
    internal fun showLiveSeries(series: OnDemandSeries)
    {
        if (DeviceUtils.isTv()) showLiveSeriesTV(series) else showLiveSeriesMobile(series)
    }

    private fun showLiveSeriesMobile(series: OnDemandSeries)
    {
        // first() throws if the series has no episodes, so callers must pass a series with at
        // least one.
        val episode = series.episodes.first()

        val intent = Intent(requireContext(), MediaPlayerActivity::class.java)
        intent.putExtra("mediaTitle", series.name)
        // Audio-only series pass an audio URL plus a placeholder image; other series pass only a
        // video URL.
        if (series.audioOnly)
        {
            intent.putExtra("audioURL", episode.source.toString())
            // Uses the episode thumbnail, or else the series' standard image; if both are null the
            // extra is left out.
            val placeHolderImageUrl = episode.thumbnailUrl ?: series.standardImageUrl
            if (placeHolderImageUrl != null)
            {
                intent.putExtra("placeHolderImageURL", placeHolderImageUrl.toString())
            }
        }
        else
        {
            intent.putExtra("videoURL", episode.source.toString())
        }

        startActivity(intent)
    }

    private fun showLiveSeriesTV(series: OnDemandSeries)
    {
        val episode = series.episodes.first()

        // The TV players receive a MediaItem built from the first episode's name, description and
        // source.
        val mediaItem = MediaItem()
        mediaItem.name = episode.name
        mediaItem.summary = episode.description
        mediaItem.url = episode.source.toString()

        // The audioOnly flag picks the audio or the video TV activity.
        val intent: Intent = if (series.audioOnly)
        {
            Intent(requireContext(), TvAudioPlaybackActivity::class.java)
        }
        else
        {
            Intent(requireContext(), TvVideoPlaybackActivity::class.java)
        }
        intent.putExtra("mediaItem", mediaItem)

        startActivity(intent)
    }

    // Shows the progress bar, hides the results list and blocks searching while the catalog loads.
    private fun hideSearch()
    {
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        searchReady = false
    }

    // Hides the progress bar, shows the list and allows searching again.
    private fun showSearch()
    {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        searchReady = true
        // With no text, the list is cleared so no results from before the reload remain.
        if (searchInput.text.toString().isEmpty())
        {
            recyclerView.adapter = null
        }
        else
        {
            // The search input may already hold text; run the search for it.
            search(searchInput.text.toString())
        }
    }
}
