package app.ui

import com.bumptech.glide.load.model.GlideUrl

/**
 * Custom GlideUrl that strips the query part from the cache key
 */
class StrippedQueryGlideUrl(url: String) : GlideUrl(url) {

    /**
     * Image URLs that differ only in their query share one cache entry.
     */
    override fun getCacheKey(): String = getUrlWithoutQuery(this.toStringUrl())

    private fun getUrlWithoutQuery(url: String): String = when {
        // The URL contains a '?' character
        url.contains("?") -> {
            // The query begins at the first '?'
            val queryIndex = url.indexOf("?")
            // Take everything up to '?'
            url.substring(0, queryIndex)
        }

        // The URL didn't have a '?' character
        else -> url
    }
}
