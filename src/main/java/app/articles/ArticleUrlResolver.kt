package app.articles

import com.melvinia.beacon.BeaconDatastore
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class ArticleUrlResolver(private val beaconDataStore: BeaconDatastore) {

    companion object {
        // Placeholder URL that cannot be loaded as is; URLs on its host are rewritten
        // to the docs base URL.
        val cookieComplianceUrl = "https://cookie-compliance-url.com/"
    }

    private val docsBaseUrl: String
        get() {
            return beaconDataStore.baseDocsUrl ?: ""
        }

    private fun isCookieComplianceHost(httpUrl: HttpUrl): Boolean {
        // Strips the scheme and trailing slash from the placeholder, so only its bare host is
        // compared; any path or query on that host still matches.
        return httpUrl.host == cookieComplianceUrl.replace("https://", "").replace("/", "")
    }

    private fun isCookieComplianceUrl(httpUrl: HttpUrl): Boolean {
        return httpUrl.toString() == cookieComplianceUrl
    }

    /**
     * Swizzle cookie compliance URLs
     *
     * @return The rewritten cookie compliance URL, or if it's a website URL return the same URL
     * back. Returns null if the URL cannot be parsed or cannot be rewritten.
     */
    fun rewriteUrl(url: String): String? {
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        // The bare placeholder itself has no docs page behind it, so it resolves to nothing rather
        // than being rewritten.
        if (isCookieComplianceUrl(httpUrl)) {
            return null
        }
        if (!isCookieComplianceHost(httpUrl)) {
            return url
        }
        // Without a configured docs base URL there is no host to swap in; returning the
        // placeholder would produce an unloadable link.
        if (docsBaseUrl.isNotBlank()) {
            return httpUrl.newBuilder().host(docsBaseUrl).build().toString()
        }
        return null
    }

    fun resolveLinkedArticleUrl(url: String, linkedArticleUrls: Map<String, String>): String? {
        val swizzledUrl = rewriteUrl(url)
        // When rewriting yields null (unparseable or unrewritable), the lookup falls back to the
        // raw URL as the map key.
        return linkedArticleUrls[swizzledUrl ?: url]
    }
}
