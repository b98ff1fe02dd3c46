/*
 * Fetches one article's details, records an article-viewed timeline event and returns a sealed
 * result instead of throwing. Every failure is caught in fetch and mapped by the Exception
 * extension, so callers only branch on Success, NotFound or Error.
 */
package app.article.usecase

import app.conversation.ConversationRepository
import app.timeline.TimelineEventHistory
import com.melvinia.beacon.internal.core.model.ArticleDetailsApi
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.presentation.extensions.is404
import retrofit2.HttpException

internal class GetArticleDetails(
  private val repository: ConversationRepository,
  private val tracker: TimelineEventHistory
) {

  sealed class ArticleDetailsResult {
    data class Success(val articleDetailsApi: ArticleDetailsApi) : ArticleDetailsResult()
    object NotFound : ArticleDetailsResult()
    object Error : ArticleDetailsResult()
  }

  /**
   * An HTTP 404 becomes NotFound; any other exception, including non-HTTP ones, becomes Error.
   */
  private fun Exception.toResult() =
    if (this is HttpException && is404()) ArticleDetailsResult.NotFound else ArticleDetailsResult.Error

  suspend fun fetch(articleId: String): ArticleDetailsResult {
    return try {
      val details = repository.getArticleDetails(articleId)
      // The event is recorded only after the fetch succeeds; if recording throws, the catch still
      // turns it into Error.
      onEventReceived(
          TimelineEvent.ArticleViewed(
              title = details.name,
              url = details.url
          )
      )
      ArticleDetailsResult.Success(details)
    } catch (e: Exception) {
      e.toResult()
    }
  }

  private fun onEventReceived(it: TimelineEvent.ArticleViewed) {
    tracker.record(it)
  }
}
