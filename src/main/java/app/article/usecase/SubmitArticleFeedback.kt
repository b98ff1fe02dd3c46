/*
 * Sends a positive or negative rating for an article to the repository and returns a sealed
 * result. The rating subtype selects the API rating value, and any exception is mapped rather than
 * thrown.
 */
package app.article.usecase

import app.conversation.ConversationRepository
import com.melvinia.beacon.internal.domain.model.ArticleFeedbackBodyApi
import com.melvinia.beacon.internal.presentation.extensions.is409
import retrofit2.HttpException

class SubmitArticleFeedback(private val repository: ConversationRepository) {

  sealed class FeedbackRating {
    abstract val articleId: String

    data class Positive(override val articleId: String) : FeedbackRating()
    data class Negative(override val articleId: String) : FeedbackRating()
  }

  sealed class FeedbackResult {
    object Success : FeedbackResult()
    object AlreadySubmitted : FeedbackResult()
    object Error : FeedbackResult()
  }

  /**
   * HTTP 409 maps to AlreadySubmitted; every other exception maps to Error.
   */
  private fun Exception.toResult() =
    if (this is HttpException && is409()) FeedbackResult.AlreadySubmitted else FeedbackResult.Error

  suspend fun submit(rating: FeedbackRating): FeedbackResult {
    return try {
      val articleId = rating.articleId
      // The when covers every FeedbackRating subtype, so a new subtype needs a branch here.
      val feedbackRating = when (rating) {
        is FeedbackRating.Positive -> ArticleFeedbackBodyApi.ArticleFeedbackRatingApi.POSITIVE
        is FeedbackRating.Negative -> ArticleFeedbackBodyApi.ArticleFeedbackRatingApi.NEGATIVE
      }

      val body = ArticleFeedbackBodyApi(feedbackRating)

      repository.submitFeedback(articleId, body)
      FeedbackResult.Success
    } catch (e: Exception) {
      e.toResult()
    }
  }
}
