/*
 * Turns one page of conversation previews into an EmailSubmitResult, with the datastore's user
 * email deciding whether a fetch happens at all. Without an email, nothing is fetched and the
 * result is NotAuthorized. Otherwise, the fetch result's initLoad flag picks between a first-load
 * state (Empty or Loaded) and a plain Page for later pages.
 */
package app.contact

import app.conversation.FetchPreviewsUseCase
import app.email.EmailSubmitResult
import app.email.EmailSubmitResult.Empty
import app.email.EmailSubmitResult.Loaded
import app.email.EmailSubmitResult.NotAuthorized
import app.email.EmailSubmitResult.Page
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import java.io.IOException

/**
 * Owns loading the conversation list.
 */
internal class ConversationListLoader(
    private val dataStore: BeaconDatastore,
    private val getConversationsUseCase: FetchPreviewsUseCase
) {

    /**
     * Pages start at 1 by default, and nothing here catches the declared IOException, so callers
     * must handle it.
     */
    @Throws(IOException::class)
    suspend fun loadConversations(page: Int = 1): EmailSubmitResult =
        if (dataStore.userHasEmail()) {
            with(getConversationsUseCase.fetchPreviews(page)) {
                if (initLoad) {
                    conversations.toConversationListState(hasMorePages)
                } else {
                    Page(conversations, hasMorePages)
                }
            }
        } else {
            NotAuthorized
        }

    /**
     * An empty list becomes Empty even when hasMorePages is true.
     */
    private fun List<ConversationPreviewApi>.toConversationListState(hasMorePages: Boolean): EmailSubmitResult =
        if (this.isEmpty()) Empty else Loaded(this, hasMorePages)
}
