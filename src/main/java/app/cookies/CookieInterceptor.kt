package app.cookies

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that takes care of intercepting requests and adding the OkHttp 'Cookie'
 * header - if the cookie store has cookies.
 */
class CookieInterceptor(
    private val cookieDatastore: CookieStore
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val interceptedRequest = when {
            // Sets the Cookie header only when the store has cookies, replacing any Cookie header
            // already on the request; otherwise the request is sent unchanged.
            cookieDatastore.hasSession() -> originalRequest
                .newBuilder()
                .header("Cookie", cookieDatastore.buildCookieHeader())
                .build()
            else -> originalRequest
        }
        return chain.proceed(interceptedRequest)
    }
}
