package com.jalrafen.audiobible.network

/** An app server role; the names are the keys of BuildConfig.DefaultEndpoints. */
class PAAEndpoint private constructor() {
    enum class EndpointType {
        Command, Login, Org, Media
    }
}
