package app.email

import app.state.ViewState
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi

/**
 * What the previous conversations screen shows: the email gate (NotAuthorized, and Blank or
 * Invalid for a refused email), no conversations, the first page, or a further page.
 */
sealed class EmailSubmitResult : ViewState {
    object Empty : EmailSubmitResult()
    object NotAuthorized : EmailSubmitResult()
    object Blank : EmailSubmitResult()
    object Invalid : EmailSubmitResult()
    /**
     * Loaded is the first page and Page a further one. In both, hasMorePages says whether another
     * page exists.
     */
    data class Loaded(val conversations: List<ConversationPreviewApi>, val hasMorePages: Boolean) : EmailSubmitResult()
    data class Page(val conversations: List<ConversationPreviewApi>, val hasMorePages: Boolean) : EmailSubmitResult()
}
