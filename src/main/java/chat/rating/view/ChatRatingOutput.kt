package chat.rating.view

/** How the rating view closed. */
internal enum class ChatRatingOutput { Skipped, Submitted }
