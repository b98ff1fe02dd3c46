package app.cookies

/**
 * Keeps the help docs' session cookies.
 */
interface CookieStore {
    fun setVisit(value: String)

    fun setSessionId(value: String)

    /**
     * In SharedPrefsCookieStore, this is true when either cookie is stored.
     */
    fun hasSession(): Boolean

    fun buildCookieHeader(): String
}
