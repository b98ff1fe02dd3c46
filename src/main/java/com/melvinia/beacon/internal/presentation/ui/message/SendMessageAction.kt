package com.melvinia.beacon.internal.presentation.ui.message

import app.conversation.model.NewConversationRequest
import app.state.ViewAction

/** What the contact form asks its reducer to do. */
sealed class SendMessageAction : ViewAction {
    object LoadForm : SendMessageAction()
    /**
     * Keeps what was typed when the form is left without sending.
     */
    data class SaveDraft(val request: NewConversationRequest) : SendMessageAction()

    /** Send the form with this request. */
    class Send(val request: NewConversationRequest) : SendMessageAction()
}
