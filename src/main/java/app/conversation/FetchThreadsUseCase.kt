package app.conversation

/**
 * Fetches a page of conversation threads for a given conversation.
 *
 * Wraps [ConversationRepository.getThreads] in a try/catch and maps
 * the result to [ThreadsResult].
 */
internal class FetchThreadsUseCase(
    private val repository: ConversationRepository
) {
    suspend fun fetchThreads(conversationId: String, page: Int): ThreadsResult {
        return try {
            // Any exception from the fetch is returned as Error, never thrown.
            val threads = repository.getThreads(conversationId, page)
            ThreadsResult.Success(
                threads = threads,
                hasMore = threads.paging.hasMore
            )
        } catch (e: Exception) {
            ThreadsResult.Error(e)
        }
    }
}
