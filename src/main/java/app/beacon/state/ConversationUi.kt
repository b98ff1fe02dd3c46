/*
 * Bundles a conversation's subject, thread info, thread list items, draft and more-threads flags,
 * and a string map of linked article ids.
 */
package app.beacon.state

import com.melvinia.beacon.internal.domain.model.ThreadInfo
import com.melvinia.beacon.internal.presentation.ui.conversation.ThreadListItem

data class ConversationUi(
    val subject: String,
    val threadInfo: ThreadInfo,
    val threads: List<ThreadListItem>,
    val hasDraft:  Boolean,
    val hasMoreThreads: Boolean,
    val linkedArticleIds: Map<String, String>
)
