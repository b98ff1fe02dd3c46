package com.melvinia.beacon.internal.core.model.adapter

import com.melvinia.beacon.model.SuggestedArticle
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * The Moshi adapters that the core models need beside the reflective ones.
 */
object BeaconCoreMoshiAdapters {
    /**
     * Each call builds a new adapter list.
     */
    fun get(): List<Any> = listOf(SuggestedArticleAdapter())
}

/**
 * A suggested article is stored as {"id": ...} or {"title": ..., "url": ...}.
 */
internal class SuggestedArticleAdapter {
    /**
     * Every field is optional so that either stored shape reads.
     */
    data class SuggestedArticleJson(val id: String? = null, val title: String? = null, val url: String? = null)

    @ToJson
    fun toJson(article: SuggestedArticle): SuggestedArticleJson = when (article) {
        is SuggestedArticle.SuggestedArticleWithId -> SuggestedArticleJson(id = article.id)
        is SuggestedArticle.SuggestedArticleWithUrl -> SuggestedArticleJson(title = article.title, url = article.url)
    }

    @FromJson
    fun fromJson(json: SuggestedArticleJson): SuggestedArticle =
        if (json.id != null) SuggestedArticle.SuggestedArticleWithId(json.id)
        else SuggestedArticle.SuggestedArticleWithUrl(json.title.orEmpty(), json.url.orEmpty())
}
