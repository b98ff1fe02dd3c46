/*
 * Lists the one-time signals the reducer posts to the view, apart from state changes.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import chat.rating.view.ChatRatingOutput

internal sealed class ChatRatingEvent {
    data class Close(val output: ChatRatingOutput) : ChatRatingEvent()

    object Restore : ChatRatingEvent()
    object Dismiss : ChatRatingEvent()

    override fun toString() = this::class.java.simpleName
}
