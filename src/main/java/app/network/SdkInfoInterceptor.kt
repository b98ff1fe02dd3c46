package app.network

import com.melvinia.beacon.internal.core.util.SDKInformation
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Beacon SDK identifier Interceptor, adds the headers "Melvinia-Origin: Beacon-Android" and
 * "Melvinia-Release" with the SDK version name with OkHttp
 */
class SdkInfoInterceptor(
    private val sdkInformation: SDKInformation
) : Interceptor {

    /**
     * Both headers replace any existing values of the same name on every outgoing request.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
            .newBuilder()
            .header("Melvinia-Origin", "Beacon-Android")
            .header("Melvinia-Release", sdkInformation.versionName())
            .build()
        return chain.proceed(request)
    }
}
