/*
 * An OkHttp interceptor that sets the User-Agent header on each outgoing request. The header names
 * the SDK version and the Android release.
 */
package com.melvinia.beacon.internal.core.api

import android.os.Build
import com.melvinia.beacon.internal.core.util.SDKInformation
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the SDK and the Android version in each request's User-Agent.
 */
class UserAgentInterceptor(private val sdkInformation: SDKInformation) : Interceptor {
    /**
     * header replaces any User-Agent value the request already carries rather than adding a second
     * one.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("User-Agent", "Beacon-Android/${sdkInformation.versionName()} (Android ${Build.VERSION.RELEASE})")
            .build()
    )
}
