/*
 * Reads each Set-Cookie header from a response and copies the session-id and visit cookie values
 * into the cookie store, ignoring every other cookie name.
 */
package app.cookies

import okhttp3.Response

internal class CookieSyncInterceptor(private val cookieDatastore: CookieStore) {

    fun syncCookies(response: Response) {
        response.headers("Set-Cookie").forEach { header ->
            val cookie = header.split(";")[0].split("=")
            val name = cookie[0]
            val value = cookie[1]

            if (name == DOCS_SESSION_ID) {
                cookieDatastore.setSessionId(value)
            }

            if (name == DOCS_VISIT) {
                cookieDatastore.setVisit(value)
            }
        }
    }

    companion object Defaults {
        private val DOCS_VISIT = "beacon_docs_visit"
        private val DOCS_SESSION_ID = "beacon_docs_session_id"
    }
}
