/*
 * Provides the app's cryptography helpers: AES-GCM encryption of string values kept in a private
 * SharedPreferences file under an AES key held in the Android Keystore, RSA encryption toward a
 * server public key, AES-CBC helpers keyed by the caller, SHA-256 hashing, and Base64 and hex
 * conversion. The first use of the object runs the initializer, which creates the Keystore key if
 * its alias is absent, so saveDataToSecureStorage and loadDataFromEncryptedStorage can find it
 * later. Each stored value needs two preference entries, its ciphertext and its IV, both under
 * SHA-256 hashes of their names.
 */
package com.jalrafen.audiobible.network

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.jalrafen.audiobible.app.BibleApplication
import com.google.common.io.BaseEncoding
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.security.Key
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoSupport {
    private val serverPublicKey = fromBase64("")
    private const val KEY_STORE = "pasKeystore"
    private const val storageKeyAlias = "PAAStorageKey"
    private const val STORAGE_KEY_ID = "paaStorageKey"
    private const val STORAGE_IV_ID = "paaStorageKeyIV"

    /**
     * Runs once, on first access to the object; an exception from Keystore key generation escapes
     * here and the object fails to initialize.
     */
    init {
        PAALogger.info("PAACryptoSupport created.")
        createStorageKey()
    }

    @Throws(Exception::class)
    @Synchronized private fun getKeystore(): KeyStore {
        // load(null) is required before an AndroidKeyStore instance can be queried; no stream or
        // password is given because the keys live in the platform store.
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        return ks
    }

    private fun getStorageKey(): Key? {
        return getStorageKeyFromKeystore()
    }

    /**
     * Preference names are SHA-256 hashes of the logical key, so the file never holds the plain
     * names; a missing entry yields null.
     */
    private fun getPrefString(key: String): String? {
        return BibleApplication.getContext().getSharedPreferences(KEY_STORE, Context.MODE_PRIVATE).getString(hash(key), null)
    }

    private fun putPrefString(key: String, value: String) {
        BibleApplication.getContext().getSharedPreferences(KEY_STORE, Context.MODE_PRIVATE).edit().putString(hash(key), value).apply()
    }

    @Synchronized private fun getStorageKeyFromPreferences(): Key? {
        val keyString = getPrefString(STORAGE_KEY_ID) ?: return null
        val secret = decryptStorageKey(fromBase64(keyString))
        return SecretKeySpec(secret, "AES")
    }

    /**
     * Keystore errors are logged and turned into null, which createStorageKey treats as "no key
     * yet".
     */
    @Synchronized private fun getStorageKeyFromKeystore(): Key? {
        try {
            val ks = getKeystore()
            return ks.getKey(storageKeyAlias, null)
        } catch (e: Exception) {
            PAALogger.error("getStorageKeyFromKeyStore() failed: " + e.message, e)
        }

        return null
    }

    @Throws(Exception::class)
    private fun createStorageKey() {
        // Quick exit when the key already exists; createStorageKeyInKeystore checks the alias
        // again under its own lock.
        if (getStorageKey() != null) {
            return
        }

        createStorageKeyInKeystore()
    }

    @Throws(Exception::class)
    @Synchronized private fun createStorageKeyInKeystore() {
        val ks = getKeystore()
        if (!ks.containsAlias(storageKeyAlias)) {
            val kg = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            // GCM with no padding matches the AES/GCM/NoPadding cipher used for storage.
            // Randomized encryption is turned off because saveDataToSecureStorage supplies its own
            // random IV; with it on, the Keystore rejects IVs provided by the caller when
            // encrypting.
            kg.init(KeyGenParameterSpec.Builder(
                    storageKeyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build())
            kg.generateKey()
        }
    }

    @Synchronized
    fun createSymmetricKey(): SecretKey? {
        return try {
            // Makes a fresh 256-bit AES key in memory that is not persisted here, so the caller
            // must keep it; failures are logged and give null.
            val keyGen = KeyGenerator.getInstance("AES")
            keyGen.init(256)
            keyGen.generateKey()
        } catch (e: Exception) {
            PAALogger.error("createSymmetricKey failed: " + e.message, e)
            null
        }
    }

    fun encrypt(plainText: String): String? {
        val result = encrypt(toBytes(plainText))

        return result
    }

    @Synchronized
    private fun encrypt(message: ByteArray): String? {
        try {
            // The server key is parsed as X.509 SubjectPublicKeyInfo on every call. PKCS#1 v1.5
            // padding caps the message at the modulus size minus 11 bytes, e.g. 245 bytes for a
            // 2048-bit key; longer input fails and yields null.
            val keySpec = X509EncodedKeySpec(serverPublicKey)
            val keyFactory = KeyFactory.getInstance("RSA")
            val publicKey = keyFactory.generatePublic(keySpec)
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val cipherText = cipher.doFinal(message)
            return toBase64(cipherText)
        }catch (e: Exception){
            PAALogger.error("encrypt failed: " + e.message, e)
            return null;
        }
    }

    @Synchronized
    fun isValidSignature(text: String, signature: String): Boolean {
        return false
    }

    /**
     * ********************
     * AES Cryptography
     * ********************
     */

    @Synchronized
    fun decryptWithSymmetricKey(cipherText: String, key: SecretKey, iv: ByteArray): String? {
        var plaintextStr: String? = null
        try {
            // Decryption needs the same key and 16-byte IV used to encrypt; a mismatch or bad
            // padding makes doFinal throw, and null is returned.
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))

            val ciphertext = fromBase64(cipherText)
            val plaintext = cipher.doFinal(ciphertext)
            plaintextStr = String(plaintext, Charset.forName("UTF-8"))
        } catch (e: Exception) {
            PAALogger.error("decryptWithSymmetricKey error: " + e.localizedMessage, e)
        }

        return plaintextStr
    }

    @Synchronized
    fun encryptWithSymmetricKey(plainText: String, key: SecretKey, iv: ByteArray): String? {
        var cipherText: String? = null
        try {
            // PKCS7 padding rounds up to whole 16-byte blocks: 20 UTF-8 bytes become 32 bytes of
            // ciphertext, and exactly 16 bytes also become 32 because a full padding block is
            // added.
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))

            val ciphertext = cipher.doFinal(toBytes(plainText))
            cipherText = toBase64(ciphertext)
        } catch (e: Exception) {
            PAALogger.error("encryptWithSymmetricKey error: " + e.localizedMessage, e)
        }

        return cipherText
    }

    /**
     * Encrypt the local storage key for storage in preferences.
     */
    @Synchronized
    @Throws(Exception::class)
    private fun encryptStorageKey(secret: ByteArray): ByteArray {
        val ks = getKeystore()
        val privateKeyEntry = ks.getEntry(storageKeyAlias, null) as KeyStore.PrivateKeyEntry

        // Use AndroidOpenSSL provider for RSA encryption
        val inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL")
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.certificate.publicKey)
        val outputStream = ByteArrayOutputStream()
        val cipherOutputStream = CipherOutputStream(outputStream, inputCipher)
        cipherOutputStream.write(secret)
        cipherOutputStream.close()
        return outputStream.toByteArray()
    }

    /**
     * Decrypt the local storage key for use.
     */
    @Synchronized
    @Throws(Exception::class)
    private fun decryptStorageKey(encrypted: ByteArray): ByteArray {
        val ks = getKeystore()
        val privateKeyEntry = ks.getEntry(storageKeyAlias, null) as KeyStore.PrivateKeyEntry

        // Use AndroidOpenSSL provider for RSA decryption
        val output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL")
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.privateKey)

        val cipherInputStream = CipherInputStream(ByteArrayInputStream(encrypted), output)
        val values = ArrayList<Byte>()
        // Reads the decrypted stream one byte at a time until read() returns -1, then copies the
        // boxed bytes into a plain array.
        var nextByte = cipherInputStream.read()
        while (nextByte != -1) {
            values.add(nextByte.toByte())
            nextByte = cipherInputStream.read()
        }

        val bytes = ByteArray(values.size)
        for (i in bytes.indices) {
            bytes[i] = values[i]
        }
        return bytes
    }


    /**
     * Generate a hash for a string.
     * @param data The data to hash.
     *
     * @return The hash of the string.
     */
    @Synchronized
    @JvmStatic
    fun hash(data: String): String {
        // SHA-256 over the UTF-8 bytes gives 32 bytes, which Base64 turns into 44 characters
        // ending in one '='. The same input always gives the same result, which is what lets it
        // serve as a preference name.
        val md = MessageDigest.getInstance("SHA-256")
        val sha256hash = md.digest(toBytes(data))
        return toBase64(sha256hash)
    }

    /**
     * Load string data from secure, encrypted local storage.
     *
     * @return The unencrypted data.
     */
    @Synchronized
    @Throws(Exception::class)
    @JvmStatic
    fun loadDataFromEncryptedStorage(key: String): String? {
        val encryptedString = getPrefString(key) ?: return null
        val storageKey = getStorageKey() ?: return null
        // The IV sits under its own name, the IV prefix plus "_" plus the key. If that entry, the
        // ciphertext entry or the Keystore key is missing, null is returned instead of an
        // exception.
        val iv = getPrefString(STORAGE_IV_ID + "_" + key)?.let { fromBase64(it) } ?: return null

        val ciphertext = fromBase64(encryptedString)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 96-bit tag length must match saveDataToSecureStorage; altered ciphertext, a wrong IV
        // or a different key makes doFinal throw rather than return wrong text.
        cipher.init(Cipher.DECRYPT_MODE, storageKey, GCMParameterSpec(96, iv))

        val plainText = cipher.doFinal(ciphertext)
        return toString(plainText)
    }

    /**
     * Save string data to secure, encrypted local storage.
     * @param data The unencrypted data to save.
     */
    @Synchronized
    @Throws(Exception::class)
    @JvmStatic
    fun saveDataToSecureStorage(key: String, data: String) {
        // If there is no storage key, nothing is saved and an exception is thrown.
        val storageKey = getStorageKey() ?: throw IllegalStateException("Storage key unavailable; data not saved.")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")

        // 12 bytes (96 bits) is the usual GCM IV size; a fresh random IV on every save keeps each
        // key and IV pair unique, and it is stored beside the ciphertext because decryption needs
        // it.
        val iv = ByteArray(12) //NEVER REUSE THIS IV WITH SAME KEY
        SecureRandom().nextBytes(iv)
        cipher.init(Cipher.ENCRYPT_MODE, storageKey, GCMParameterSpec(96, iv))

        // GCM appends the 12-byte tag, so saving "abc" gives 3 + 12 = 15 bytes, which Base64
        // encodes as 20 characters.
        val encryptedString = toBase64(cipher.doFinal(toBytes(data)))
        // Ciphertext and IV are written by two separate apply() calls; a later load needs both,
        // and saving the same key again replaces both.
        putPrefString(key, encryptedString)
        putPrefString(STORAGE_IV_ID + "_" + key, toBase64(iv))
    }

    @JvmStatic
    fun toBytes(source: String): ByteArray {
        return source.toByteArray(Charsets.UTF_8)
    }

    @JvmStatic
    fun toString(bytes: ByteArray): String {
        return String(bytes, Charsets.UTF_8)
    }

    @JvmStatic
    fun toBase64(bytes: ByteArray): String {
        val encoding = BaseEncoding.base64()
        return encoding.encode(bytes)
    }

    @JvmStatic
    fun toBase64(str: String): String {
        return toBase64(toBytes(str))
    }

    @JvmStatic
    fun fromBase64(base64: String): ByteArray {
        val encoding = BaseEncoding.base64()
        // Guava's decoder throws IllegalArgumentException on input that is not valid Base64.
        return encoding.decode(base64)
    }

    @JvmStatic
    fun fromBase64ToUTF8(base64: String): String {
        val bytes = fromBase64(base64)
        return toString(bytes)
    }

    @JvmStatic
    fun toHexString(bytes: ByteArray): String {
        // Upper case matters because the base16 decoder in fromHexString accepts only upper-case
        // digits by default.
        val encoding = BaseEncoding.base16().upperCase()
        return encoding.encode(bytes)
    }

    @JvmStatic
    fun fromHexString(hex: String): ByteArray {
        val encoding = BaseEncoding.base16()
        return encoding.decode(hex)
    }
}
