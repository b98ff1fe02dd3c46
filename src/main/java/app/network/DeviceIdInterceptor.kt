/*
 * Stamps every outgoing request with a Beacon-Device-ID header set to the datastore's install id,
 * replacing any value that header already had.
 */
package app.network

import com.melvinia.beacon.BeaconDatastore
import okhttp3.Interceptor
import okhttp3.Response

class DeviceIdInterceptor(
    private val datastore: BeaconDatastore
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
            .newBuilder()
            .header("Beacon-Device-ID", datastore.installId)
            .build()
        return chain.proceed(request)
    }
}
