/*
 * Maps a clicked URL to a LinkTarget: an article id when the URL matches a linked article,
 * otherwise a rewritten external URL, or Unresolved when rewriting returns null.
 */
package app.article.links

import app.articles.ArticleUrlResolver

class ArticleLinkResolver(
    private val embeddedUrlParser: ArticleUrlResolver,
) {
    fun resolve(url: String, linkedArticleUrls: Map<String, String>): LinkTarget {
        // The article lookup wins; the external rewrite runs only when that lookup returns null.
        return embeddedUrlParser.resolveLinkedArticleUrl(url, linkedArticleUrls)?.let(LinkTarget::LoadArticle)
            ?: resolveExternalLink(url)
    }

    private fun resolveExternalLink(url: String): LinkTarget {
        // A null rewrite ends here as Unresolved.
        val externalUrl = embeddedUrlParser.rewriteUrl(url) ?: return LinkTarget.Unresolved
        return LinkTarget.LoadExternalLink(externalUrl)
    }

    sealed class LinkTarget {
        data class LoadArticle(val articleId: String) : LinkTarget()
        data class LoadExternalLink(val url: String) : LinkTarget()
        object Unresolved : LinkTarget()
    }
}
