/*
 * Builds and holds an in-memory on-demand catalog of categories, series and ads. It fetches a
 * categories JSON document on a background thread and announces the start and finish of that fetch
 * with local broadcasts. load starts fetchCatalog unless a load is already flagged. fetchCatalog
 * clears every collection, parses ads, categories and series, indexes series by id and prefix,
 * registers priced series with the billing manager, and places ads between categories. getSeries,
 * search and getEpisode then read those indexes; search, getEpisode and exchangeUrl do their
 * network work on worker threads and deliver results through the main looper.
 */
package com.jalrafen.audiobible.data.ondemand

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.billing.BillingManager
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.login.NetworkHelper
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.NetworkUtils
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This singleton contains the OnDemand catalog data.  The catalog is
 * retrieved from the On Demand API.
 */
object OnDemandCatalog {

    /**
     * Action strings for the local broadcasts from fetchCatalog. LOADING is sent when a fetch
     * starts, and LOADED is sent only when the categories response was received and parsed without
     * an exception.
     */
    const val ON_DEMAND_CATALOG_LOADING = "ondemandCatalogLoading"
    const val ON_DEMAND_CATALOG_LOADED = "ondemandCatalogLoaded"

    /**
     * Set by load and fetchCatalog and cleared at the end of fetchCatalog, whether the fetch
     * succeeded or failed, so a failed fetch does not block a later load.
     */
    private var isLoading = false
    // The fetch thread clears and refills these while the UI reads them, so they are concurrent
    // collections: readers iterate a snapshot and never see a half-made change.
    private var items: MutableList<Any> = CopyOnWriteArrayList()
    /**
     * Holds the kept categories in server order, excluding the one titled "Featured". The items
     * list holds these same categories plus the ads, with the featured category at the front.
     */
    private var categoriesAll: MutableList<OnDemandCategory> = CopyOnWriteArrayList()
    /**
     * Holds each series the first time it appears in a category with a non-negative id.
     * seriesSkipped holds those first seen in a category whose id is negative, including the
     * default of -1 when the id is missing.
     */
    private var seriesAll: MutableList<OnDemandSeries> = CopyOnWriteArrayList()
    private var seriesSkipped: MutableList<OnDemandSeries> = CopyOnWriteArrayList()

    /**
     * The first occurrence of a seriesId wins, so a series listed in several categories is a
     * single shared object.
     */
    private var seriesIdMap: MutableMap<Int, OnDemandSeries> = ConcurrentHashMap()
    /**
     * Keyed by prefix; the first series with a given prefix keeps the entry.
     */
    private var seriesPrefixMap: MutableMap<String, OnDemandSeries> = ConcurrentHashMap()
    /**
     * Episode lists fetched by getEpisode, written on the main thread and emptied by every catalog
     * fetch, so lists are fetched again after a reload.
     */
    private var seriesEpisodesCache: MutableMap<Int, List<OnDemandEpisode>> = ConcurrentHashMap()
    private var episodeIdMap: MutableMap<Int, OnDemandEpisode> = ConcurrentHashMap()

    /**
     * Handed as the episode list to the series returned by popularSeries and recentSeries.
     */
    private var popularAll: MutableList<OnDemandEpisode> = CopyOnWriteArrayList()
    private var recentAll: MutableList<OnDemandEpisode> = CopyOnWriteArrayList()

    /**
     * Builds a fresh list on each read from items, keeping order. Every ad is kept, but a category
     * is kept only if getSeriesAvailable returns a non-empty list.
     */
    val catalog: List<Any>
        get() {
            val result = mutableListOf<Any>()
            items.forEach {
                when {
                    it is OnDemandAd -> result.add(it)
                    (it as OnDemandCategory).getSeriesAvailable().isNotEmpty() -> result.add(it)
                }
            }
            return result
        }

    /**
     * Returns the live backing list, not a copy, so callers see it cleared and refilled by a later
     * fetch.
     */
    val categories: List<OnDemandCategory>
        get() {
            return categoriesAll
        }

    /**
     * Gives the first series of the category titled "Popular", with its episodes replaced by
     * popularAll on every read. It is null when there is no such category or the category has no
     * series.
     */
    val popularSeries: OnDemandSeries?
        get() {
            val series = findPopularSeries()
            series?.episodes = popularAll
            return series
        }

    /**
     * Works the same way as popularSeries, but for the category titled "Recent" and the recentAll
     * list.
     */
    val recentSeries: OnDemandSeries?
        get() {
            val series = findRecentSeries()
            series?.episodes = recentAll
            return series
        }

    val series: List<OnDemandSeries>
        get() {
            return seriesAll
        }

    /**
     * Series first seen in categories with a negative id; these are indexed by id and prefix like
     * any other series.
     */
    val seriesUnavailable: List<OnDemandSeries>
        get() {
            return seriesSkipped
        }

    val logger: Logger = LoggerFactory.getLogger(OnDemandCatalog::class.java)

    /**
     * Returns true if the series has a buy or rent SKU. Otherwise the first episode's purchase or
     * rental price decides, and a series with no episodes gives false.
     */
    fun wasPurchasable(series: OnDemandSeries): Boolean {
        when {
            !series.purchaseSku.isNullOrEmpty() -> return true
            !series.rentalSku.isNullOrEmpty() -> return true
            else -> {
                // only the first episode is checked
                series.episodes.forEach {
                    when {
                        !it.purchasePrice.isNullOrEmpty() -> return true
                        !it.rentalPrice.isNullOrEmpty() -> return true
                    }
                    // Returning here ends the loop after the first episode. So a series with no
                    // SKUs whose only prices are on its second episode gives false.
                    return false
                }
            }
        }
        return false
    }

    /**
     * Returns null before a fetch has filled seriesIdMap, and while a later fetch has it cleared.
     */
    fun getSeries(id: Int): OnDemandSeries? {
        return seriesIdMap[id]
    }

    /**
     * Looks up the series that first claimed this prefix during the last fetch.
     */
    fun getSeries(prefix: String): OnDemandSeries? {
        return seriesPrefixMap[prefix]
    }

    /**
     * A cached list is passed to completion at once on the caller's thread. Otherwise a worker
     * thread requests the "series" action, and completion runs on the main looper only when the
     * response is OK and holds an "episodes" array. After an error it is never called.
     */
    fun getEpisode(series: OnDemandSeries, completion: (episodes: List<OnDemandEpisode>) -> Unit) {
        val episodes = seriesEpisodesCache[series.seriesId]
        if (episodes != null) {
            completion(episodes)
        } else {
            thread {
                val url = createApiUrl("series", "id", series.seriesId.toString())
                try {
                    val connection = url.openConnection() as HttpURLConnection
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        logger.error("failed to get ondemand series episodes: " + connection.responseCode + " - " + connection.responseMessage)
                    } else {
                        val responseJson = FileUtils.read(connection.inputStream)
                        val json = JSONObject(responseJson)
                        val episodesJson = json.optJSONArray("episodes")
                        if (episodesJson != null) {
                            val episodes = mutableListOf<OnDemandEpisode>()
                            // Assigned before the loop fills it, so the series, the cache and the
                            // callback all share this one list object.
                            series.episodes = episodes
                            val numEpisodes = episodesJson.length()
                            for (i in 0 until numEpisodes) {
                                val episodeJson = episodesJson.getJSONObject(i)
                                val episode = OnDemandEpisode()
                                episode.episodeId = episodeJson.optInt("id", -1)
                                // SKUs are lowercased with an English locale so the result does
                                // not depend on the device locale's case rules.
                                episode.purchaseSku = optString(episodeJson, "buySku")?.lowercase(Locale.ENGLISH)
                                episode.rentalSku = optString(episodeJson, "rentSku")?.lowercase(Locale.ENGLISH)
                                // A missing rentPeriod or rentWatchPeriod becomes 0.
                                episode.rentalPeriodDays = episodeJson.optInt("rentPeriod", 0)
                                episode.rentalWatchPeriodHours = episodeJson.optInt("rentWatchPeriod", 0)
                                episode.name = optString(episodeJson, "title")
                                episode.description = optString(episodeJson, "description")
                                episode.thumbnailUrl = createUrl(optString(episodeJson, "thumbnail"))
                                // A malformed thumbnail, captions or source URL throws here. The
                                // outer catch then drops the whole response.
                                episode.captionsUrl = createUrl(optString(episodeJson, "captions"))
                                episode.captionsEmbedded = episodeJson.optBoolean("captionsEmbedded")
                                episode.source = createUrl(optString(episodeJson, "source"))
                                // Defaults to -1 when absent; exchangeUrl treats any negative
                                // sourceId as "play source directly".
                                episode.sourceId = episodeJson.optInt("sourceId", -1)
                                episode.videoId = optString(episodeJson, "videoId")
                                episode.parentSeriesId = series.seriesId
                                // Episodes copy the free flag that fetchCatalog set on the parent
                                // series.
                                episode.isFree = series.isFree
                                val pubDate = optString(episodeJson, "pubDate")
                                if (pubDate != null) {
                                    try {
                                        // A new SimpleDateFormat is made for each episode because
                                        // the class is not thread-safe. Dates are read as UTC, and
                                        // a string in any other shape is logged and leaves pubDate
                                        // unset.
                                        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                                        format.timeZone = TimeZone.getTimeZone("UTC")
                                        episode.pubDate = format.parse(pubDate)
                                    } catch (ex: Exception) {
                                        logger.error("Invalid date for " + episode.episodeId, ex)
                                    }
                                }
                                episodes.add(episode)
                            }
                            // The cache write and completion run together on the main thread. Two
                            // calls for the same uncached series each start their own fetch, and
                            // the later one overwrites the cache.
                            Handler(Looper.getMainLooper()).post {
                                seriesEpisodesCache[series.seriesId] = episodes
                                completion(episodes)
                            }
                        }
                    }
                } catch (ex: JSONException) {
                    logger.error("ondemand series json error", ex)
                } catch (ex: Exception) {
                    logger.error("error fetching ondemand series episode", ex)
                }
            }
        }
    }

    /**
     * Returns true if the series itself is owned. Otherwise only the first episode's isOwned flag
     * is returned, and a series with no episodes gives false.
     */
    fun isOwned(series: OnDemandSeries): Boolean {
        return if (series.isOwned) {
            true
        } else {
            for (episode in series.episodes) {
                return episode.isOwned
            }
            false
        }
    }

    /**
     * Follows the same rule as isOwned: the series flag first, then only the first episode's
     * isRented, else false.
     */
    fun isRented(series: OnDemandSeries): Boolean {
        return if (series.isRented) {
            true
        } else {
            for (episode in series.episodes) {
                return episode.isRented
            }
            false
        }
    }

    /**
     * Runs a server-side search and maps each returned id to a series already in seriesIdMap. Ids
     * missing from the loaded catalog are dropped. Completion gets back the query it was given, on
     * the main looper, so a caller can match the results to their request.
     */
    fun search(query: String, completion: (query: String, results: List<OnDemandSeries>) -> Unit) {
        thread {
            val url = createApiUrl("search", "query", query)
            try {
                val connection = url.openConnection() as HttpURLConnection
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    logger.error("failed to get ondemand search results: " + connection.responseCode + " - " + connection.responseMessage)
                } else {
                    val responseJson = FileUtils.read(connection.inputStream)
                    val array = JSONArray(responseJson)
                    val results = mutableListOf<OnDemandSeries>()
                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)
                        // getInt throws if an entry lacks "id", which abandons the whole search
                        // without calling completion.
                        val seriesId = obj.getInt("id")
                        val series = getSeries(seriesId)
                        if (series != null) {
                            results.add(series)
                        }
                    }
                    Handler(Looper.getMainLooper()).post {
                        completion(query, results)
                    }
                }
            } catch (ex: JSONException) {
                logger.error("ondemand serach json error", ex)
            } catch (ex: Exception) {
                logger.error("error fetching ondemand search results", ex)
            }
        }
    }

    /**
     * When sourceId is negative, completion runs at once on the caller's thread with
     * episode.source, or not at all if source is null. Otherwise the source, receipt and download
     * token are POSTed to the media content endpoint for this sourceId, and the returned "url"
     * goes to completion on the main looper.
     */
    fun exchangeUrl(episode: OnDemandEpisode, completion: (source: URL) -> Unit) {
        if (episode.sourceId < 0) {
            episode.source?.let { completion.invoke(it) }
        } else {
            thread {
                try {
                    val requestJson = JSONObject()
                    requestJson.put("url", episode.source.toString())
                    // A missing receipt or download token is sent as an empty string rather than
                    // omitted.
                    requestJson.put("receipt", episode.receipt ?: "")
                    requestJson.put("downloadToken", episode.downloadToken ?: "")
                    val apiUrl = AppSettings.getString("mediaContentApiUrl") + "/" + AppSettings.getString("mediaContentApiAppId") + "/" + episode.sourceId
                    val userAgent = NetworkHelper.getUserAgent()
                    val connection = NetworkUtils.createUrlConnection(apiUrl, userAgent)
                    connection.requestMethod = "POST"
                    connection.doInput = true
                    connection.doOutput = true
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("Content-Type", "application/json")
                    val postData = requestJson.toString()
                    // writeBytes writes one byte per character, so the character count of postData
                    // matches the number of bytes sent.
                    connection.setRequestProperty("Content-Length", postData.length.toString())
                    connection.useCaches = false
                    // All request properties must be set before connect; setting them afterwards
                    // throws.
                    connection.connect()
                    val os = DataOutputStream(connection.outputStream)
                    os.writeBytes(postData)
                    os.flush()
                    os.close()
                    // Reading responseCode waits for the server's reply to the body just written.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        logger.error("failed to exchange url " + episode.source + " : " + connection.responseCode + " - " + connection.responseMessage)
                    } else {
                        val responseJson = FileUtils.read(connection.inputStream)
                        val json = JSONObject(responseJson)
                        // When the response has no "url" key, nothing is reported and completion
                        // is never called.
                        if (json.has("url")) {
                            Handler(Looper.getMainLooper()).post {
                                val urlStr = json.get("url") as String
                                completion.invoke(URL(urlStr))
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // Only the exception message is logged here, without the stack trace.
                    logger.error("failed to exchange url " + episode.source + " : " + ex.localizedMessage)
                }
            }
        }
    }

    /**
     * Reads the flag that load and fetchCatalog maintain; it is true from the start of load until
     * fetchCatalog finishes.
     */
    fun isLoading(): Boolean {
        return isLoading
    }

    /**
     * Synchronized so two callers cannot both see isLoading as false and each start a fetch
     * thread.
     */
    @Synchronized
    fun load() {
        // This is a no-op while a fetch is pending or running.
        if (!isLoading) {
            isLoading = true
            thread {
                fetchCatalog()
            }
        }
    }

    /**
     * Runs on the calling thread. Every collection is cleared first, so readers see an empty
     * catalog during the fetch, and it stays empty if the fetch fails.
     */
    internal fun fetchCatalog() {
        isLoading = true
        sendBroadcast(ON_DEMAND_CATALOG_LOADING)

        val start = System.currentTimeMillis()

        // Ads are queued in response order and taken from the front as categories are placed.
        val ads = mutableListOf<Any>()

        items.clear()
        categoriesAll.clear()
        seriesAll.clear()
        seriesSkipped.clear()
        seriesIdMap.clear()
        seriesPrefixMap.clear()
        seriesEpisodesCache.clear()
        episodeIdMap.clear()
        popularAll.clear()
        recentAll.clear()

        val url = createApiUrl("categories")
        try {
            val connection = NetworkUtils.createUrlConnection(url.toString(), NetworkHelper.getUserAgent())
            connection.connect()

            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                logger.error("failed to get ondemand catalog: " + connection.responseCode + " - " + connection.responseMessage)
            } else {
                val responseJson = FileUtils.read(connection.inputStream)
                val json = JSONObject(responseJson)

                val adsJson = json.optJSONArray("ads")
                if (adsJson != null) {
                    val numAds = adsJson.length()
                    for (i in 0 until numAds) {
                        val adJson = adsJson.getJSONObject(i)

                        val ad = OnDemandAd()
                        ad.imageUrl = createUrl(optString(adJson, "image"))
                        ad.linkUrl = createUrl(optString(adJson, "link"))

                        ads.add(ad)
                    }
                }

                // The featured category is kept aside. It is not counted for ad spacing and not
                // added to categoriesAll, and if several categories are titled "Featured" the last
                // one wins.
                var featured: OnDemandCategory? = null
                val categoriesJson = json.optJSONArray("categories")
                if (categoriesJson != null) {
                    var categoryCount = 0
                    val numCategories = categoriesJson.length()
                    for (i in 0 until numCategories) {
                        val categoryJson = categoriesJson.getJSONObject(i)

                        val category = OnDemandCategory()
                        category.id = categoryJson.optInt("id", -1)
                        category.title = optString(categoryJson, "title")
                        // Categories without an itemSize are dropped at the keep check below.
                        category.itemSize = optString(categoryJson, "itemSize")?.lowercase(Locale.ENGLISH)

                        val seriesJson = categoryJson.optJSONArray("programs")
                        if (seriesJson != null) {
                            val list = mutableListOf<OnDemandSeries>()
                            category.series = list

                            val numSeries = seriesJson.length()
                            for (j in 0 until numSeries) {
                                val seriesObj = seriesJson.getJSONObject(j)

                                val series = OnDemandSeries()
                                series.seriesId = seriesObj.optInt("id", -1)
                                // Uses JSONObject.optString directly rather than the helper, so a
                                // missing prefix gives an empty string instead of null.
                                series.prefix = seriesObj.optString("prefix")
                                series.purchaseSku = optString(seriesObj, "buySku")?.lowercase(Locale.ENGLISH)
                                series.rentalSku = optString(seriesObj, "rentSku")?.lowercase(Locale.ENGLISH)
                                series.rentalPeriodDays = seriesObj.optInt("rentPeriod", 0)
                                series.rentalWatchPeriodHours = seriesObj.optInt("rentWatchPeriod", 0)
                                series.name = optString(seriesObj, "title")
                                series.description = optString(seriesObj, "description")
                                series.audioOnly = seriesObj.optBoolean("audioOnly")
                                series.isLive = seriesObj.optBoolean("isLive")
                                series.standardImageUrl = createUrl(optString(seriesObj, "standardImage"))
                                series.narrowImageUrl = createUrl(optString(seriesObj, "narrowImage"))
                                series.wideImageUrl = createUrl(optString(seriesObj, "wideImage"))
                                series.liveImageUrl = createUrl(optString(seriesObj, "liveImage"))
                                series.featuredImageUrl = createUrl(optString(seriesObj, "featuredImage"))
                                series.bannerImageUrl = createUrl(optString(seriesObj, "bannerImage"))
                                series.tvImageUrl = createUrl(optString(seriesObj, "tvImage"))
                                series.source = optString(seriesObj, "source")

                                // The id comes from the rental SKU if present, else the purchase
                                // SKU, with "_buy" removed. For example, purchaseSku "abc_buy" and
                                // no rentSku gives the id "abc".
                                val idTmp = series.rentalSku ?: series.purchaseSku
                                series.id = idTmp?.replace("_buy", "")
                                // With an id and source "catalog", the series is rentable exactly
                                // when it has a rentSku. With any other source, including none, it
                                // is free. With no id and source "catalog", it is neither free nor
                                // rentable.
                                if (series.id != null) {
                                    if (series.source == "catalog") {
                                        series.isRentable = series.rentalSku != null
                                    } else {
                                        series.isFree = true
                                    }
                                } else if (series.source != "catalog") {
                                    series.isFree = true
                                }

                                val itemId = series.seriesId
                                when {
                                    // Series listed under Recent or Popular are not added to the
                                    // category list, to any index or to billing.
                                    category.title == "Recent" -> {
                                        // skip
                                    }
                                    category.title == "Popular" -> {
                                        // skip
                                    }
                                    else -> {
                                        // A repeated seriesId reuses the first object, so its
                                        // ownership and episode state is shared and it appears
                                        // only once in seriesAll.
                                        val existing = seriesIdMap[itemId]
                                        if (existing != null) {
                                            list.add(existing)
                                        } else {
                                            list.add(series)
                                            // The category id decides whether a new series counts
                                            // as available or skipped.
                                            if (category.id >= 0) {
                                                seriesAll.add(series)
                                            } else {
                                                seriesSkipped.add(series)
                                            }
                                            seriesIdMap[itemId] = series
                                            val key = series.prefix
                                            // Billing registration happens only for the first
                                            // series with a given prefix, and only if it has an
                                            // id. A later series sharing that prefix is indexed by
                                            // id but not registered.
                                            if (key != null && seriesPrefixMap[key] == null) {
                                                seriesPrefixMap[key] = series
                                                if (series.id != null) {
                                                    series.setIsExternalResource(true)
                                                    BillingManager.manager().registerProduct(series)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A category is kept only if it ended up with at least one series and has
                        // an itemSize.
                        if (category.series.isNotEmpty() && category.itemSize != null) {
                            if (category.title == "Featured") {
                                featured = category
                            } else {
                                items.add(category)
                                categoriesAll.add(category)
                                ++categoryCount
                                // an ad is inserted after every third category
                                if (categoryCount % 3 == 0 && ads.isNotEmpty()) {
                                    // Example: with seven kept categories and three ads, ads
                                    // follow the third and sixth categories, and the third ad is
                                    // appended at the end below.
                                    items.add(ads.removeAt(0))
                                }
                            }
                        }
                    }
                }
                if (featured != null) {
                    // Inserted after ad placement, so it moves every other item down by one.
                    items.add(0, featured)
                }
                if (ads.isNotEmpty()) {
                    items.addAll(ads)
                }
                // Cleared before the LOADED broadcast, so receivers that call isLoading see false.
                isLoading = false

                val end = System.currentTimeMillis()
                val time = (end - start) / 1000.0
                // String.format uses the default locale, so the decimal separator in this log line
                // follows the device.
                val timeMsg = String.format("%.2f", time)
                logger.info("Catalog loaded in $timeMsg seconds")

                sendBroadcast(ON_DEMAND_CATALOG_LOADED)
            }
        } catch (ex: JSONException) {
            logger.error("ondemand catalog json error", ex)
        } catch (ex: Exception) {
            logger.error("error fetching ondemand catalog", ex)
        }
        // Also reached after a non-OK status or an exception, neither of which sends LOADED.
        isLoading = false
    }

    /**
     * Builds the base URL from settings plus the action, fixed query parameters and the device
     * language. The value is URL-encoded as UTF-8, so "a b" becomes "a+b". The !! cannot fail
     * because createUrl returns non-null for non-null input; a malformed result throws
     * MalformedURLException instead.
     */
    internal fun createApiUrl(action: String, param: String? = null, value: String? = null): URL {
        var query = AppSettings.getString("onDemandApiUrl") + "/" + action +
                "?key=YOUR_ON_DEMAND_API_KEY&combined=true" +
                "&language=" + Locale.getDefault().language
        if (param != null && value != null) {
            query += "&$param=" +  URLEncoder.encode(value, "utf-8")
        }
        return createUrl(query)!!
    }

    @Throws(MalformedURLException::class)
    internal fun createUrl(url: String?): URL? {
        return if (url != null) {
            URL(url)
        } else {
            null
        }
    }

    /**
     * JSONObject.isNull is true both for a missing key and for a JSON null, so both give null.
     * Other values come back as strings, for example 5 becomes "5".
     */
    internal fun optString(json: JSONObject, key: String): String? {
        val result: String?
        if (json.isNull(key)) {
            result = null
        } else {
            result = json.optString(key)
        }
        return result
    }

    /**
     * Sent through LocalBroadcastManager with the application context, so only receivers
     * registered inside this app process get it.
     */
    private fun sendBroadcast(action: String) {
        val intent = Intent(action)
        val manager = LocalBroadcastManager.getInstance(BibleApplication.getContext())
        manager.sendBroadcast(intent)
    }

    /**
     * Searches only categoriesAll, so a category that failed the keep check in fetchCatalog is
     * never found here.
     */
    private fun findPopularSeries(): OnDemandSeries? {
        val category = categoriesAll.firstOrNull { it.title == "Popular" }
        return category?.series?.firstOrNull()
    }

    /**
     * Uses the same lookup as findPopularSeries, but for the category titled "Recent".
     */
    private fun findRecentSeries(): OnDemandSeries? {
        val category = categoriesAll.firstOrNull { it.title == "Recent" }
        return category?.series?.firstOrNull()
    }
}
