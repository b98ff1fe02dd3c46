package com.melvinia.beacon.model

/**
 * An article the app suggests on the home screen: a docs article by its id, or any link.
 */
sealed class SuggestedArticle {
    /**
     * Valid only with a non-blank id.
     */
    data class SuggestedArticleWithId(val id: String) : SuggestedArticle()

    /**
     * Valid only when both title and link are non-blank.
     */
    data class SuggestedArticleWithUrl(val title: String, val url: String) : SuggestedArticle()

    /** A suggestion with nothing to show or open is left out. */
    fun isValid(): Boolean = when (this) {
        is SuggestedArticleWithId -> id.isNotBlank()
        is SuggestedArticleWithUrl -> title.isNotBlank() && url.isNotBlank()
    }
}
