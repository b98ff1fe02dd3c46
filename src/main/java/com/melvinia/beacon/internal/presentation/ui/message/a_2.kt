package com.melvinia.beacon.internal.presentation.ui.message

import app.conversation.model.NewConversationRequest
import app.state.ViewAction

/** What the contact form asks its reducer to do. */
sealed class a_2 : ViewAction {
    object LoadForm : a_2()
    data class SaveDraft(val request: NewConversationRequest) : a_2()

    /** Send the form; a() is the request, the same one each time. */
    class j_2(private val request: NewConversationRequest) : a_2() {
        fun a() = request
    }
}
