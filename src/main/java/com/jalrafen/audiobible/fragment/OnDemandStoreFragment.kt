/*
 * Displays the on-demand catalog as a vertical list of rows: featured banners, ads, a
 * popular/recent button row on TV, and horizontally scrolling category rows. The fragment switches
 * between a progress bar and that list based on OnDemandCatalog's loading state, checked once when
 * the view is created and then updated by local broadcasts. CategoriesAdapter maps each catalog
 * entry to a row view type and gives each category row its own CategorySeriesAdapter. Clicks
 * travel back through lambdas to fragment methods that open the series screen or, for live series,
 * fetch the first episode and start a phone or TV player. Both adapters tag views with
 * ItemScrollExtentPosition, which onKeyDown reads to hold focus at the ends of a row.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity
import com.jalrafen.audiobible.activity.TvAudioPlaybackActivity
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity
import com.jalrafen.audiobible.data.ondemand.OnDemandAd
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandCategory
import com.jalrafen.audiobible.data.ondemand.OnDemandEpisode
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.data.parser.item.MediaItem
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.GridItemSpacingDecoration
import com.jalrafen.audiobible.widget.ItemSpacingDecoration
import com.jalrafen.audiobible.widget.TvFocusHelper

/** Shows the on-demand catalog as rows of categories. */
class OnDemandStoreFragment : TvFragment(), TvFocusHelper
{
    // Set in onViewCreated before the receiver is registered, so showCategories and hideCategories
    // can use them from broadcasts; touching them earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    // Kept so that onDestroyView unregisters from the same manager instance that onViewCreated
    // registered with.
    private lateinit var localBroadcastManager: LocalBroadcastManager

    /**
     * Left and right D-pad presses are consumed when the focused item is already at the start or end of its row.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && !canScrollLeft()) {
            // Returning true marks the event as handled, so focus stays on the first item instead
            // of moving left out of the row.
            true
        }
        else if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && !canScrollRight()) {
            // Consumed in the same way, so focus does not leave the row past its last item.
            true
        }
        else {
            // Up and down presses, and left or right presses away from a row end, are passed to
            // TvFragment's onKeyDown.
            super.onKeyDown(keyCode, event)
        }

    // Focus goes to the outer list; RecyclerView decides which row or item then receives it.
    override fun requestDefaultViewFocus()
    {
        recyclerView.requestFocus()
    }

    /**
     * Returns true if the focused item is not the first in its row.
     */
    private fun canScrollLeft() = ((view?.findFocus()?.tag as? ItemScrollExtentPosition)?.isFirst == false)

    /**
     * Returns true if the focused item is not the last in its row.
     */
    private fun canScrollRight() = ((view?.findFocus()?.tag as? ItemScrollExtentPosition)?.isLast == false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_on_demand_store, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.progress_bar)
        recyclerView = view.findViewById(R.id.recycler_view)
        // The outer list scrolls vertically, and each category row supplies its own horizontal
        // list.
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        // One receiver is registered twice, once for each action; onReceive tells them apart by
        // the intent action.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoaded"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoading"))

        // The initial state is read from the catalog directly, because a loading or loaded
        // broadcast may have been sent before this receiver was registered.
        if (!OnDemandCatalog.isLoading()) {
            showCategories()
        }
        else {
            hideCategories()
        }
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // Unregistering removes the receiver from both filters at once, so no broadcast reaches
        // views that are being torn down.
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
    }

    private fun showCategories()
    {
        progressBar.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        // A fresh adapter is built on each call, so the catalog list and the popular and recent
        // flags are snapshots taken now; a later broadcast rebuilds them. Live series are routed
        // to playback and other series to the series screen.
        recyclerView.adapter = CategoriesAdapter(
            requireContext(), getCatalog(), (getPopular()?.episodes?.size ?: 0) > 0,
            (getRecent()?.episodes?.size ?: 0) > 0,
            { series -> if (series.isLive) showLiveSeries(series) else showSeries(series) }, ::showPopular, ::showRecent)
    }

    private fun showPopular()
    {
        // The popular buttons are visible only when hasPopular was true at adapter creation, which
        // means popularSeries then had episodes.
        showSeries(getPopular() !!)
    }

    private fun showRecent()
    {
        // The same reasoning as showPopular applies, using the recent flag.
        showSeries(getRecent() !!)
    }

    private fun showSeries(series: OnDemandSeries)
    {
        val intent = Intent(requireContext(), OnDemandSeriesActivity::class.java)
        // The series screen receives only the id under this key, not the series object.
        intent.putExtra("ondemandSeriesId", series.seriesId)
        startActivity(intent)
    }

    private fun showLiveSeries(series: OnDemandSeries)
    {
        // Resolves the series' episodes through the catalog callback and plays the first one as
        // the live stream; first() requires a non-empty list.
        OnDemandCatalog.getEpisode(series) { showLiveSeries(series, it.first()) }
    }

    private fun showLiveSeries(series: OnDemandSeries, stream: OnDemandEpisode)
    {
        when {
            // The device type decides between the TV playback activities and the shared mobile
            // player.
            DeviceUtils.isTv() -> showLiveSeriesTV(series, stream)
            else -> showLiveSeriesMobile(series, stream)
        }
    }

    private fun showLiveSeriesMobile(series: OnDemandSeries, stream: OnDemandEpisode)
    {
        val intent = Intent(requireContext(), MediaPlayerActivity::class.java)
        // MediaPlayerActivity reads these keys: audio-only series send audioURL and an optional
        // image, and other series send videoURL.
        intent.putExtra("mediaTitle", series.name)

        // Audio streams also carry a placeholder image: the episode thumbnail if it is set,
        // otherwise the series' standard image. When both are null, the extra is left out.
        if (series.audioOnly) {
            intent.putExtra("audioURL", "${stream.source}")
            (stream.thumbnailUrl ?: series.standardImageUrl)
                ?.also { intent.putExtra("placeHolderImageURL", "$it") }
        }
        else {
            intent.putExtra("videoURL", "${stream.source}")
        }

        startActivity(intent)
    }

    private fun showLiveSeriesTV(series: OnDemandSeries, stream: OnDemandEpisode)
    {
        // The TV players take one MediaItem holding the stream's name, description and source URL,
        // rather than separate extras.
        val mediaItem = MediaItem()
        mediaItem.name = stream.name
        mediaItem.summary = stream.description
        mediaItem.url = "${stream.source}"

        val intent = when {
            series.audioOnly -> Intent(requireContext(), TvAudioPlaybackActivity::class.java)
            else -> Intent(requireContext(), TvVideoPlaybackActivity::class.java)
        }

        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("mediaItem", mediaItem as Parcelable)

        startActivity(intent)
    }

    private fun hideCategories()
    {
        // Hides the list while the catalog loads, which matches getItemCount reporting zero items
        // during loading.
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    /**
     * This receives a broadcast when [OnDemandCatalog] starts or finishes loading.
     */
    private val localBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?)
        {
            // Any action other than loading, including ondemandCatalogLoaded, rebuilds the list
            // through showCategories.
            when (intent?.action) {
                "ondemandCatalogLoading" -> hideCategories()
                else -> showCategories()
            }
        }
    }

    /**
     * Returns the entries of [OnDemandCatalog.catalog]; on TV, [SPECIAL_CATEGORIES_PLACEHOLDER] is inserted as the
     * second entry when popular or recent episodes exist.
     */
    private fun getCatalog() = run {
        // For example, on TV with catalog [F, A, C] and recent episodes present, the result is [F,
        // placeholder, A, C]. Inserting at index 1 requires at least one catalog entry. Off TV the
        // list is a plain copy, and the featured row's own buttons take the placeholder's role.
        val items = OnDemandCatalog.catalog.toMutableList<Any>()
        if (DeviceUtils.isTv()) {
            if ((getPopular()?.episodes?.size ?: 0) > 0 || (getRecent()?.episodes?.size ?: 0) > 0) {
                items.add(1, SPECIAL_CATEGORIES_PLACEHOLDER)
            }
        }
        items.toList()
    }

    /**
     * Returns the popular series of [OnDemandCatalog], if any.
     */
    private fun getPopular() = OnDemandCatalog.popularSeries

    /**
     * Returns the recent series of [OnDemandCatalog], if any.
     */
    private fun getRecent() = OnDemandCatalog.recentSeries

    /**
     * Marks whether an item is at the start or end of its row, for D-pad scrolling.
     */
    private class ItemScrollExtentPosition(val isFirst: Boolean, val isLast: Boolean)

    /**
     * This is used as a placeholder in [OnDemandStoreFragment.getCatalog] where the "recent" and "popular" buttons
     * are shown; [CategoriesAdapter] displays it with [SpecialViewHolder].
     */
    private object SPECIAL_CATEGORIES_PLACEHOLDER


    /**
     * This is used by RecyclerView, it has an instance of [CategorySeriesAdapter] for the [OnDemandCategory.seriesAvailable] values,
     * and it defines viewholders for [SPECIAL_CATEGORIES_PLACEHOLDER], an ad displayed with [OnDemandAd.imageUrl], and an
     * [OnDemandCategory] as the featured item.
     *
     * [CategoriesAdapter.onBindViewHolder] binds [onClickSeries] for [FeaturedViewHolder] and the items of
     * [CategorySeriesAdapter], [onClickPopular] for [SpecialViewHolder] and [FeaturedViewHolder], and [onClickRecent]
     * also for [SpecialViewHolder] and [FeaturedViewHolder]. Both adapters tag their views with
     * [ItemScrollExtentPosition].
     */
    private class CategoriesAdapter(
        private val context: Context,
        private val catalog: List<Any>,
        private val hasPopular: Boolean,
        private val hasRecent: Boolean,
        private val onClickSeries: (OnDemandSeries) -> Unit,
        private val onClickPopular: () -> Unit,
        private val onClickRecent: () -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        /**
         * These view types map catalog entries to row layouts: getItemViewType chooses a type, and
         * onCreateViewHolder inflates the matching layout.
         */
        private companion object
        {
            const val VIEW_TYPE_FEATURED = 0
            const val VIEW_TYPE_AD = 1
            const val VIEW_TYPE_CATEGORY = 2
            const val VIEW_TYPE_CATEGORY_LIVE = 3
            const val VIEW_TYPE_SPECIAL = 4
        }

        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
        {
            when (viewType) {
                // Whole-row views are tagged as neither first nor last, so left and right presses
                // on them pass through to normal handling.
                VIEW_TYPE_FEATURED ->
                    return FeaturedViewHolder(inflater.inflate(R.layout.on_demand_featured_row, parent, false)
                        .apply { tag = ItemScrollExtentPosition(false, false) })
                VIEW_TYPE_SPECIAL ->
                    return SpecialViewHolder(inflater.inflate(R.layout.on_demand_special_row, parent, false)
                        .apply { tag = ItemScrollExtentPosition(false, false) })
                VIEW_TYPE_AD ->
                    return AdViewHolder(inflater.inflate(R.layout.on_demand_ad_row, parent, false)
                        .apply { tag = ItemScrollExtentPosition(false, false) })
                VIEW_TYPE_CATEGORY ->
                    return CategoryViewHolder(inflater.inflate(R.layout.on_demand_category_standard_row, parent, false))
                        .apply {
                            // The layout manager and spacing decoration are set once, when the
                            // holder is created, because adding a decoration on every bind would
                            // stack them on recycled rows.
                            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                            recyclerView.addItemDecoration(ItemSpacingDecoration(0,
                                context.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
                                context.resources.getDimensionPixelSize(R.dimen.on_demand_item_end_spacing)))
                        }
                else ->
                    return CategoryViewHolder(inflater.inflate(R.layout.on_demand_category_live_row, parent, false))
                        .apply {
                            // Live rows use a horizontal grid with two rows, so items fill columns
                            // of two. The spacing passed is half the usual item spacing, the same
                            // half that sizeRecyclerView adds to the live height.
                            recyclerView.layoutManager = GridLayoutManager(context, 2, RecyclerView.HORIZONTAL, false)
                            recyclerView.addItemDecoration(GridItemSpacingDecoration(0,
                                2,
                                context.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing) / 2,
                                context.resources.getDimensionPixelSize(R.dimen.on_demand_item_end_spacing)))
                        }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)
        {
            // Dispatch is by holder class, which follows the view type at the same position.
            when (holder) {
                is FeaturedViewHolder -> {
                    // A featured row shows only the first available series of its category as a
                    // banner, and clicking the banner opens that series.
                    val category = catalog[position] as OnDemandCategory
                    val series = category.getSeriesAvailable().first()

                    // The paid header and bottom spacer are always hidden here.
                    holder.paidHeader.visibility = View.GONE
                    holder.spacerView.visibility = View.GONE
                    // On TV these buttons are hidden, because getCatalog inserts the separate
                    // special row there instead.
                    holder.popularButton.visibility =
                        if (!DeviceUtils.isTv() && hasPopular) View.VISIBLE else View.GONE
                    holder.recentButton.visibility =
                        if (!DeviceUtils.isTv() && hasRecent) View.VISIBLE else View.GONE
                    holder.imageView.setImageURL(series.featuredImageUrl?.let { "$it" })
                    holder.itemView.setOnClickListener { onClickSeries(series) }
                    holder.popularButton.setOnClickListener { onClickPopular() }
                    holder.recentButton.setOnClickListener { onClickRecent() }
                }
                is SpecialViewHolder -> {
                    // Each button is tagged as a middle item, so onKeyDown does not consume
                    // horizontal moves between the two buttons.
                    holder.popularButton.visibility = if (hasPopular) View.VISIBLE else View.GONE
                    holder.popularButton.tag = ItemScrollExtentPosition(false, false)
                    holder.recentButton.tag = ItemScrollExtentPosition(false, false)
                    holder.recentButton.visibility = if (hasRecent) View.VISIBLE else View.GONE
                    holder.popularButton.setOnClickListener { onClickPopular() }
                    holder.recentButton.setOnClickListener { onClickRecent() }
                }
                is AdViewHolder -> {
                    val ad = catalog[position] as OnDemandAd
                    // Ads are image-only rows with no click listener; the placeholder drawable is
                    // passed along with the URL.
                    holder.imageView.setImageURL("${ad.imageUrl}", R.drawable.on_demand_series_placeholder)
                }
                is CategoryViewHolder -> {
                    val category = catalog[position] as OnDemandCategory
                    holder.textView.text = category.title
                    // Each bind replaces the nested adapter with one for this category, so a
                    // recycled row shows the new category's series and size.
                    holder.recyclerView.adapter = CategorySeriesAdapter(
                        context, category.getSeriesAvailable(), category.itemSize, onClickSeries)
                    // The nested list's height is set from itemSize on each bind, because rows of
                    // different sizes share a view type: narrow, wide and standard all map to
                    // VIEW_TYPE_CATEGORY.
                    sizeRecyclerView(holder.recyclerView, category.itemSize)
                }
            }
        }

        /**
         * While the catalog is loading, the list reports no items, even if the adapter holds an
         * older catalog snapshot.
         */
        override fun getItemCount() = if (OnDemandCatalog.isLoading()) 0 else catalog.size

        /**
         * Entries that are neither ads nor the placeholder are cast to OnDemandCategory, so any
         * other type in the catalog throws ClassCastException. The category's itemSize string then
         * picks a featured, live or ordinary row.
         */
        override fun getItemViewType(position: Int) =
            when (val item = catalog[position]) {
                is OnDemandAd -> VIEW_TYPE_AD
                is OnDemandStoreFragment.SPECIAL_CATEGORIES_PLACEHOLDER -> VIEW_TYPE_SPECIAL
                else -> when ((item as OnDemandCategory).itemSize) {
                    "featured" -> VIEW_TYPE_FEATURED
                    "live" -> VIEW_TYPE_CATEGORY_LIVE
                    else -> VIEW_TYPE_CATEGORY
                }
            }

        /**
         * [sizeRecyclerView] sets the height of [rv] to fit items of [itemSize].
         */
        private fun sizeRecyclerView(rv: RecyclerView, itemSize: String?)
        {
            // A live row stacks two items plus one half-spacing gap. For example, a live item
            // height of 100 px and a spacing of 16 px give 100 * 2 + 16 / 2 = 208 px. Unknown or
            // null sizes fall back to the standard height.
            rv.layoutParams.height = when (itemSize) {
                "narrow" -> context.resources.getDimensionPixelSize(R.dimen.on_demand_item_narrow_height)
                "wide" -> context.resources.getDimensionPixelSize(R.dimen.on_demand_item_wide_height)
                "live" ->
                    context.resources.getDimensionPixelSize(R.dimen.on_demand_item_live_height) * 2 +
                            context.resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing) / 2
                else -> context.resources.getDimensionPixelSize(R.dimen.on_demand_item_standard_height)
            }
        }

        /**
         * This defines elements of the featured category for [RecyclerView].
         */
        private class FeaturedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        {
            val imageView: FSImageView = itemView.findViewById(R.id.image_view)
            val popularButton: ImageButton = itemView.findViewById(R.id.featured_popular_button)
            val recentButton: ImageButton = itemView.findViewById(R.id.featured_recent_button)
            val paidHeader: ImageView = itemView.findViewById(R.id.featured_paid_header)
            val spacerView: View = itemView.findViewById(R.id.featured_bottom_spacer)
        }

        /**
         * This defines elements of [SPECIAL_CATEGORIES_PLACEHOLDER] for [RecyclerView].
         */
        private class SpecialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        {
            val popularButton: ImageButton = itemView.findViewById(R.id.special_popular_button)
            val recentButton: ImageButton = itemView.findViewById(R.id.special_recent_button)
        }

        /**
         * This defines elements of the category ad for [RecyclerView].
         */
        private class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        {
            val imageView: FSImageView = itemView.findViewById(R.id.image_view)
        }

        /**
         * This defines an [OnDemandCategory] for [RecyclerView].
         */
        private class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        {
            val textView: TextView = itemView.findViewById(R.id.text_view)
            /**
             * This is the nested horizontal list; onCreateViewHolder fixes its layout manager, and
             * onBindViewHolder swaps its adapter.
             */
            val recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)
        }

        /**
         * This defines elements of a single member of [OnDemandCategory.seriesAvailable] for [RecyclerView].
         */
        private class CategorySeriesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        {
            val imageView: FSImageView = itemView.findViewById(R.id.image_view)
            /**
             * Both labels are toggled with INVISIBLE rather than GONE, so the item's layout stays
             * the same whether or not they show.
             */
            val audioOnlyView: TextView = itemView.findViewById(R.id.audio_only_text_view)
            val purchaseStatusView: TextView = itemView.findViewById(R.id.purchase_status_text_view)
        }

        /**
         * This is a [RecyclerView.Adapter] for [OnDemandCategory.seriesAvailable].
         */
        private class CategorySeriesAdapter(
            private val context: Context,
            private val series: List<OnDemandSeries>,
            private val itemSize: String?,
            private val onClick: (OnDemandSeries) -> Unit
        ) : RecyclerView.Adapter<CategorySeriesViewHolder>()
        {
            private val inflater = LayoutInflater.from(context)

            /**
             * All items share one layout, and sizeItem applies their size on each bind according
             * to the row's itemSize.
             */
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                CategorySeriesViewHolder(inflater.inflate(R.layout.on_demand_category_series_item, parent, false))

            override fun onBindViewHolder(holder: CategorySeriesViewHolder, position: Int)
            {
                val item = series[position]

                // getImageUrl chooses the image URL field based on itemSize, and the placeholder
                // drawable is passed alongside it.
                holder.imageView.setImageURL("${getImageUrl(item)}", R.drawable.on_demand_series_placeholder)
                holder.audioOnlyView.visibility =
                    if (item.audioOnly && !(item.isLive && DeviceUtils.isTv())) {
                        View.VISIBLE
                    }
                    else {
                        View.INVISIBLE
                    }
                // Clicks go straight to the lambda supplied by the fragment. For the tag set
                // below, a live row of 6 series marks positions 0 and 1 as first and positions 4
                // and 5 as last, while an ordinary row with one item marks position 0 as both.
                holder.itemView.setOnClickListener { onClick(item) }
                when {
                    // Series for which the catalog's wasPurchasable returns true get the fixed
                    // label text; for other series the label is hidden.
                    OnDemandCatalog.wasPurchasable(item) -> {
                        holder.purchaseStatusView.visibility = View.VISIBLE
                        holder.purchaseStatusView.text = "NOW\nFREE"
                    }
                    else -> {
                        holder.purchaseStatusView.visibility = View.INVISIBLE
                    }
                }
                // Live rows are two items tall, so the first and last two items are at the row's ends.
                holder.itemView.tag =
                    ItemScrollExtentPosition(position == 0 || (itemSize == "live" && position == 1),
                        position == series.size - 1 ||(itemSize == "live" && position == series.size - 2))
                // Sizing is applied on each bind, with the width and height taken from the row's
                // itemSize.
                sizeItem(holder.itemView)
            }

            override fun getItemCount() = series.size

            /**
             * [sizeItem] sizes its argument.
             */
            private fun sizeItem(view: View)
            {
                // Unknown or null itemSize values get standard dimensions. Live items take the
                // single-cell live size, and sizeRecyclerView stacks two of these per column.
                when (itemSize) {
                    "narrow" -> {
                        view.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_narrow_width)
                        view.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_narrow_height)
                    }
                    "wide" -> {
                        view.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_wide_width)
                        view.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_wide_height)
                    }
                    "live" -> {
                        view.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_live_width)
                        view.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_live_height)
                    }
                    else -> {
                        view.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_standard_width)
                        view.layoutParams.height = context.resources.getDimensionPixelSize(R.dimen.on_demand_item_standard_height)
                    }
                }
            }

            /**
             * [getImageUrl] selects an [OnDemandSeries] image URL.
             */
            private fun getImageUrl(item: OnDemandSeries) =
                when (itemSize) {
                    "live" -> item.liveImageUrl
                    "narrow" -> item.narrowImageUrl
                    "wide" -> item.wideImageUrl
                    else -> item.standardImageUrl
                }
        }
    }
}
