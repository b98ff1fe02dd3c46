/*
 * Builds the SDK's OkHttp client with each interceptor it offers. It sends requests to a local
 * MockWebServer and reads back the headers the client adds. The server starts while the field is
 * built and shuts down after each test. In the cookie test, a response's cookies are saved into a
 * preference-backed store through the sync interceptor, and the next request must carry them.
 */
package app.network

import android.content.Context
import app.cookies.CookieInterceptor
import app.cookies.CookieSyncInterceptor
import app.cookies.SharedPrefsCookieStore
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.api.UserAgentInterceptor
import com.melvinia.beacon.internal.core.util.BeaconSDKInformation
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpClientTest : KoinComponent {
    private val server = MockWebServer().apply { start() }
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cookies = SharedPrefsCookieStore(context)
    private val client = HttpClientBuilder()
        .withUserAgentInterceptor(UserAgentInterceptor(BeaconSDKInformation()))
        .withDeviceIdInterceptor(DeviceIdInterceptor(get<BeaconDatastore>()))
        .withCookieInterceptor(CookieInterceptor(cookies))
        .withSdkIdentifierInterceptor(SdkInfoInterceptor(BeaconSDKInformation()))
        .setDebugLogging(true)
        .build()

    @After
    fun stopServer() = server.shutdown()

    /**
     * Every call goes to the same /docs path. The caller must close the response.
     */
    private fun call() = client.newCall(Request.Builder().url(server.url("/docs")).build()).execute()

    @Test
    fun theClientSendsTheSdkHeadersWithItsTimeoutsAndLogging() {
        server.enqueue(MockResponse())
        call().close()
        val request = server.takeRequest()
        // The user agent starts with the SDK name and version, followed by the Android details.
        assertTrue(request.getHeader("User-Agent")!!.startsWith("Beacon-Android/4.0.2 (Android "))
        assertEquals(get<BeaconDatastore>().installId, request.getHeader("Beacon-Device-ID"))
        assertEquals("Beacon-Android", request.getHeader("Melvinia-Origin"))
        assertEquals("4.0.2", request.getHeader("Melvinia-Release"))
        assertNull("no docs session yet", request.getHeader("Cookie"))
        // The read timeout is 240 seconds, logging is on and redirects are not followed.
        assertEquals(240_000, client.readTimeoutMillis)
        assertTrue(client.interceptors.any { it is HttpLoggingInterceptor })
        assertFalse(client.followRedirects)
    }

    @Test
    fun docsCookiesFromAResponseAreStoredAndSent() {
        server.enqueue(
            MockResponse()
                .addHeader("Set-Cookie", "beacon_docs_session_id=s1; Path=/")
                .addHeader("Set-Cookie", "beacon_docs_visit=v1")
                .addHeader("Set-Cookie", "other=x")
        )
        server.enqueue(MockResponse())
        // Cookies are synced from the first response while it is open, and use closes it
        // afterwards.
        call().use { CookieSyncInterceptor(cookies).syncCookies(it) }
        // A fresh store over the same preferences sees the session, so the cookies were persisted
        // and not just held in memory.
        assertTrue(SharedPrefsCookieStore(context).hasSession())
        call().close()
        // This skips the first recorded request. The next one taken is the request sent after
        // syncing.
        server.takeRequest()
        // Only the two docs cookies are sent, joined by a semicolon without spaces. The unrelated
        // cookie is left out.
        assertEquals("beacon_docs_session_id=s1;beacon_docs_visit=v1", server.takeRequest().getHeader("Cookie"))
    }
}
