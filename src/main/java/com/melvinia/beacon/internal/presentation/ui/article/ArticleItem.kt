package com.melvinia.beacon.internal.presentation.ui.article

import com.melvinia.beacon.internal.core.model.ArticleDetailsApi

/**
 * An article of the reader's stack, under the id it was opened with (a Detail under its own).
 */
internal sealed class ArticleItem {
    abstract val id: String
    /**
     * Always the same value as id.
     */
    val articleId: String get() = id

    data class Loading(override val id: String) : ArticleItem()

    data class Detail(
        val details: ArticleDetailsApi,
        val rating: Rating = Rating(),
        val state: CardState = CardState()
    ) : ArticleItem() {
        /**
         * A Detail is keyed by the loaded article's own id, not by the id it was opened with.
         */
        override val id: String get() = details.id

        /**
         * Rating flags of the card: a send in progress, a failed send, and a negative rating.
         */
        data class Rating(val isSubmitting: Boolean = false, val hasError: Boolean = false, val isNegative: Boolean = false)
    }

    data class Unavailable(override val id: String) : ArticleItem()

    data class NotFound(override val id: String) : ArticleItem()

    /** How far a card's animation has come. */
    data class CardState(
        val isSuspended: Boolean = false,
        val isShown: Boolean = false,
        val isCompleted: Boolean = false,
        val isPending: Boolean = false
    )
}

/**
 * Carries only the card's animation state.
 */
internal sealed class ArticleDetailPayload {
    data class Changed(val state: ArticleItem.CardState) : ArticleDetailPayload()
}
