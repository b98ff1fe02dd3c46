package app.conversation

/**
 * Clears a draft on the server for a conversation.
 */
internal class ClearDraftUseCase(
    private val repository: ConversationRepository
) {
    /**
     * Sends a request to the server to clear the draft associated
     * with [conversationId] and [draftKey].
     */
    suspend fun clearDraft(conversationId: String, draftKey: String): UnitResult {
        return try {
            // Exceptions from the server call become Error, never thrown.
            repository.clearDraft(conversationId, draftKey)
            UnitResult.Success
        } catch (e: Exception) {
            UnitResult.Error(e)
        }
    }
}
