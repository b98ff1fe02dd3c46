/*
 * Builds the list of articles to suggest: entries configured in the datastore win after validation
 * and a cap of five, and the repository's own suggestions are loaded only when none survive.
 * Configured entries with an id are fetched through the repository before conversion, while
 * entries with a URL are converted directly.
 */
package app.article.usecase

import app.conversation.ConversationRepository
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.ArticleApi
import com.melvinia.beacon.internal.core.model.BeaconArticlesSuggestionConverter
import com.melvinia.beacon.model.SuggestedArticle
import timber.log.Timber

internal class GetArticleSuggestions(
  private val datastore: BeaconDatastore,
  private val repository: ConversationRepository,
  private val suggestionConverter: BeaconArticlesSuggestionConverter
) {

  private suspend fun mapSuggestions(suggestionArticles: List<SuggestedArticle>): List<ArticleApi> {
    // Any other SuggestedArticle kind maps to null and is dropped; a failed detail fetch is not
    // caught here and propagates out of getSuggestions.
    return suggestionArticles.mapNotNull {
      when (it) {
        is SuggestedArticle.SuggestedArticleWithId -> {
          val article = repository.getArticleDetails(it.id)
          suggestionConverter.map(article)
        }
        is SuggestedArticle.SuggestedArticleWithUrl -> {
          suggestionConverter.map(it)
        }
        else -> null
      }
    }
  }

  private fun filterValid(contact: List<SuggestedArticle>): List<SuggestedArticle> {
    val filteredList = contact.filter { it.isValid() }
    // Invalid entries are removed before counting, so eight valid entries keep the first five in
    // their original order.
    return if (filteredList.size > 5) {
      Timber.w("You cannot suggest more than 5 articles. Leaving the first 5 on the list.")
      filteredList.subList(0, 5)
    } else {
      filteredList
    }
  }

  suspend fun getSuggestions(): List<ArticleApi> {
    val suggestionArticles = filterValid(datastore.suggestionArticles)

    if (suggestionArticles.isEmpty()) {
      return repository.loadSuggestions()
    }

    return mapSuggestions(suggestionArticles)
  }
}
