package com.jalrafen.audiobible.data.ondemand

import com.jalrafen.billing.Product
import java.net.URL
import java.util.Date

/**
 * Represents a video in Video On Demand
 *
 * This extends Product to support In-App Billing
 *
 * @property sourceId Id for the source of this episode.
 * @property source Url of this episode depending on the sourceId.
 * @property captionsEmbedded Are the captions embedded in the file or are they in an external file.
 * @property captionsUrl URL for the VTT file containing the captions for this episode.
 * @property thumbnailUrl URL for the thumbnail image showing this episode.
 * @property videoId Unique identifier for a video on Vimeo.
 */
class OnDemandEpisode : Product() {
    /**
     * -1 means the id has not been set.
     */
    var episodeId: Int = -1
    var sourceId : Int = -1
    /**
     * Null when no publication date is known.
     */
    var pubDate: Date? = null
    var source : URL? = null
    /**
     * When false, captions are read from the file at captionsUrl.
     */
    var captionsEmbedded : Boolean = false
    var captionsUrl : URL? = null
    var thumbnailUrl : URL? = null
    var videoId : String? = null
    var parentSeriesId : Int = -1
}
