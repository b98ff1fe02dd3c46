/*
 * Lists the search states as a sealed hierarchy, where cases without data are singleton objects.
 */
package app.beacon.state

import com.melvinia.beacon.internal.domain.model.ArticleUI

sealed class SearchState {
    object Idle : SearchState()
    object Empty : SearchState()
    object Closed : SearchState()
    object Dismissed : SearchState()
    /**
     * Initial and More have the same shape, and each carries a hasMore flag with its items.
     */
    data class Initial(val items: List<ArticleUI>, val hasMore: Boolean) : SearchState()
    data class More(val items: List<ArticleUI>, val hasMore: Boolean) : SearchState()
    data class Loading(val searchTerm: String) : SearchState()
    data class Error(val searchTerm: String) : SearchState()
    object Hidden: SearchState()
}
