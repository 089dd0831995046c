/*
 * Holds a request's key and JSON; toString yields only the JSON.
 */
package com.jalrafen.audiobible.network

import javax.crypto.SecretKey

import org.json.JSONObject

data class PAAServerPackage(val key: SecretKey, val data: JSONObject) {
    override fun toString(): String {
        return data.toString()
    }
}
