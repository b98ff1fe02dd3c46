package com.melvinia.beacon.internal.core.model

/**
 * An article as the home screen lists it: a docs article, or a link to any page.
 */
sealed class ArticleApi {
    data class ArticleDocPreview(
        val id: String,
        val name: String,
        val preview: String? = null,
        val url: String
    ) : ArticleApi()

    data class ArticleLink(val text: String, val url: String) : ArticleApi()
}

data class ArticleDetailsApi(
    val id: String,
    val name: String,
    val text: String,
    val url: String,
    val related: List<RelatedArticleApi> = emptyList()
)

data class RelatedArticleApi(val id: String, val name: String, val url: String)

/** The paging of a list the API gives page by page. */
data class PagingApi(val page: Int, val pages: Int, val pageSize: Int = 0, val count: Int = 0) {
    /**
     * Page 2 of 3 has more and page 3 of 3 does not; with 0 pages there is never more.
     */
    val hasMore: Boolean get() = page < pages
}

data class ArticleSearchResponseApi(val items: List<ArticleApi.ArticleDocPreview>, val paging: PagingApi)

data class ArticleSuggestionsResponseApi(val items: List<ArticleSuggestionApi>)

/** A suggestion of type "article" (id, name, url) or "link" (url, text). */
data class ArticleSuggestionApi(val type: String, val suggestion: Suggestion) {
    /**
     * Only url is required; which of the other fields are set depends on the type.
     */
    data class Suggestion(val id: String? = null, val name: String? = null, val text: String? = null, val url: String)
}

/**
 * Turns each kind of suggestion into the article the home screen lists.
 */
class BeaconArticlesSuggestionConverter {
    fun map(suggestion: ArticleSuggestionApi): ArticleApi = with(suggestion.suggestion) {
        // An "article" suggestion without an id falls back to a link. A link's label is its text,
        // else its name, else empty.
        if (suggestion.type == "article" && id != null) ArticleApi.ArticleDocPreview(id, name.orEmpty(), url = url)
        else ArticleApi.ArticleLink(text ?: name.orEmpty(), url)
    }

    /**
     * Only the preview fields are kept: the text, the related articles and any preview text are
     * dropped.
     */
    fun map(details: ArticleDetailsApi): ArticleApi = ArticleApi.ArticleDocPreview(details.id, details.name, url = details.url)

    fun map(suggestion: com.melvinia.beacon.model.SuggestedArticle.SuggestedArticleWithUrl): ArticleApi =
        ArticleApi.ArticleLink(suggestion.title, suggestion.url)
}

data class CustomFieldValue(val value: String)
