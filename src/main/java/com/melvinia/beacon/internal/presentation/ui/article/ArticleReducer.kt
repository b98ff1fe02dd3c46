/*
 * Drives an article viewer as a stack of ArticleItem entries held inside an ArticleState, where
 * reduce maps each ArticleAction to loading, link handling, popping, reloading, rating or tab
 * navigation. Loads and rating submissions run as coroutines on the UI context and switch to the
 * IO context for use-case calls. Every stack change goes through appendEvent or removeLastAndThen,
 * which also keep articleMemoryCache's counts and entries in step, and then updateEvents publishes
 * a copy of the state. Uncaught coroutine failures replace the state with Failure.
 */
package com.melvinia.beacon.internal.presentation.ui.article

import beacon.article.adapter.ArticleStateStore
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.presentation.common.ExternalLinkHandler
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.ui.home.HomeTab
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import app.article.links.ArticleLinkResolver
import app.state.ViewAction
import app.state.ViewState
import timber.log.Timber
import app.article.usecase.GetArticleDetails
import app.article.usecase.SubmitArticleFeedback
import app.article.usecase.SubmitArticleFeedback.FeedbackRating

internal class ArticleReducer(
    private val getArticleDetailsUseCase: GetArticleDetails,
    private val rateArticleUseCase: SubmitArticleFeedback,
    private val externalLinkHandler: ExternalLinkHandler,
    private val openLinkUseCase: ArticleLinkResolver,
    beaconDataStore: BeaconDatastore,
    private val articleMemoryCache: ArticleStateStore = ArticleStateStore(),
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Logs any exception escaping a coroutine launched on scope and posts ViewState.Failure, which
     * replaces the ArticleState, so getCurrentEvents afterwards sees an empty stack.
     */
    private val exceptionHandler = object :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "CoRoutineExceptionHandler Caught $exception")
            this@ArticleReducer.postViewState(ViewState.Failure(exception))
        }
    }
    /**
     * Launched jobs belong to GlobalScope, so they are not cancelled with any lifecycle; the
     * handler in the context receives uncaught failures from these root coroutines.
     */
    private val scope = GlobalScope + exceptionHandler

    init {
        // Messaging counts as disabled when either flag is false; for example, messagingEnabled
        // true with overrideMessagingEnabled false gives true.
        val messagingDisabled = !beaconDataStore.messagingEnabled || !beaconDataStore.overrideMessagingEnabled
        postViewState(ArticleState(messagingDisabled = messagingDisabled))
    }

    /**
     * previousState is not read; the else branch publishes Empty, which replaces the ArticleState
     * and its event stack.
     */
    override fun reduce(action: ViewAction, previousState: ViewState) {
        when (action) {
            is ArticleAction.OpenArticle -> loadArticleAsync(action.articleId)
            is ArticleAction.LinkClicked -> handleLink(action.url, action.params)
            is ArticleAction.DismissCurrent -> dismissCurrent()
            is ArticleAction.Reload -> reloadLast()
            is ArticleAction.RateSuccess -> sendRateSuccess(action.articleId)
            is ArticleAction.SendRateEvent -> sendRateEvent(action.articleId)
            is ArticleAction.ShowAnswers -> dispatchEvent(ArticleNavigation.OpenTab(HomeTab.ANSWER))
            is ArticleAction.ShowAsk -> dispatchEvent(ArticleNavigation.OpenTab(HomeTab.ASK))
            else -> publishState(ViewState.Empty)
        }
    }

    /**
     * Records articleEvent in the cache, where updateCountOnly only bumps the cached count and
     * otherwise the item itself is stored, then pushes it onto the stack or replaces the top entry
     * when that entry has the same articleId. Example: stack [A, B] with an event for B gives [A,
     * B'], and with one for C gives [A, B, C].
     */
    private fun appendEvent(
        existingEvents: List<ArticleItem>,
        articleEvent: ArticleItem,
        updateCountOnly: Boolean = false
    ): List<ArticleItem> {
        val articleId = articleEvent.articleId

        if (updateCountOnly) {
            articleMemoryCache.incrementCount(articleId)
        } else {
            articleMemoryCache.putArticle(articleEvent)
        }

        val newEvents = existingEvents.toMutableList()

        if (articleId != newEvents.lastOrNull()?.articleId) {
            newEvents.add(articleEvent)
        } else {
            newEvents[newEvents.lastIndex] = articleEvent
        }

        // A count-only update skips the rebuild below, so the entries stay as they were passed in.
        if (updateCountOnly) {
            return newEvents
        }

        // For a Detail whose id isSingleView does not report as single, every entry is swapped for
        // its current cached version, and entries whose id returns null from the cache are
        // dropped.
        if (articleEvent is ArticleItem.Detail && !articleMemoryCache.isSingleView(articleId)) {
            // Rebuild the stack from the cache, dropping entries that are no longer cached
            val newEventsUpdated = mutableListOf<ArticleItem>()

            newEvents.forEach { event ->
                val updatedEvent = articleMemoryCache.getArticle(event.articleId) ?: return@forEach
                newEventsUpdated.add(updatedEvent)
            }

            return newEventsUpdated
        }

        return newEvents
    }

    /**
     * Pops the top entry and decrements its cached count, then calls ifPopResultEmpty when nothing
     * is left, which also happens when the stack was already empty. Example: [A] becomes [] and
     * the callback runs, while [A, B] becomes [A] and it does not.
     */
    private fun removeLastAndThen(
        existingEvents: List<ArticleItem>,
        ifPopResultEmpty: () -> Unit
    ): List<ArticleItem> {
        val newEvents = existingEvents.toMutableList()

        if (newEvents.isNotEmpty()) {
            val articleId = newEvents.removeAt(newEvents.lastIndex).articleId
            articleMemoryCache.decrementCount(articleId)
        }

        if (newEvents.isEmpty()) {
            ifPopResultEmpty.invoke()
        }

        return newEvents
    }

    /**
     * First marks the top Detail as submitting, then submits on the IO context and replaces that
     * rating with the outcome; if the top entry is not a Detail, both rating updates do nothing
     * but the submission still runs.
     */
    private fun submitRating(rating: FeedbackRating) {
        scope.launch(uiContext) {
            updateLastEventState(
                ArticleItem.Detail.Rating(isSubmitting = true)
            )

            val result = withContext(ioContext) {
                rateArticleUseCase.submit(rating)
            }
            val isNegative = rating is FeedbackRating.Negative

            // Any result other than Success is shown as an error.
            val isSuccess = result is SubmitArticleFeedback.FeedbackResult.Success

            updateLastEventState(
                ArticleItem.Detail.Rating(
                    isSubmitting = false,
                    hasError = isSuccess.not(),
                    isNegative = isNegative
                )
            )

            // On success the article is refetched without a loading placeholder, and the fetched
            // Detail replaces the top entry when that entry still has the same id.
            if (isSuccess) {
                loadArticleAsync(rating.articleId, forceRefresh = true, showLoading = false)
            }
        }
    }

    /**
     * Popping the last remaining entry, or popping an empty stack, dispatches Dismissed and still
     * publishes the resulting empty stack.
     */
    private fun dismissCurrent() {
        updateEvents(
            removeLastAndThen(getCurrentEvents()) {
                dispatchEvent(ArticleNavigation.Dismissed)
            }
        )
    }

    private fun sendRateEvent(articleId: String) = submitRating(FeedbackRating.Negative(articleId))

    private fun sendRateSuccess(articleId: String) = submitRating(FeedbackRating.Positive(articleId))

    /**
     * Resolved article links push or replace the top entry through loadArticleAsync, external URLs
     * go to externalLinkHandler, and anything unresolved dispatches Unsupported.
     */
    private fun handleLink(url: String, params: Map<String, String>) {
        when (val result = openLinkUseCase.resolve(url, params)) {
            is ArticleLinkResolver.LinkTarget.LoadArticle -> {
                loadArticleAsync(result.articleId)
            }
            is ArticleLinkResolver.LinkTarget.LoadExternalLink -> {
                externalLinkHandler.open(result.url)
            }
            is ArticleLinkResolver.LinkTarget.Unresolved -> {
                dispatchEvent(ArticleNavigation.Unsupported)
            }
        }
    }

    /**
     * With a cached Detail and no forceRefresh, the stack is updated from the cache with only a
     * count increment and no fetch. Otherwise a Loading entry is pushed when showLoading is set,
     * the fetch runs on the IO context, and its Success, Error or NotFound result becomes Detail,
     * Unavailable or NotFound; because it carries the same id, it replaces the Loading entry on
     * top.
     */
    private fun loadArticleAsync(
        articleId: String,
        forceRefresh: Boolean = false,
        showLoading: Boolean = true
    ) {
        scope.launch(uiContext) {
            val cachedDetail = if (!forceRefresh) articleMemoryCache.getDetailState(articleId) else null
            val list = if (cachedDetail != null) {
                appendEvent(getCurrentEvents(), cachedDetail.copy(), true)
            } else {

                if (showLoading) {
                    updateEvents(
                        appendEvent(getCurrentEvents(), ArticleItem.Loading(articleId))
                    )
                }

                withContext(ioContext) {
                    val result = when (val data = getArticleDetailsUseCase.fetch(articleId)) {
                        is GetArticleDetails.ArticleDetailsResult.Success -> ArticleItem.Detail(data.articleDetailsApi)
                        is GetArticleDetails.ArticleDetailsResult.Error -> ArticleItem.Unavailable(articleId)
                        is GetArticleDetails.ArticleDetailsResult.NotFound -> ArticleItem.NotFound(articleId)
                    }
                    // The stack is read and the cache is updated here on the IO context, so this
                    // list reflects the state at the time the fetch finishes.
                    appendEvent(getCurrentEvents(), result)
                }
            }

            // Publishing happens back on the UI context for both the cached and the fetched path.
            updateEvents(list)
        }
    }

    private fun updateEvents(events: List<ArticleItem>) {
        // Nothing is published while the current state is not an ArticleState, for example after a
        // Failure.
        getArticleState()?.let { state ->
            publishState(
                state.copy(events = events)
            )
        }
    }

    /**
     * Applies ratingState to the top entry only when it is a Detail, going through appendEvent so
     * the cached article is replaced too.
     */
    private fun updateLastEventState(ratingState: ArticleItem.Detail.Rating) {
        getLastDetailEvent()?.let {
            updateEvents(
                appendEvent(getCurrentEvents(), it.copy(rating = ratingState))
            )
        }
    }

    private fun getCurrentEvents(): List<ArticleItem> = getArticleState()?.events ?: emptyList()
    private fun getLastEvent(): ArticleItem? = getCurrentEvents().lastOrNull()
    /**
     * Null whenever the current state is Idle, Empty, Failure or anything else that is not an
     * ArticleState.
     */
    private fun getArticleState(): ArticleState? = getCurrentViewState() as? ArticleState
    private fun getLastDetailEvent(): ArticleItem.Detail? = getLastEvent() as? ArticleItem.Detail

    /**
     * Refetches the top entry's article with forceRefresh and a Loading placeholder, and does
     * nothing on an empty stack.
     */
    private fun reloadLast() {
        getLastEvent()?.articleId?.let {
            loadArticleAsync(it, forceRefresh = true)
        }
    }
}
