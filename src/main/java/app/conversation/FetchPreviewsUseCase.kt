package app.conversation

import java.io.IOException

/**
 * Fetches conversation previews for the home screen, applying
 * business rules about which conversations are shown and paging state.
 */
internal class FetchPreviewsUseCase(
    private val repository: ConversationRepository
) {
    /**
     * Fetches a page of conversation previews for the customer.
     *
     * Filters out conversations with zero threads
     * and returns the result along with paging metadata.
     *
     * @param page               The page index to fetch; page 1 is the first page.
     */
    @Throws(IOException::class)
    suspend fun fetchPreviews(page: Int): ConversationsResult {
        // Not wrapped in try/catch, so failures propagate to the caller.
        val previews = repository.getPreviews(page)
        // Filter out conversations with no threads
        val filteredItems = previews.items.filter { it.threadCount > 0 }

        return ConversationsResult(
            conversations = filteredItems,
            hasMorePages = previews.paging.hasMore,
            initLoad = page == 1
        )
    }

    companion object
}
