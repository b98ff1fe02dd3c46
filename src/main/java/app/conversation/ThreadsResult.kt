/*
 * Models a thread fetch as either the fetched page or the error that stopped it.
 */
package app.conversation

import com.melvinia.beacon.internal.domain.model.ConversationThreadsApi

/** Result of fetching conversation threads. */
internal sealed class ThreadsResult {
    /**
     * FetchThreadsUseCase fills hasMore from threads.paging.hasMore, so it repeats that flag.
     */
    data class Success(val threads: ConversationThreadsApi, val hasMore: Boolean) : ThreadsResult()
    data class Error(val throwable: Throwable) : ThreadsResult()
}
