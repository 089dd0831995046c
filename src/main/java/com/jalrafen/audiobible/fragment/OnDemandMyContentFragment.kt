/*
 * Shows a grid of the on-demand series that the user owns or rents, and keeps it current through
 * local broadcasts. When the view is created, the fragment sets up a flexbox RecyclerView and
 * registers one receiver for four actions. A "loading" action swaps the list for a progress bar,
 * and any other action rebuilds the list from OnDemandCatalog. getPurchases gives each listed
 * series a tvTag of "tv0", "tv1" and so on, which requestDefaultViewFocus uses to find the first
 * item, and tapping an item opens OnDemandSeriesActivity.
 */
package com.jalrafen.audiobible.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.TvFocusHelper
import com.google.android.flexbox.FlexboxItemDecoration
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import java.net.URL

class OnDemandMyContentFragment : Fragment(), TvFocusHelper {
    private lateinit var localBroadcastManager: LocalBroadcastManager
    private lateinit var noPurchasesTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView

    /**
     * Only "ondemandCatalogLoading" hides the list; the loaded, purchased and restored actions all
     * go to showPurchases, which reads the catalog again and builds a new adapter.
     */
    private val localBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "ondemandCatalogLoading") {
                hidePurchases()
            } else {
                showPurchases()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_on_demand_my_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        noPurchasesTextView = view.findViewById(R.id.no_purchases_text_view)
        progressBar = view.findViewById(R.id.progress_bar)
        recyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.layoutManager = FlexboxLayoutManager(requireContext())

        val decoration = FlexboxItemDecoration(requireContext())
        decoration.setOrientation(FlexboxItemDecoration.HORIZONTAL)
        // The GradientDrawable has no fill, so it draws nothing; its size of
        // on_demand_item_spacing in both dimensions only reserves a gap between items.
        decoration.setDrawable(
            GradientDrawable().apply {
                setSize(resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing), resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing))
            })

        recyclerView.addItemDecoration(decoration)
        val layoutManager: RecyclerView.LayoutManager? = recyclerView.layoutManager
        if (layoutManager is FlexboxLayoutManager) {
            // SPACE_AROUND puts equal space on both sides of each item in a flex line.
            layoutManager.justifyContent = JustifyContent.SPACE_AROUND
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(requireContext())
        // The same receiver is registered once per action, so a single unregisterReceiver in
        // onDestroyView removes all four filters.
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoaded"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("ondemandCatalogLoading"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("BillingProductPurchasedNotification"))
        localBroadcastManager.registerReceiver(localBroadcastReceiver, IntentFilter("BillingAllProductsRestoredNotification"))

        // A broadcast sent before these registrations is never delivered, so the starting state is
        // taken from the catalog's loading flag instead.
        if (!OnDemandCatalog.isLoading()) {
            showPurchases()
        } else {
            hidePurchases()
        }
    }

    private class PurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: FSImageView = itemView.findViewById<FSImageView>(R.id.image_view)
        val audioOnlyView = itemView.findViewById<TextView>(R.id.audio_only_text_view)
        val purchaseStatusView = itemView.findViewById<TextView>(R.id.purchase_status_text_view)
    }

    private class PurchasesAdapter(
        private val context: Context,
        private val purchases: List<OnDemandSeries>,
        private val onClick: (series: OnDemandSeries) -> Unit
    ) : RecyclerView.Adapter<PurchaseViewHolder>() {
        val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PurchaseViewHolder {
            val view = inflater.inflate(R.layout.on_demand_category_series_item, parent, false)
            return PurchaseViewHolder(view)
        }

        override fun getItemCount(): Int {
            return purchases.size
        }

        /**
         * Each bind sets every view it uses, so a recycled holder keeps nothing from the series it
         * showed before.
         */
        override fun onBindViewHolder(holder: PurchaseViewHolder, position: Int) {
            val series = purchases[position]
            holder.imageView.setImageURL(getImageUrl(series).toString(), R.drawable.on_demand_series_placeholder)
            // INVISIBLE keeps the label's space in the layout, so items with and without it line
            // up the same.
            holder.audioOnlyView.visibility = if (series.audioOnly) View.VISIBLE else View.INVISIBLE
            holder.purchaseStatusView.setBackgroundColor(ContextCompat.getColor(context, R.color.on_demand_series_owned_color))
            holder.purchaseStatusView.visibility = View.GONE
            // requestDefaultViewFocus looks up the tag set here to find the first item.
            holder.itemView.tag = series.tvTag
            holder.itemView.setOnClickListener {
                onClick(series)
            }
        }

        private fun getImageUrl(series: OnDemandSeries): URL? {
            return series.standardImageUrl ?: series.narrowImageUrl
        }
    }

    /**
     * Does nothing if the view is gone or no attached item has the tag "tv0", for example when the
     * list is empty.
     */
    override fun requestDefaultViewFocus() {
        view?.findViewWithTag<View>("tv0")?.requestFocus()
    }

    private fun hidePurchases() {
        noPurchasesTextView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    /**
     * All three views are first set to GONE, and then exactly one of the list or the empty-state
     * text is made visible.
     */
    private fun showPurchases() {
        val purchases = getPurchases()

        progressBar.visibility = View.GONE
        noPurchasesTextView.visibility = View.GONE
        recyclerView.visibility = View.GONE

        if (purchases.isNotEmpty()) {
            recyclerView.visibility = View.VISIBLE
            val adapter = PurchasesAdapter(requireContext(), purchases) { series ->
                showSeries(series)
            }
            recyclerView.adapter = adapter
        } else {
            noPurchasesTextView.visibility = View.VISIBLE
        }
    }

    /**
     * The tags are written onto the catalog's own series objects. Example: owned A, unowned B and
     * rented C give A "tv0" and C "tv1", with i at 2. An owned unavailable series whose prefix
     * maps to B then adds B as "tv2".
     */
    private fun getPurchases() : List<OnDemandSeries> {
        var purchases = mutableListOf<OnDemandSeries>()
        var i = 0

        OnDemandCatalog.series.forEach {
            if (OnDemandCatalog.isOwned(it) || OnDemandCatalog.isRented(it)) {
                i++
                it.tvTag = "tv${i - 1}"
                purchases.add(it)
            }
        }

        // Unavailable owned or rented series are shown through their available counterpart
        OnDemandCatalog.seriesUnavailable.forEach {
            if (OnDemandCatalog.isOwned(it) || OnDemandCatalog.isRented(it)) {
                val prefix = it.prefix
                if (prefix != null) {
                    val series = OnDemandCatalog.getSeries(prefix)
                    // If the counterpart is missing or already listed, nothing is added and i
                    // stays the same, so the tags have no gaps.
                    if (series != null && !purchases.contains(series)) {
                        series.tvTag = "tv$i"
                        purchases.add(series)
                        i++
                    }
                }
            }
        }

        return purchases
    }

    /**
     * Only the series id is passed, so the started activity must find the series from that id.
     */
    private fun showSeries(series: OnDemandSeries) {
        val intent = Intent(requireContext(), OnDemandSeriesActivity::class.java).apply {
            putExtra("ondemandSeriesId", series.seriesId)
        }

        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here pairs with the registration in onViewCreated, so broadcasts stop
        // updating views that have been destroyed.
        localBroadcastManager.unregisterReceiver(localBroadcastReceiver)
    }
}
