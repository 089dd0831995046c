package com.jalrafen.audiobible.network

import android.content.Context
import com.jalrafen.audiobible.BuildConfig
import com.jalrafen.audiobible.app.BibleApplication
import org.json.JSONObject

/**
 * The server URLs of each role. They come from BuildConfig.DefaultEndpoints (version 0) until a
 * mapping is applied through updateEndpoints, which is kept in prefs "paa_endpoints" and used
 * from then on. The first URL of a role is its active endpoint; empty entries mean none.
 */
object PAAEndpointManager {
    private const val PREFERENCES_NAME = "paa_endpoints"
    private const val MAPPING_KEY = "mapping"

    private val endpoints = HashMap<PAAEndpoint.EndpointType, List<String>>()

    @JvmStatic
    var version = 0
        private set

    init {
        for (type in PAAEndpoint.EndpointType.values()) {
            endpoints[type] = BuildConfig.DefaultEndpoints[type.name]?.filter { it.isNotEmpty() } ?: emptyList()
        }
        val stored = BibleApplication.getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(MAPPING_KEY, null)
        if (stored != null) {
            apply(PAAEndpointPackageDTOBuilder.buildFromServerPackage(stored))
        }
    }

    @Synchronized
    fun getActiveEndpoint(type: PAAEndpoint.EndpointType): String? {
        return endpoints[type]?.firstOrNull()
    }

    @Synchronized
    fun getAllEndpoints(type: PAAEndpoint.EndpointType): List<String>? {
        return endpoints[type]
    }

    /**
     * An imported package is {"data": Base64 of the mapping JSON, "signature": ...}. It is applied
     * only when its signature is valid.
     */
    fun importFromPAAPackage(packageData: String) {
        try {
            val json = JSONObject(packageData)
            val data = json.getString("data")
            if (!CryptoSupport.isValidSignature(data, json.getString("signature"))) {
                PAALogger.error("Imported endpoint package failed signature validation.")
                return
            }
            updateEndpoints(PAAEndpointPackageDTOBuilder.buildFromServerPackage(CryptoSupport.fromBase64ToUTF8(data)))
        } catch (e: Exception) {
            PAALogger.error("Endpoint package import failed: ${e.message}", e)
        }
    }

    /** Replaces the URLs of the roles the mapping names, and stores the mapping. */
    @Synchronized
    fun updateEndpoints(endpointPackage: PAAEndpointPackageDTO) {
        apply(endpointPackage)
        val map = JSONObject()
        for ((type, urls) in endpoints) {
            map.put(type.name, org.json.JSONArray(urls))
        }
        val mapping = JSONObject().put("version", version).put("endpoints", map)
        BibleApplication.getApplication().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit().putString(MAPPING_KEY, mapping.toString()).apply()
        PAALogger.info("Endpoints updated to version $version.")
    }

    private fun apply(endpointPackage: PAAEndpointPackageDTO) {
        for ((type, urls) in endpointPackage.endpoints) {
            endpoints[type] = urls.filter { it.isNotEmpty() }
        }
        version = endpointPackage.version
    }
}
