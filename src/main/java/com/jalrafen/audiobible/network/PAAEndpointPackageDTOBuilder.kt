/*
 * Parses the mapping JSON into a DTO, keeping only roles named by EndpointType; a missing
 * "endpoints" object or "version" throws JSONException.
 */
package com.jalrafen.audiobible.network

import org.json.JSONObject

/**
 * Reads an endpoint mapping: {"version": 2, "endpoints": {"Media": ["https://..."], ...}}.
 * Roles with other names are skipped.
 */
object PAAEndpointPackageDTOBuilder {
    fun buildFromServerPackage(packageData: String): PAAEndpointPackageDTO {
        val json = JSONObject(packageData)
        val endpoints = HashMap<PAAEndpoint.EndpointType, List<String>>()
        val map = json.getJSONObject("endpoints")
        for (type in PAAEndpoint.EndpointType.values()) {
            // A role missing from the JSON gets no entry, so when the mapping is applied that role
            // keeps its current URLs.
            val urls = map.optJSONArray(type.name) ?: continue
            endpoints[type] = (0 until urls.length()).map { urls.getString(it) }
        }
        return PAAEndpointPackageDTO(json.getInt("version"), endpoints)
    }
}
