/*
 * Lists the inputs that ChatRatingReducer handles: opening the rating for an agent, choosing a
 * rating, opening and closing the feedback panel, typing, sending, skipping and closing.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import chat.event.ChatAuthor

internal sealed class ChatRatingAction {
    data class Rating(val assignedAgent: ChatAuthor) : ChatRatingAction()
    object PositiveSelected : ChatRatingAction()
    object NeutralSelected : ChatRatingAction()
    object NegativeSelected : ChatRatingAction()
    object FeedbackExpanded : ChatRatingAction()
    object FeedbackCollapsed : ChatRatingAction()

    object SkipRating : ChatRatingAction()
    data class SendRating(val feedback: String?) : ChatRatingAction()

    object Close : ChatRatingAction()
    object SendFeedback : ChatRatingAction()
    object SkipFeedback : ChatRatingAction()
    data class FeedbackTextChanged(val feedback: String?) : ChatRatingAction()
    /**
     * Returns only the class name, so the feedback text and agent data never appear when an action
     * is logged.
     */
    override fun toString() = this::class.java.simpleName
}
