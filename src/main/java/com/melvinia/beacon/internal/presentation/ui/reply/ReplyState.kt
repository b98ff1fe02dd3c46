package com.melvinia.beacon.internal.presentation.ui.reply

import app.state.ViewState

/** How sending a reply ended. */
sealed class ReplyState : ViewState {
    /**
     * The screen then hides the form and stops saving drafts.
     */
    object Sent : ReplyState()
    data class Error(val throwable: Throwable) : ReplyState()
}
