package com.melvinia.common.validator

import java.net.URI

/**
 * Accepts absolute http and https URLs with a host.
 */
class UrlValidator {
    /**
     * Malformed text throws and counts as invalid; a relative URI has no scheme or host.
     */
    fun isValid(url: String): Boolean = try {
        val uri = URI(url)
        (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()
    } catch (e: Exception) {
        false
    }
}
