package app.conversation

import app.draft.DraftStore
import com.melvinia.beacon.internal.domain.model.ConversationApi

/**
 * Loads a conversation by ID and checks for an existing draft.
 */
internal class LoadConversationUseCase(
    private val repository: ConversationRepository,
    private val draftsProvider: DraftStore
) {
    /**
     * Fetches the conversation by [conversationId] and checks draft existence.
     *
     * @return [ConversationResult.Success] with the model and draft flag, or
     *   [ConversationResult.Failure] on error.
     */
    suspend fun loadConversation(conversationId: String): ConversationResult {
        return try {
            // A missing or failed conversation yields Failure, not Success with a null model.
            val conversationCard: ConversationApi = repository.loadConversation(conversationId)
            // The draft check runs only after the conversation loads, and a failure in either
            // becomes Failure.
            val hasDraft = draftsProvider.hasDraft(conversationId)
            ConversationResult.Success(conversationCard, hasDraft)
        } catch (e: Exception) {
            ConversationResult.Failure(e)
        }
    }
}
