/*
 * Persists the visit and session-id cookie values in a private SharedPreferences file and rebuilds
 * a cookie header from them. The setters write asynchronously with apply, and the getters read
 * back through getStringOrEmpty, so hasSession and buildCookieHeader see whatever was last stored.
 */
package app.cookies

import android.content.Context
import android.content.SharedPreferences
import app.utils.getStringOrEmpty

internal class SharedPrefsCookieStore(context: Context) : CookieStore {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

    override fun setVisit(value: String) {
        prefs.edit()
            .putString(PREF_DOCS_VISIT, value)
            .apply()
    }

    fun getVisit() = prefs.getStringOrEmpty(PREF_DOCS_VISIT)

    override fun setSessionId(value: String) {
        prefs.edit()
            .putString(PREF_DOCS_SESSION_ID, value)
            .apply()
    }

    fun getSessionId() = prefs.getStringOrEmpty(PREF_DOCS_SESSION_ID)

    /**
     * True when at least one of the two stored values is non-empty.
     */
    override fun hasSession(): Boolean {
        return getVisit().isNotEmpty() || getSessionId().isNotEmpty()
    }

    override fun buildCookieHeader(): String {
        // Both pairs are always written, so an empty visit value with session "s1" gives
        // "beacon_docs_session_id=s1;beacon_docs_visit=".
        return "$DOCS_SESSION_ID=${getSessionId()};$DOCS_VISIT=${getVisit()}"
    }

    companion object Defaults {
        private val PREFS_FILE_NAME = "com.melvinia.beacon.cookie_prefs"
        private val PREF_DOCS_VISIT = "com.melvinia.beacon.DOCS_VISIT"
        private val PREF_DOCS_SESSION_ID = "com.melvinia.beacon.DOCS_SESSION_ID"
        private val DOCS_VISIT = "beacon_docs_visit"
        private val DOCS_SESSION_ID = "beacon_docs_session_id"
    }
}
