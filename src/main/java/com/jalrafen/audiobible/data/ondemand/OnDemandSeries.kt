package com.jalrafen.audiobible.data.ondemand

import com.jalrafen.billing.Product
import java.net.URL

/**
 * Represents a series of videos in Video On Demand
 *
 * This extends Product to support In-App Billing
 *
 * @property tvImageUrl URL for the image to be displayed in the series grid on TV.
 * @property standardImageUrl URL for the image to be displayed in the series grid.
 */
class OnDemandSeries : Product() {
    /**
     * -1 until assigned.
     */
    var seriesId: Int = -1
    var isLive: Boolean = false
    var liveImageUrl: URL? = null
    var tvTag : String? = null
    var tvImageUrl: URL? = null
    var standardImageUrl: URL? = null
    var prefix : String? = null
    /**
     * hasPurchasedEpisodes looks only at the first entry here, so list order matters. An empty
     * list gives false.
     */
    var episodes: List<OnDemandEpisode> = listOf()
    var source : String? = null
    /**
     * Are the source files for this series only audio files.
     */
    var audioOnly : Boolean = false

    /**
     * Url for the wide series image
     */
    var wideImageUrl : URL? = null

    /**
     * Url for the banner image
     */
    var bannerImageUrl : URL? = null

    /**
     * Url for the narrow series image
     */
    var narrowImageUrl : URL? = null

    /**
     * Url for the featured image
     */
    var featuredImageUrl : URL? = null



    /**
     * Whether the first episode of this series is owned or rented.
     */
    val hasPurchasedEpisodes: Boolean
        get() = episodes.firstOrNull() != null && (episodes.first().isOwned || episodes.first().isRented)

}
