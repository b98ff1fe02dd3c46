/*
 * Defines an encoder interface whose default method signs text with HMAC-SHA256 and passes the raw
 * digest to the implementer's encodeToString.
 */
package com.melvinia.common.utils

import java.security.SignatureException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

interface Base64 {

    @Throws(SignatureException::class)
    fun encodeToRfc2104Hmac(data: String, key: String): String = try {

        // Blank data or a blank key is rejected before any MAC work; those SignatureExceptions are
        // caught below and rethrown with the prefixed message.
        val dataBytes = data
            .takeIf { it.isNotBlank() }
            ?.toByteArray()
            ?: throw SignatureException("Input data must not be blank")

        val signingKey = key
            .takeIf { it.isNotBlank() }
            ?.let {
                SecretKeySpec(it.toByteArray(), HMAC_SHA256_ALGORITHM)
            }
            ?: throw SignatureException("Signing key must not be blank")

        val mac = Mac.getInstance(HMAC_SHA256_ALGORITHM).apply {
            init(signingKey)
        }

        val rawHmac = mac.doFinal(dataBytes)
        encodeToString(rawHmac)
    } catch (e: Exception) {
        throw SignatureException("Failed to generate HMAC : ${e.message}")
    }

    fun encodeToString(input: ByteArray): String
    fun decodeString(base64String: String): ByteArray

    companion object {
        @Deprecated("Use Java's HMACSHA256")
        const val HMAC_SHA256_ALGORITHM = "HmacSHA256"
    }
}
