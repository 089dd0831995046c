/*
 * Shows one on-demand series: it looks up the series whose ID is passed in the fragment arguments,
 * fills in the banner, title and description, then asks the catalog for the episodes
 * asynchronously and lists them in a horizontal RecyclerView. When the link-to-parent argument is
 * set, tapping an episode opens that episode's parent series in a new activity. Otherwise the
 * episode is exchanged for a playable URL and a player is started, chosen by device type (TV or
 * mobile) and by whether the series is audio only. The series field is set in onViewCreated before
 * any episode row exists, which the playback helpers' non-null assertions rely on.
 */
package com.jalrafen.audiobible.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.activity.MediaPlayerActivity
import com.jalrafen.audiobible.activity.OnDemandSeriesActivity
import com.jalrafen.audiobible.activity.TvAudioPlaybackActivity
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog
import com.jalrafen.audiobible.data.ondemand.OnDemandEpisode
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries
import com.jalrafen.audiobible.data.parser.item.MediaItem
import com.jalrafen.audiobible.util.DeviceUtils
import com.jalrafen.audiobible.util.LanguageUtils
import com.jalrafen.audiobible.widget.FSImageView
import com.jalrafen.audiobible.widget.ItemSpacingDecoration

import java.net.URL
import java.text.DateFormat
import java.util.TimeZone

class OnDemandSeriesFragment : Fragment() {
  /**
   * Null until onViewCreated finds the ID in the catalog. It stays null when arguments are absent
   * or the ID is unknown, and then the view is left unfilled.
   */
  private var series: OnDemandSeries? = null
  internal var linkToParentSeries = false

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_on_demand_series, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val args = arguments

    if (args != null) {
      // -1 is the fallback when the argument is missing; whatever getSeries returns for it decides
      // whether anything loads.
      val seriesID = args.getInt(ON_DEMAND_SERIES_ID, -1)
      series = OnDemandCatalog.getSeries(seriesID)

      if (series != null) {
        // Read only after the series is found; it decides what tapping an episode does.
        linkToParentSeries = args.getBoolean(LINK_EPISODES_TO_PARENT_SERIES, false)
        loadSeries()
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  private fun loadSeries() {
    // Local copy so the smart cast to non-null holds for the whole method.
    val series = this.series
    if (series != null) {
      val imageView = requireView().findViewById<FSImageView>(R.id.image_view)
      if (series.bannerImageUrl != null) {
        imageView.setImageURL(series.bannerImageUrl.toString())
        // Focus goes to the banner only when a banner is shown.
        imageView.requestFocus()
      } else {
        imageView.visibility = View.GONE
      }

      val titleTextView = requireView().findViewById<TextView>(R.id.title_text_view)
      titleTextView.text = series.name

      val descriptionTextView = requireView().findViewById<TextView>(R.id.description_text_view)
      if (series.description.isNullOrEmpty()) {
        descriptionTextView.visibility = View.GONE
      } else {
        descriptionTextView.text = series.description
      }

      val rentalInfoTextView = requireView().findViewById<TextView>(R.id.rental_info_text_view)
      // The rental info and the buttons are hidden unconditionally in this screen.
      rentalInfoTextView.visibility = View.GONE

      val buttonsContainer = requireView().findViewById<View>(R.id.buttons_container)
      buttonsContainer.visibility = View.GONE

      val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
      recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
      // Spacing arguments are 0, then the item spacing and the end spacing dimensions, converted
      // to pixels.
      recyclerView.addItemDecoration(
          ItemSpacingDecoration(
              0,
              resources.getDimensionPixelSize(R.dimen.on_demand_item_spacing),
              resources.getDimensionPixelSize(R.dimen.on_demand_item_end_spacing)
          )
      )

      val loadingIndicator = requireView().findViewById<ProgressBar>(R.id.loading_indicator)

      // The callback hides the spinner and installs the adapter. The click lambda reads
      // linkToParentSeries when a row is tapped, not when the adapter is built.
      OnDemandCatalog.getEpisode(series) { episodes ->
        loadingIndicator.visibility = View.GONE
        recyclerView.adapter = EpisodesAdapter(requireContext(), episodes) { episode ->
          if (linkToParentSeries) showParentSeries(episode) else showEpisode(episode)
        }
      }
    }
  }

  private fun showParentSeries(episode: OnDemandEpisode) {
    val intent = Intent(requireContext(), OnDemandSeriesActivity::class.java)
    // Uses the same key that this fragment reads from its arguments, so the new activity can show
    // the parent series.
    intent.putExtra(ON_DEMAND_SERIES_ID, episode.parentSeriesId)
    startActivity(intent)
  }

  private fun showEpisode(episode: OnDemandEpisode) {
    // exchangeUrl resolves the episode to a playable URL through a callback; when it yields null,
    // nothing is launched.
    OnDemandCatalog.exchangeUrl(episode) { mediaUrl ->
      if (mediaUrl != null) {
        if (DeviceUtils.isTv()) {
          showEpisodeTV(episode, mediaUrl)
        } else {
          showEpisodeMobile(episode, mediaUrl)
        }
      }
    }
  }

  private fun showEpisodeMobile(episode: OnDemandEpisode, mediaUrl: URL) {
    val intent = Intent(requireContext(), MediaPlayerActivity::class.java)
    // Non-null here because episode rows exist only after loadSeries found the series.
    val series = this.series!!
    intent.putExtra("mediaTitle", series.name)

    // Live series get no start-time key.
    if (!series.isLive) {
      intent.putExtra("startTimeKey", getStartTimeKey(episode))
    }

    if (series.audioOnly) {
      intent.putExtra("audioURL", mediaUrl.toString())

      // The episode thumbnail is preferred, with the series standard image as fallback; when both
      // are null the extra is omitted.
      val placeholderImageURL = episode.thumbnailUrl ?: series.standardImageUrl
      if (placeholderImageURL != null) {
        intent.putExtra("placeHolderImageURL", placeholderImageURL.toString())
      }
    } else {
      intent.putExtra("videoURL", mediaUrl.toString())
    }

    val captionsFileURL = episode.captionsUrl
    if (captionsFileURL != null) {
      intent.putExtra("captionsFileURL", captionsFileURL.toString())
    }

    startActivity(intent)
  }

  private fun showEpisodeTV(episode: OnDemandEpisode, mediaUrl: URL) {
    // Create a media item.
    val mediaItem = MediaItem()
    mediaItem.name = episode.name
    mediaItem.summary = episode.description
    mediaItem.url = mediaUrl.toString()

    val captionsURL = episode.captionsUrl
    mediaItem.subtitleFileUrl = captionsURL?.toString()

    val series = this.series!!
    val audioOnly = series.audioOnly

    // Create the intent to launch.
    val intent = when (audioOnly) {
      true -> Intent(requireContext(), TvAudioPlaybackActivity::class.java)
      false -> Intent(requireContext(), TvVideoPlaybackActivity::class.java)
    }

    // The rental SKU is passed only for rented series.
    if (series.isRented) {
      intent.putExtra("rentalId", series.rentalSku)
    }

    if (!series.isLive) {
      intent.putExtra("startTimeKey", getStartTimeKey(episode))
    }

    // The MediaItem goes in as an intent extra, so it has to be a Parcelable or Serializable type
    // for this putExtra call.
    intent.putExtra("mediaItem", mediaItem)
    startActivity(intent)
  }

  /**
   * Joins series name, episode name and the publication date, or the episode ID when the date is
   * null, with hyphens. For example, "Genesis", "Chapter 1" and a null date with ID 42 give
   * "Genesis-Chapter 1-42".
   */
  private fun getStartTimeKey(episode: OnDemandEpisode): String {
    val series = this.series!!

    return if (episode.pubDate != null) {
      series.name + "-" + episode.name + "-" + episode.pubDate
    } else {
      series.name + "-" + episode.name + "-" + episode.episodeId
    }
  }

  /**
   * Binds each episode row and forwards row clicks to the callback supplied by the fragment.
   */
  private class EpisodesAdapter(
      private val context: Context,
      private val episodes: List<OnDemandEpisode>,
      private val onClick: (OnDemandEpisode) -> Unit
  ) : RecyclerView.Adapter<EpisodeViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
      return EpisodeViewHolder(
          inflater.inflate(R.layout.on_demand_series_episode_item, parent, false)
      )
    }

    override fun getItemCount(): Int {
      return episodes.size
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
      val episode = episodes[position]

      // The placeholder drawable is passed along with the thumbnail URL.
      holder.imageView.setImageURL(
          episode.thumbnailUrl.toString(),
          R.drawable.on_demand_episode_placeholder
      )

      holder.titleView.text = episode.name

      // INVISIBLE rather than GONE, so the icon keeps its space in the row.
      holder.captionsIndicatorView.visibility =
        if (episode.captionsEmbedded || episode.captionsUrl != null) View.VISIBLE else View.INVISIBLE

      holder.descriptionView.text = buildDescription(episode)

      holder.priceView.visibility = View.GONE

      holder.itemView.setOnClickListener {
        onClick(episode)
      }
    }

    /**
     * Builds a short date line followed by the description, then trims the result. With only a
     * date, the trailing newline is trimmed away; with neither, the result is an empty string.
     */
    private fun buildDescription(episode: OnDemandEpisode): String {
      var description = ""
      if (episode.pubDate != null) {
        val dateFormat = DateFormat.getDateInstance(
            DateFormat.SHORT,
            LanguageUtils.getCurrentLocale(context))
        // Dates use the short style in the app's current locale and are always shown in the
        // America/Chicago zone, whatever the device zone is.
        dateFormat.timeZone = TimeZone.getTimeZone("America/Chicago")
        description = "${dateFormat.format(episode.pubDate!!)}\n"
      }

      if (episode.description != null) {
        description += episode.description
      }

      return description.trim()
    }
  }

  /**
   * Holds the row's views, looked up once when the holder is created.
   */
  private class EpisodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val imageView: FSImageView = itemView.findViewById(R.id.image_view)
    val titleView: TextView = itemView.findViewById(R.id.title_text_view)
    val captionsIndicatorView: ImageView = itemView.findViewById(R.id.captions_image_view)
    val descriptionView: TextView = itemView.findViewById(R.id.description_text_view)
    val priceView: TextView = itemView.findViewById(R.id.price_text_view)
  }

  /**
   * Argument keys. ON_DEMAND_SERIES_ID is also the intent extra key used when opening
   * OnDemandSeriesActivity.
   */
  companion object {
    const val LINK_EPISODES_TO_PARENT_SERIES = "linkToParentSeries"
    const val ON_DEMAND_SERIES_ID = "ondemandSeriesId"
  }
}
