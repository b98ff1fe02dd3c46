/*
 * Bundles a list of conversation previews with a more-pages flag and an initial-load flag.
 */
package app.conversation

import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi

data class ConversationsResult(
    val conversations: List<ConversationPreviewApi>,
    val hasMorePages: Boolean,
    val initLoad: Boolean
)
