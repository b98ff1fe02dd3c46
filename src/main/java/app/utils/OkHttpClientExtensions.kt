/*
 * Builder extensions that optionally add full body logging and choose between long and default
 * timeouts, each returning the same builder for chaining.
 */
package app.utils

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

internal fun OkHttpClient.Builder.withLogging(enabled: Boolean): OkHttpClient.Builder = apply {
    if (enabled) {
        addInterceptor(HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        })
    }
}

internal fun OkHttpClient.Builder.withTimeouts(enabled: Boolean): OkHttpClient.Builder {
    val longTimeout = 4L * 60 // 4 minutes
    // One value covers the connect, read and write timeouts: 240 seconds when enabled, otherwise
    // 30.
    val timeoutValue = if (enabled) longTimeout else 30L

    connectTimeout(timeoutValue, TimeUnit.SECONDS)
    readTimeout(timeoutValue, TimeUnit.SECONDS)
    writeTimeout(timeoutValue, TimeUnit.SECONDS)

    return apply {}
}
