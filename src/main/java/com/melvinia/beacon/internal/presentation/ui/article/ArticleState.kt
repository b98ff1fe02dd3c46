package com.melvinia.beacon.internal.presentation.ui.article

import app.state.ViewAction
import app.state.ViewEvent
import app.state.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab

/**
 * What the reader's cards and back press ask of the reducer. The rate actions carry the rated
 * article's id.
 */
internal sealed class ArticleAction : ViewAction {
    data class OpenArticle(val articleId: String) : ArticleAction()
    /**
     * params maps a related article's url to its id. It is built from the article the link was
     * tapped in.
     */
    data class LinkClicked(val url: String, val params: Map<String, String>) : ArticleAction()
    /**
     * Sent on back press. It drops the top article.
     */
    object DismissCurrent : ArticleAction()
    object Reload : ArticleAction()
    object ShowAnswers : ArticleAction()
    object ShowAsk : ArticleAction()
    data class RateSuccess(val articleId: String) : ArticleAction()
    data class SendRateEvent(val articleId: String) : ArticleAction()
}

/**
 * The reader's stack of articles; the top one is the last.
 */
internal data class ArticleState(
    val messagingDisabled: Boolean,
    val events: List<ArticleItem> = emptyList()
) : ViewState

/**
 * Where the reader goes: sent once as an event, so the stack of articles stays the state.
 */
internal sealed class ArticleNavigation : ViewEvent {
    /**
     * The tab's name is returned to the caller as the activity result.
     */
    data class OpenTab(val tab: HomeTab) : ArticleNavigation()
    object Dismissed : ArticleNavigation()
    object Unsupported : ArticleNavigation()
}
