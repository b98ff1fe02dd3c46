package app.conversation.ui

import app.beacon.state.ConversationUi
import app.state.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ThreadListItem

/** A conversation as loaded, its failure, or a further page of its threads. */
sealed class ConversationState : ViewState {
    data class ConversationLoaded(val conversation: ConversationUi) : ConversationState()
    data class ConversationFailed(val throwable: Throwable) : ConversationState()
    /**
     * hasMore tells whether another page of threads remains after this one.
     */
    data class ThreadsLoaded(val threads: List<ThreadListItem>, val hasMore: Boolean) : ConversationState()
}
