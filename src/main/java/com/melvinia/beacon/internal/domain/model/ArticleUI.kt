package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.ArticleApi

/** An article row: a docs article with its preview, or a link to any page. */
sealed class ArticleUI {
    companion object {
        /**
         * A missing preview becomes empty, so rows always get a string.
         */
        fun fromArticleSearch(article: ArticleApi.ArticleDocPreview): ArticleDocUI =
            ArticleDocUI(article.id, article.name, article.preview.orEmpty())

        /**
         * Covers both kinds of ArticleApi: a docs article keeps its preview, and a link keeps its
         * address.
         */
        fun fromApi(article: ArticleApi): ArticleUI = when (article) {
            is ArticleApi.ArticleDocPreview -> fromArticleSearch(article)
            is ArticleApi.ArticleLink -> ArticleLinkUI(article.text, article.url)
        }
    }
}

data class ArticleDocUI(val id: String, val title: String, val preview: String) : ArticleUI()

data class ArticleLinkUI(val title: String, val url: String) : ArticleUI()
