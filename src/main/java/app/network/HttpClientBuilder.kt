/*
 * Collects optional interceptors, an optional cache and two flags through chained setters, then
 * assembles an OkHttpClient from them when build is called. Each setter only stores its value and
 * returns the same builder, so setters may be called in any order, and nothing is handed to OkHttp
 * until build. Calling build again makes a new client from the current settings. Any interceptor
 * or cache left unset is skipped.
 */
package app.network

import app.cookies.CookieInterceptor
import app.utils.withLogging
import app.utils.withTimeouts
import com.melvinia.beacon.internal.core.api.UserAgentInterceptor
import okhttp3.Cache
import okhttp3.OkHttpClient

class HttpClientBuilder {

    private var cookieInterceptor: CookieInterceptor? = null
    private var userAgentInterceptor: UserAgentInterceptor? = null
    private var deviceIdInterceptor: DeviceIdInterceptor? = null
    private var sdkIdentifierInterceptor: SdkInfoInterceptor? = null
    /**
     * Redirects stay off unless setFollowRedirects(true) is called before build.
     */
    private var followRedirects = false
    private var cache: Cache? = null
    private var debugLogging = false

    private fun buildClient(): OkHttpClient {
        // The debug flag is passed to both withTimeouts here and withLogging at the end, so one
        // setting drives both.
        val builder = OkHttpClient.Builder()
                .withTimeouts(debugLogging)

        cache?.let {
            builder.cache(it)
        }

        // Interceptors run in the order they are added, so each request gets the user agent,
        // device id, cookie and SDK info interceptors in that sequence.
        userAgentInterceptor?.let {
            builder.addInterceptor(it)
        }

        deviceIdInterceptor?.let {
            builder.addInterceptor(it)
        }

        cookieInterceptor?.let {
            builder.addInterceptor(it)
        }

        sdkIdentifierInterceptor?.let {
            builder.addInterceptor(it)
        }

        return builder
                .followRedirects(followRedirects)
                .withLogging(debugLogging)
                .build()
    }

    fun setFollowRedirects(followRedirects: Boolean): HttpClientBuilder = apply {
        this.followRedirects = followRedirects
    }

    fun setDebugLogging(debugLogging: Boolean): HttpClientBuilder = apply {
        this.debugLogging = debugLogging
    }

    fun withCookieInterceptor(cookieInterceptor: CookieInterceptor): HttpClientBuilder = apply {
        this.cookieInterceptor = cookieInterceptor
    }

    fun withDeviceIdInterceptor(interceptor: DeviceIdInterceptor): HttpClientBuilder = apply {
        this.deviceIdInterceptor = interceptor
    }

    fun withSdkIdentifierInterceptor(sdkIdentifierInterceptor: SdkInfoInterceptor): HttpClientBuilder = apply {
        this.sdkIdentifierInterceptor = sdkIdentifierInterceptor
    }

    fun withUserAgentInterceptor(userAgentInterceptor: UserAgentInterceptor): HttpClientBuilder = apply {
        this.userAgentInterceptor = userAgentInterceptor
    }

    fun build() = buildClient()
}
