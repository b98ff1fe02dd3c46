/*
 * Keeps ArticleItem values in memory, keyed by id, with a read count for each id. The first put
 * for an id sets its count to 1, and increments only touch ids that are already stored. A
 * decrement from 1 removes both the item and its count together.
 */
package beacon.article.adapter

import com.melvinia.beacon.internal.presentation.ui.article.ArticleItem

internal class ArticleStateStore {

    private val readCounts = mutableMapOf<String, Int>()
    private val articleStates = mutableMapOf<String, ArticleItem>()

    fun getArticle(articleId: String) = articleStates[articleId]

    fun putArticle(articleState: ArticleItem) {
        // put returns the previous value, so null means the id is new. Replacing an existing item
        // keeps its current count.
        if (articleStates.put(articleState.id, articleState) == null) {
            readCounts[articleState.id] = 1
        }
    }

    fun getDetailState(articleId: String): ArticleItem.Detail? =
        getArticle(articleId) as? ArticleItem.Detail

    /**
     * Returns false for ids the store does not hold.
     */
    fun isSingleView(articleId: String) = readCounts[articleId]?.let { it == 1 } ?: false

    /**
     * Returns the store so calls can be chained. Ids that are not stored are ignored, so no count
     * is ever created here.
     */
    fun incrementCount(articleId: String) = apply {
        readCounts[articleId]?.let {
            readCounts[articleId] = it + 1
        }
    }

    fun decrementCount(articleId: String) {
        readCounts[articleId]?.let {
            // Example: a count of 2 becomes 1 on the first decrement, and the second decrement
            // removes the entry entirely.
            if (it == 1) {
                articleStates.remove(articleId)
                readCounts.remove(articleId)
            } else {
                readCounts[articleId] = it - 1
            }
        }
    }
}
