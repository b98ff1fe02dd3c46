/*
 * Runs a paged article search and turns each page into a SearchState. Page 1 is treated as a new
 * search: it records a search timeline event and chooses between Dismissed and Initial, while
 * later pages yield More.
 */
package app.article.usecase

import app.beacon.state.SearchState
import app.conversation.ConversationRepository
import app.timeline.TimelineEventHistory
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.ArticleDocUI
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.domain.model.TimelineEvent

internal class SearchArticles(
  private val repository: ConversationRepository,
  private val tracker: TimelineEventHistory
) {

  private fun List<ArticleApi.ArticleDocPreview>.toUi(): List<ArticleDocUI> = map {
    ArticleUI.fromArticleSearch(it)
  }

  suspend fun search(
    query: String,
    page: Int = 1
  ): SearchState {
    // The event is recorded before the request, so a first-page search is tracked even if the
    // repository call throws.
    if (page.isFirstPage()) {
      onEventReceived(TimelineEvent.Search(query = query))
    }

    val currentPage = repository.searchArticles(query, page)
    // An empty first page gives Dismissed; an empty later page still gives More with no items.
    return if (page.isFirstPage() && currentPage.items.isEmpty()) {
      SearchState.Dismissed
    } else if (page.isFirstPage()) {
      SearchState.Initial(
          items = currentPage.items.toUi(),
          hasMore = currentPage.paging.hasMore
      )
    } else {
      SearchState.More(
          items = currentPage.items.toUi(),
          hasMore = currentPage.paging.hasMore
      )
    }
  }

  private fun onEventReceived(it: TimelineEvent) {
    tracker.record(it)
  }
}

/**
 * Only 1 counts as first, so a page of 0 or below falls through to More.
 */
private fun Int.isFirstPage() = this == 1
