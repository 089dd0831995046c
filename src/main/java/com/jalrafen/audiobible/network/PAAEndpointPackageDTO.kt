package com.jalrafen.audiobible.network

/** An endpoint mapping: the server URLs of each role, in order of preference, and its version. */
data class PAAEndpointPackageDTO(
    val version: Int,
    val endpoints: Map<PAAEndpoint.EndpointType, List<String>>
)
