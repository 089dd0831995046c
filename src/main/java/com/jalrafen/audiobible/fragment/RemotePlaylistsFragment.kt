/*
 * Fetches a JSON document of banners and playlists for the current Bible's language on a
 * background thread, then shows them in a two-column grid where banners span the full width.
 * loadRemotePlaylist runs the request and posts the parsed object to the main thread. There
 * processPlaylists turns it into banner and playlist lists, and updateUI builds a fresh adapter,
 * layout manager and decoration. The _loading flag stops a second fetch from starting while one is
 * in flight, and a local broadcast named bibleChanged triggers a reload. Taps go from the
 * adapter's listener back to the fragment, which opens a playlist details screen or a web page.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.RemotePlaylistDetailsActivity
import com.jalrafen.audiobible.activity.WebActivity
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.playlist.RemotePlaylist
import com.jalrafen.audiobible.data.playlist.RemotePlaylistBanner
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.LanguageUtils
import com.jalrafen.audiobible.util.NetworkUtils
import com.jalrafen.audiobible.widget.FSImageView
import java.net.HttpURLConnection
import kotlin.concurrent.thread
import org.json.JSONObject
import org.slf4j.LoggerFactory

class RemotePlaylistsFragment : Fragment() {
    private val logger = LoggerFactory.getLogger(RemotePlaylistsFragment::class.java)

    /**
     * _loaded becomes true only after a response has been parsed; _loading guards against
     * overlapping fetches and is cleared both in the fetch's finally block and in
     * processPlaylists.
     */
    private var _loaded = false
    private var _loading = false

    // received when the default Bible has changed
    private inner class LocalBroadcastReceiver : BroadcastReceiver() {
        /**
         * Each broadcast asks for a reload, which is skipped if a fetch is already running.
         */
        override fun onReceive(context: Context, intent: Intent) {
            loadRemotePlaylist()
        }
    }

    private var _localBroadcastReceiver: LocalBroadcastReceiver? = null

    private lateinit var _recyclerView: RecyclerView

    /**
     * Both are assigned together by processPlaylists and stay null until the first successful
     * response.
     */
    private var _banners: List<RemotePlaylistBanner>? = null
    private var _playlists: List<RemotePlaylist>? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_remote_playlists, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The padding depends on the view's width, so it is recomputed after every layout pass
        // rather than once here.
        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _->
            updateGridPadding()
        }

        _recyclerView = view.findViewById(R.id.recycler_view)

        // The first fetch starts before the receiver is registered, and a broadcast that arrives
        // during that fetch is dropped by the _loading check.
        loadRemotePlaylist()

        _localBroadcastReceiver = LocalBroadcastReceiver()
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(_localBroadcastReceiver!!, IntentFilter("bibleChanged"))
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // This pairs with the registration in onViewCreated, so each view lifecycle registers and
        // unregisters exactly one receiver.
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(_localBroadcastReceiver!!)
        _localBroadcastReceiver = null
    }

    private fun loadRemotePlaylist() {
        // A call made while a request is outstanding returns without queuing another, so a Bible
        // change during a fetch does not cause a second fetch.
        if (_loading) {
            return
        }

        _loaded = false
        _loading = true

        // The connection is kept in openConnection so that finally can disconnect it whichever
        // path exits the block.
        thread {
            var openConnection: HttpURLConnection? = null
            try {
                val languageCode = Library.manager().currentBible.language
                // The current Bible's language code is inserted into the URL format string, so
                // each language fetches its own playlist document.
                val xml = resources.getString(R.string.remote_playlists_url, languageCode)

                val connection = NetworkHelper.getUserAgent().let {
                    NetworkUtils.createUrlConnection(xml, it)
                }
                openConnection = connection
                connection.connect()

                // Any status other than 200 is logged and abandons the load, leaving the previous
                // lists and grid as they were.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    logger.error("failed to get remote playlists: " +
                            "${connection.responseCode} - ${connection.responseMessage}")
                    return@thread
                }

                val json = connection.inputStream.let {
                    FileUtils.read(it)
                }.let {
                    JSONObject(it)
                }

                // Results are applied on the main thread. The view check drops them if the
                // fragment's view was destroyed in the meantime, because updateUI touches the
                // recycler view.
                Handler(Looper.getMainLooper()).post {
                    if (view != null) {
                        processPlaylists(json)
                    }
                }
            }
            catch (e: Exception) {
                // Network failures and JSON parse errors both end here and are only logged.
                logger.error("error fetching remote playlists: ${e.message}")
            }
            finally {
                openConnection?.disconnect()
                // This is cleared on every exit path so that a later broadcast can start a new
                // fetch, even after an error.
                _loading = false
            }
        }
    }

    /**
     * A missing "banners" or "playlists" array yields an empty list for that kind rather than an
     * error.
     */
    private fun processPlaylists(data: JSONObject) {
        val bannerList = mutableListOf<RemotePlaylistBanner>()

        data.optJSONArray("banners")?.let {
            (0 ..< it.length()).forEach { i ->
                val banner = it.getJSONObject(i)

                bannerList.add(remotePlaylistBannerFromJSON(banner))
            }
        }

        _banners = bannerList

        val playlistList = mutableListOf<RemotePlaylist>()

        data.optJSONArray("playlists")?.let {
            (0 ..< it.length()).forEach { i ->
                val category = it.getJSONObject(i)

                playlistList.add(remotePlaylistFromJSON(category))
            }
        }

        _playlists = playlistList

        _loaded = true
        _loading = false

        updateUI()
    }

    /**
     * optString and optInt fill absent keys with defaults instead of throwing, so a missing
     * "sections" key becomes 0.
     */
    private fun remotePlaylistFromJSON(json: JSONObject) =
        RemotePlaylist(
            json.optString("title"),
            json.optInt("sections"),
            json.optString("description"),
            json.optString("thumbnail"),
            json.optString("thumbnailDark"),
            json.optString("image"),
            json.optString("file")
        )

    /**
     * The playlist is null when the "playlist" key is absent or is not an object; showBanner and
     * bindHeaderViewHolder use that null to choose between a link and a playlist.
     */
    private fun remotePlaylistBannerFromJSON(json: JSONObject) =
        RemotePlaylistBanner(
            json.optString("image"),
            json.optString("imageDark"),
            json.optString("link"),
            json.optJSONObject("playlist")?.let { remotePlaylistFromJSON(it) }
        )

    private fun updateUI() {
        val playlists = _playlists
        // With no playlists nothing is rebuilt, even when banners exist, so whatever grid was
        // shown before stays.
        if (playlists.isNullOrEmpty()) {
            return
        }

        // Both lists are non-null here because processPlaylists assigns them before calling
        // updateUI.
        val adapter = GridAdapter(
            requireActivity(),
            _banners!!,
            _playlists!!
        )
        adapter.setOnClickListener(object : GridAdapter.OnClickListener {
            override fun onBannerClick(banner: RemotePlaylistBanner) {
                showBanner(banner)
            }

            override fun onPlaylistClick(playlist: RemotePlaylist) {
                showPlaylist(playlist)
            }
        })

        // GridSpanLookup makes every banner span both columns, while playlists take one column
        // each. For example, with 2 banners and 3 playlists, positions 0 and 1 are full-width rows
        // and positions 2 to 4 fill rows of two.
        val layoutManager = GridLayoutManager(requireActivity(), 2)
        layoutManager.spanSizeLookup = GridSpanLookup(adapter, 2)

        _recyclerView.layoutManager = layoutManager
        // Half of the large spacing is used as each item's top offset.
        val space = (resources.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_spacing) / 2)

        // remove the current item decoration, if any
        if (_recyclerView.itemDecorationCount > 0) {
            _recyclerView.removeItemDecorationAt(0)
        }
        _recyclerView.addItemDecoration(GridItemDecoration(space))

        _recyclerView.adapter = adapter
    }
    private fun updateGridPadding() {
        // Equal side padding centres content of the fixed large size. For example, a 1000px wide
        // list with 800px of content gets 100px on each side.
        val padding = (_recyclerView.width -
                resources.getDimensionPixelSize(R.dimen.dynamic_menu_grid_content_large_size)) /
                2
        _recyclerView.setPadding(padding, _recyclerView.paddingTop,
            padding, _recyclerView.paddingBottom)
    }

    private fun showBanner(banner: RemotePlaylistBanner) {
        // A banner with an embedded playlist opens it the same way as a grid tap. Otherwise a
        // non-empty link opens in WebActivity, and a banner with neither does nothing.
        val playlist = banner.playlist
        if (playlist != null) {
            showPlaylist(playlist)
        } else {
            val bannerURL = banner.url
            if (!bannerURL.isNullOrEmpty()) {
                val intent = Intent(requireActivity(), WebActivity::class.java)
                intent.putExtra("url", banner.url)
                startActivity(intent)
            }
        }
    }

    private fun showPlaylist(playlist: RemotePlaylist) {
        val intent = Intent(requireActivity(), RemotePlaylistDetailsActivity::class.java)
        // The playlist travels as an intent extra, so RemotePlaylist must be a type that putExtra
        // accepts.
        intent.putExtra("playlist", playlist)
        startActivity(intent)
    }

    /**
     * Banners come first, then playlists, in one flat position space. Position p is banner p when
     * p is below the banner count; otherwise it is playlist p minus that count.
     */
    private class GridAdapter(
        context: Context,
        banners: List<RemotePlaylistBanner>,
        playlists: List<RemotePlaylist>
    ) : RecyclerView.Adapter<GridItemViewHolder>() {
        private val _context = context
        private var _banners = banners
        private val _playlists = playlists

        interface OnClickListener {
            fun onBannerClick(banner: RemotePlaylistBanner)
            fun onPlaylistClick(playlist: RemotePlaylist)
        }

        fun setOnClickListener(listener: OnClickListener) {
            _listener = listener
        }
        /**
         * This is set after construction by updateUI. Bound click handlers read it at click time,
         * so taps do nothing while no listener is set.
         */
        private var _listener: OnClickListener? = null

        companion object {
            /**
             * GridSpanLookup also reads these values to decide how many columns an item spans.
             */
            const val TYPE_HEADER = 0
            const val TYPE_PLAYLIST = 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridItemViewHolder {
            // Banners and playlists inflate different layouts, but both are wrapped in the same
            // holder class.
            val inflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view =
                if (viewType == TYPE_PLAYLIST)
                    inflater.inflate(R.layout.remote_playlist_item, parent, false)
                else
                    inflater.inflate(R.layout.remote_playlist_header, parent, false)

            return GridItemViewHolder(view)
        }

        override fun getItemCount() =
            _banners.size + _playlists.size

        /**
         * With 2 banners, positions 0 and 1 are headers and position 2 is the first playlist.
         */
        override fun getItemViewType(position: Int) =
            if (position < _banners.size) {
                TYPE_HEADER
            } else {
                TYPE_PLAYLIST
            }

        override fun onBindViewHolder(holder: GridItemViewHolder, position: Int) {
            when (getItemViewType(position)) {
                TYPE_HEADER -> {
                    bindHeaderViewHolder(holder, position)
                }
                TYPE_PLAYLIST -> {
                    bindPlaylistViewHolder(holder, position)
                }
            }
        }

        private fun bindHeaderViewHolder(holder: GridItemViewHolder, position: Int) {
            val banner = _banners[position]

            // The dark image is used only in dark mode and only when a dark URL is present;
            // otherwise the normal image is shown.
            if (DeviceUtils.isDarkMode()
                    && !banner.imageDarkURL.isNullOrEmpty()) {
                holder.imageView.setImageURL(banner.imageDarkURL)
            } else {
                holder.imageView.setImageURL(banner.imageURL)
            }

            // only allow clicking when actually clickable
            if (banner.playlist == null && banner.url.isNullOrEmpty()) {
                // Holders are recycled, so a listener left by a previously bound clickable banner
                // has to be cleared explicitly.
                holder.imageView.setOnClickListener(null)
                return
            }

            holder.imageView.setOnClickListener {
                _listener?.onBannerClick(banner)
            }
        }

        private fun bindPlaylistViewHolder(holder: GridItemViewHolder, position: Int) {
            // Subtracting the banner count turns the adapter position into an index into
            // _playlists.
            val playlistIndex = position - _banners.size
            val playlist = _playlists[playlistIndex]

            // even and odd playlists go to opposite sides, mirrored for RTL
            if (playlistIndex % 2 == 0) {
                // Banners fill whole rows, so even indexes always start a row and odd indexes end
                // it.
                if (LanguageUtils.isRTL(_context)) {
                    alignRight(holder)
                } else {
                    alignLeft(holder)
                }
            } else {
                if (LanguageUtils.isRTL(_context)) {
                    alignLeft(holder)
                } else {
                    alignRight(holder)
                }
            }

            if (DeviceUtils.isDarkMode()
                    && !playlist.thumbnailDarkURL.isNullOrEmpty()) {
                holder.imageView.setImageURL(playlist.thumbnailDarkURL)
            } else {
                holder.imageView.setImageURL(playlist.thumbnailURL)
            }

            holder.itemView.setOnClickListener {
                _listener?.onPlaylistClick(playlist)
            }
        }

        private fun alignLeft(holder: GridItemViewHolder) {
            // Only ConstraintLayout roots are adjusted. The opposite side is cleared because a
            // recycled holder may still carry the other alignment.
            val layout = holder.itemView as? ConstraintLayout
            layout?.apply {
                val constraints = ConstraintSet()

                constraints.clone(this)

                constraints.connect(R.id.remote_playlist_item_image_view,
                    ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                constraints.clear(R.id.remote_playlist_item_image_view, ConstraintSet.RIGHT)

                constraints.applyTo(this)
            }
        }

        /**
         * This mirrors alignLeft, anchoring the image to the parent's right edge instead.
         */
        private fun alignRight(holder: GridItemViewHolder) {
            val layout = holder.itemView as? ConstraintLayout
            layout?.apply {
                val constraints = ConstraintSet()

                constraints.clone(this)

                constraints.connect(R.id.remote_playlist_item_image_view,
                    ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                constraints.clear(R.id.remote_playlist_item_image_view, ConstraintSet.LEFT)

                constraints.applyTo(this)
            }
        }
    }

    private class GridItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both item layouts must contain a view with this id, since header and playlist holders
         * share this class.
         */
        val imageView: FSImageView = view.findViewById(R.id.remote_playlist_item_image_view)
    }

    private class GridItemDecoration(val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Only a top offset is added, and only under a GridLayoutManager; the side and bottom
            // offsets stay at zero.
            when (parent.layoutManager) {
                is GridLayoutManager -> {
                    outRect.top = spacing
                }
            }
        }
    }

    /*
     * GridSpanLookup allows spanning of headers for a recyclerview.  It only needs
     * an adapter to know which items are headers.
     */
    private class GridSpanLookup(private val _adapter: GridAdapter, var _maxSpan: Int) : GridLayoutManager.SpanSizeLookup() {
        /**
         * _maxSpan must equal the layout manager's span count (2 in updateUI) for a header to fill
         * its row.
         */
        override fun getSpanSize(position: Int): Int {
            return when (_adapter.getItemViewType(position)) {
                GridAdapter.TYPE_HEADER -> _maxSpan
                else -> 1
            }
        }
    }
}
