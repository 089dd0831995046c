package com.jalrafen.audiobible.data.ondemand

import java.net.URL

/**
 * Represents an image ad for Video on Demand.
 */
class OnDemandAd {

    /**
     * Both stay null until assigned, so users must handle a missing image or link.
     */
    var imageUrl: URL? = null
    var linkUrl: URL? = null
}
