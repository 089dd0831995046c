package com.jalrafen.audiobible.network

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.login.LoginManager

import java.security.SecureRandom
import java.util.Date
import java.util.TimeZone
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * build adds fields to serverData in place, overwriting same-named keys, and each call uses a new
 * key and IV.
 */
class PAAServerRequest(private val serverData: JSONObject = JSONObject()) {
    private val PAA_INSTALL_ID = "pss_Install_ID"

    @Throws(JSONException::class)
    fun build(): PAAServerPackage? {
        // create a install id for this computer.
        var clientID =
            CryptoSupport.loadDataFromEncryptedStorage(
                PAA_INSTALL_ID
            )
        // Only a missing value creates a new ID; a stored empty string is kept as it is.
        if (clientID == null) {
            clientID = UUID.randomUUID().toString()
            CryptoSupport.saveDataToSecureStorage(PAA_INSTALL_ID, clientID)
        }

        // create a random symmetric key (AES key) for encoding the secure part of this request.
        val key = CryptoSupport.createSymmetricKey() ?: return null

        // create a random IV
        val ivBytes = ByteArray(16)
        // The IV is 16 bytes, one AES block, and fresh per request so that equal payloads encrypt
        // differently.
        val sr = SecureRandom()
        sr.nextBytes(ivBytes)

        //add some parameters to the passed in data
        serverData.put("appID", LoginManager.getAppLoginServerID())
        serverData.put("appVersion", BibleApplication.getVersion())
        serverData.put("version", PAAEndpointManager.version)
        serverData.put("date", Date().toString())
        serverData.put("tz", TimeZone.getDefault().id)
        serverData.put("clientID", clientID)

        // using the symmetric key and iv, encrypt the server data as a string
        val dataString = serverData.toString()
        // Only fields put before this toString are encrypted.
        val encryptedData = CryptoSupport.encryptWithSymmetricKey(dataString, key, ivBytes)

        // get the encoded key (the value of the key itself) for inclusion in the request below (seen as 'encoded')
        val encoded: ByteArray = key.encoded
        val encryptedKey = CryptoSupport.encrypt(CryptoSupport.toBase64(encoded))

        // assemble and return the PAA server request as data package
        if (encryptedData != null && encryptedKey != null) {
            val returnData = JSONObject()
            returnData.put("appID", LoginManager.getAppLoginServerID())
            returnData.put("key", encryptedKey)
            returnData.put("iv", CryptoSupport.toBase64(ivBytes))
            returnData.put("data", encryptedData)
            return PAAServerPackage(key, returnData)
        }

        // If either encryption fails there is no package, so there is nothing to send.
        return null
    }
}
