/*
 * Turns rating actions into view states and one-time events for the chat rating flow. reduce
 * dispatches on each action. Most actions copy the previous state with a new status or rating and
 * post it. SendRating calls RateChatUseCase asynchronously and marks the rating as sent, while
 * Close, SendFeedback and SkipFeedback end in a Close or Dismiss event. A rating has to be chosen
 * before SendRating arrives. onRestoreViewState replays a saved state and also signals Restore
 * when the flow was still in progress.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.rating

import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviReducer
import app.chat.sync.RateChatUseCase
import timber.log.Timber
import chat.rating.view.ChatRatingOutput

internal class ChatRatingReducer(
    coroutineConfig: MviCoroutineConfig,
    private val rateChatUseCase: RateChatUseCase
) : MviReducer<ChatRatingAction, ChatRatingViewState, ChatRatingEvent>(coroutineConfig) {
    override val reducerName = "ChatRatingReducer"
    override val initialState = ChatRatingViewState()

    override fun reduce(
        action: ChatRatingAction,
        previousState: ChatRatingViewState
    ) {
        when (action) {
            is ChatRatingAction.Rating -> postState(
                previousState.copy(
                    status = ChatRatingStatus.RATING,
                    assignedAgent = action.assignedAgent
                )
            )
            is ChatRatingAction.PositiveSelected -> postState(
                previousState.copy(
                    status = ChatRatingStatus.ADDING_FEEDBACK_COLLAPSED,
                    rating = ChatRatingViewState.RatingType.POSITIVE
                )
            )
            is ChatRatingAction.NeutralSelected -> postState(
                previousState.copy(
                    status = ChatRatingStatus.ADDING_FEEDBACK_COLLAPSED,
                    rating = ChatRatingViewState.RatingType.NEUTRAL
                )
            )
            is ChatRatingAction.NegativeSelected -> postState(
                previousState.copy(
                    status = ChatRatingStatus.ADDING_FEEDBACK_COLLAPSED,
                    rating = ChatRatingViewState.RatingType.NEGATIVE
                )
            )
            is ChatRatingAction.FeedbackCollapsed -> postState(
                previousState.copy(
                    status = ChatRatingStatus.ADDING_FEEDBACK_COLLAPSED
                )
            )
            is ChatRatingAction.FeedbackExpanded -> postState(
                previousState.copy(
                    status = ChatRatingStatus.ADDING_FEEDBACK_EXPANDED
                )
            )
            is ChatRatingAction.SkipRating -> postState(
                previousState.copy(
                    status = ChatRatingStatus.RATING_SKIPPED
                )
            )
            is ChatRatingAction.SendRating -> sendFeedback(previousState, action.feedback)
            is ChatRatingAction.Close -> postClose(previousState)
            is ChatRatingAction.SendFeedback -> handleSubmit(previousState)
            is ChatRatingAction.SkipFeedback -> skipRating(previousState)
            is ChatRatingAction.FeedbackTextChanged -> updateFeedback(
                previousState,
                action.feedback
            )
        }
    }

    override fun onRestoreViewState(viewState: ChatRatingViewState) {
        Timber.tag("RatingMotion").d("render: ${viewState.status} | restoringState: true")

        // Restore is posted only for the three in-progress statuses, ahead of the state itself;
        // any other status only reposts the state.
        when (viewState.status) {
            ChatRatingStatus.RATING,
            ChatRatingStatus.ADDING_FEEDBACK_COLLAPSED,
            ChatRatingStatus.ADDING_FEEDBACK_EXPANDED -> {
                postEvent(ChatRatingEvent.Restore)
            }
            else -> {}
        }

        postState(viewState)
    }

    /**
     * Forcing RATING_SKIPPED makes postClose emit Skipped, even if a rating had already been
     * chosen.
     */
    private fun skipRating(viewState: ChatRatingViewState) {
        postClose(viewState.copy(status = ChatRatingStatus.RATING_SKIPPED))
    }

    /**
     * Counts against the trimmed text, and a null feedback counts as empty. For example, 485
     * characters leave 15 remaining, which is within the 20-character warning and still
     * submittable. 501 characters leave -1 remaining, which turns the warning on and disables
     * submit.
     */
    private fun updateFeedback(
        viewState: ChatRatingViewState,
        feedback: String?
    ) {
        val trimmedFeedback = feedback?.trim()

        val maxWarningThreshold = 20
        val remainingCharCount =
            MAX_CHARS_FOR_FEEDBACK - (trimmedFeedback ?: "").length
        val hasReachedWarningThreshold = remainingCharCount <= maxWarningThreshold
        // Exactly 500 characters, with 0 remaining, still allows submit.
        val isSubmitEnabled = remainingCharCount >= 0

        // Post only when the warning, the submit state or the shown remaining count changes
        if (viewState.hasReachedFeedbackMaxCountWarningThreshold != hasReachedWarningThreshold ||
            viewState.submitButtonEnabled != isSubmitEnabled ||
            (hasReachedWarningThreshold && viewState.remainingFeedbackChars != remainingCharCount)
        ) {
            postState(
                viewState.copy(
                    submitButtonEnabled = isSubmitEnabled,
                    remainingFeedbackChars = remainingCharCount,
                    hasReachedFeedbackMaxCountWarningThreshold = hasReachedWarningThreshold
                )
            )
        }
    }

    /**
     * Any status other than RATING_SKIPPED, including the rating and feedback states, closes as
     * Submitted.
     */
    private fun postClose(viewState: ChatRatingViewState) {
        val output = if (viewState.status == ChatRatingStatus.RATING_SKIPPED) {
            ChatRatingOutput.Skipped
        } else {
            ChatRatingOutput.Submitted
        }
        postEvent(
            ChatRatingEvent.Close(output)
        )
    }

    /**
     * The sent state is posted right away rather than after the use case finishes.
     */
    private fun sendFeedback(
        viewState: ChatRatingViewState,
        feedback: String?
    ) {
        val trimmedFeedback = feedback?.trim()

        runAsync {
            // Reads the rating from lastViewState rather than from the passed state; checkNotNull
            // throws IllegalStateException if no rating was selected.
            when (checkNotNull(lastViewState.rating)) {
                ChatRatingViewState.RatingType.POSITIVE -> rateChatUseCase.execute(
                    rating = RateChatUseCase.RatingValue.POSITIVE,
                    feedback = trimmedFeedback
                )
                ChatRatingViewState.RatingType.NEUTRAL -> rateChatUseCase.execute(
                    rating = RateChatUseCase.RatingValue.NEUTRAL,
                    feedback = trimmedFeedback
                )
                ChatRatingViewState.RatingType.NEGATIVE -> rateChatUseCase.execute(
                    rating = RateChatUseCase.RatingValue.NEGATIVE,
                    feedback = trimmedFeedback
                )
            }
        }

        // Keeps the trimmed feedback in the state along with the RATING_SENT status.
        postState(
            viewState.copy(
                status = ChatRatingStatus.RATING_SENT,
                feedback = trimmedFeedback
            )
        )
    }

    /**
     * While the feedback hint is shown, submitting dismisses it with a Dismiss event instead of
     * closing the flow.
     */
    private fun handleSubmit(viewState: ChatRatingViewState) {
        if (viewState.showFeedbackHint) {
            postEvent(ChatRatingEvent.Dismiss)
        } else {
            postClose(viewState)
        }
    }

    companion object {
        /**
         * updateFeedback measures the remaining characters against this limit and turns the
         * warning on at 20 or fewer.
         */
        private const val MAX_CHARS_FOR_FEEDBACK = 500
    }
}
