/*
 * Lists what the conversation screen asks its reducer to do. It can load a conversation or a
 * further page of its threads, mark a thread read and hide the preview. It can also download a
 * thread's attachment and handle an embedded link with its parameters.
 */
package app.conversation.ui

import app.state.ViewAction
import com.melvinia.beacon.internal.domain.model.BeaconAttachment

/** What the conversation screen asks its reducer for. */
sealed class ConversationAction : ViewAction {
    data class LoadConversation(val conversationId: String) : ConversationAction()
    data class LoadMoreThreads(val conversationId: String, val page: Int) : ConversationAction()
    data class MarkThreadAsRead(val threadId: String) : ConversationAction()
    object HidePreview : ConversationAction()
    data class DownloadAttachment(val threadId: String, val attachment: BeaconAttachment) : ConversationAction()
    data class HandleEmbeddedLink(val url: String, val params: Map<String, String>) : ConversationAction()
}
