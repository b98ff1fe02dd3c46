package com.melvinia.beacon.internal.presentation.ui.chat.rating

/** Where the rating of an ended chat stands. */
internal enum class ChatRatingStatus {
    /**
     * The feedback step has collapsed and expanded forms. Sent and skipped are the two outcomes.
     */
    IDLE,
    RATING,
    ADDING_FEEDBACK_COLLAPSED,
    ADDING_FEEDBACK_EXPANDED,
    RATING_SENT,
    RATING_SKIPPED
}
