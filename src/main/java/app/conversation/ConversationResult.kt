/*
 * Holds either a conversation with a flag saying whether it has a draft, or the throwable that
 * prevented getting one.
 */
package app.conversation

import com.melvinia.beacon.internal.domain.model.ConversationApi

sealed class ConversationResult {
    data class Success(
        val conversation: ConversationApi,
        val hasDraft: Boolean
    ) : ConversationResult()

    data class Failure(
        val throwable: Throwable
    ) : ConversationResult()
}
